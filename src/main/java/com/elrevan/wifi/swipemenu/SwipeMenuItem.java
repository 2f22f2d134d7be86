/*
 * Holds the look of one menu button; SwipeMenuLayout reads the background, icon and width once,
 * when it builds the row's button, so setting new values later does not change a built button.
 */
package com.elrevan.wifi.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: its background, icon and width in pixels.
 */
public class SwipeMenuItem {
    private Context mContext;
    private Drawable mBackground;
    private Drawable mIcon;
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * The context is kept only to resolve this id, which must name a drawable resource.
     */
    public void setIcon(int resId) {
        mIcon = mContext.getResources().getDrawable(resId);
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Pixels; each item's width is added into the row's menu width, which sets how far the row can
     * slide.
     */
    public void setWidth(int width) {
        mWidth = width;
    }
}
