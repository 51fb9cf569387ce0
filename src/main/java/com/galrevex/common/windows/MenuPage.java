/*
 * One menu screen: its own data, its item list and, after countTypes, a count per item type plus
 * the story items in order. countTypes must be called again after items change, because the counts
 * and storyitems do not update on their own.
 */
package com.galrevex.common.windows;

import java.util.Hashtable;
import java.util.Vector;

public class MenuPage {
    public Vector<Hashtable<String, Object>> items = new Vector<Hashtable<String, Object>>();
    public Hashtable<String, Object> pageData = new Hashtable<String, Object>();

    // the "story" items, in menu order (Previous / Next)
    public Vector<Hashtable<String, Object>> storyitems = new Vector<Hashtable<String, Object>>();

    /**
     * Maps each itemtype to the number of items of that type; countTypes rebuilds it.
     */
    private Hashtable<String, Integer> typeCounts = new Hashtable<String, Integer>();

    public MenuPage() {
    }

    public void countTypes() {
        typeCounts.clear();
        storyitems.clear();

        for (int i = 0; i < items.size(); i++) {
            Hashtable<String, Object> item = items.elementAt(i);
            String itemtype = (String) item.get("itemtype");

            // Every item needs an itemtype. For example, items of types story, story and ad give
            // story=2 and ad=1.
            typeCounts.put(itemtype, getCountForType(itemtype) + 1);
            if (itemtype.equals("story")) {
                storyitems.addElement(item);
            }
        }
    }

    public int getCountForType(String itemtype) {
        Integer count = typeCounts.get(itemtype);
        return (count != null) ? count : 0;
    }

    public int indexForStory(Hashtable<String, Object> story) {
        // Returns -1 when the story is not in this menu. indexOf compares with equals, so a
        // Hashtable with the same keys and values also matches.
        return storyitems.indexOf(story);
    }
}
