package com.elrevan.wifi.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons that a swipe to the left shows at the end of a SwipeMenuListView row; a
 * SwipeMenuCreator fills one per row.
 */
public class SwipeMenu {
    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
