/*
 * Keeps a stack of menu pages for back navigation; the top is the current page. Opening a page
 * pushes it, unless the top has the same link, in which case the new page takes the top's place.
 * Popping never removes the last page, so a root always remains.
 */
package com.galrevex.common.windows;

import java.util.Vector;

public class PageManager {

    private static Vector<MenuPage> pageStack = new Vector<MenuPage>();

    public static void clearPageStack() {
        pageStack.clear();
    }

    public static MenuPage getCurrentPage() {
        if (pageStack != null && pageStack.size() > 0)
            return pageStack.lastElement();
        else
            return null;
    }

    public static void setCurrentPage(MenuPage page) {
        if (pageStack.isEmpty()) {
            //If the stack is empty, it doesn't matter what page we are on, this is the required page, so go.
            pageStack.addElement(page);
        } else {
            //check whether this page is already on top (same link)
            Object topLink = pageStack.lastElement().pageData.get("link");
            Object newLink = page.pageData.get("link");
            // The comparison is null-aware, so two pages without a link count as the same. For
            // example, top link A then A again replaces the top, while A then B pushes.
            if (topLink == null ? newLink != null : !topLink.equals(newLink)) {
                //it's not the current page, so set it as the current page
                pageStack.addElement(page);
            } else {
                //the last addition was for this page, the new one replaces it
                pageStack.set(pageStack.size() - 1, page);
            }
        }
    }

    public static boolean popCurrentPage() {
        // Keeps the bottom page; false tells the caller there is nothing to go back to.
        if (pageStack.size() > 1) {
            pageStack.removeElementAt(pageStack.size() - 1);
            return true;
        } else {
            return false;
        }
    }

    public static int getStackSize() {
        return pageStack.size();
    }

    public PageManager() {
    }
}
