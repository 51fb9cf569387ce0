/*
 * Static store for the About screen: the section headers in display order, plus for each header a
 * list of items, each holding a label and a body. Lookups go by header, then by label.
 * selectedSection and selectedLabel record the last choice, which PopupManager reads to build the
 * About dialog.
 */
package com.galrevex.common.windows;

import java.util.Hashtable;
import java.util.Vector;

public class AboutPage {
    // section label -> its items, filled by NetworkHandler (GET_ABOUT)
    public static Hashtable<String, Vector<Hashtable<String, Object>>> pageData = new Hashtable<String, Vector<Hashtable<String, Object>>>();
    /**
     * Keeps the header display order, which the Hashtable keys do not carry.
     */
    public static Vector<String> pageDataSections = new Vector<String>();

    public static String selectedSection;
    public static String selectedLabel;

    public static Vector<String> getHeaders() {
        return pageDataSections;
    }

    public static String[] getItemLabelsForSection(String header) {
        Vector<Hashtable<String, Object>> section = pageData.get(header);
        // The header must be a key of pageData. The array keeps the item order and has a null
        // entry for any item without a label.
        String[] labels = new String[section.size()];

        for (int i = 0; i < section.size(); i++) {
            labels[i] = (String) section.elementAt(i).get("label");
        }

        return labels;
    }

    public static Hashtable<String, Object> getItemInSectionWithLabel(String header, String label) {
        Vector<Hashtable<String, Object>> section = pageData.get(header);

        for (int i = 0; i < section.size(); i++) {
            Hashtable<String, Object> item = section.elementAt(i);
            // Calling equals on label means items without a label never match. When labels repeat,
            // the first matching item wins; null is returned when none matches.
            if (label.equals(item.get("label"))) {
                return item;
            }
        }

        return null;
    }
}
