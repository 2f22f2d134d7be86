/*
 * A single-method callback that receives a SwipeMenu instance through create.
 */
package com.elrevan.wifi.swipemenu;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
