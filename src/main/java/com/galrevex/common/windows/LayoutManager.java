package com.galrevex.common.windows;

import java.util.Vector;

public class LayoutManager {

    private static Vector<Integer> pageStack = new Vector<Integer>();

    public static void clearPageStack() {
        pageStack.clear();
    }

    public static int getCurrentLayout() {
        if (pageStack != null && pageStack.size() > 0)
            return pageStack.lastElement();
        else
            return -1;
    }

    public static void setCurrentPage(int layout) {
        if (pageStack.isEmpty()) {
            //If the stack is empty, it doesn't matter what page we are on, this is the required page, so go.
            pageStack.addElement(layout);
        } else {
            //check whether this page is already on top
            if (pageStack.lastElement() != layout) {
                //it's not the current page, so set it as the current page
                pageStack.addElement(layout);
            } else {
                //the last addition was for this page, move its first record to the top
                if (pageStack.contains(layout)) {
                    pageStack.remove(pageStack.indexOf(layout));
                    pageStack.addElement(layout);
                } else {
                    pageStack.addElement(layout);
                }
            }
        }
    }

    public static boolean popCurrentPage() {
        if (pageStack.size() > 1) {
            pageStack.removeElement(pageStack.lastElement());
            return true;
        } else {
            return false;
        }
    }

    public static int getStackSize() {
        return pageStack.size();
    }

    public LayoutManager() {
    }
}
