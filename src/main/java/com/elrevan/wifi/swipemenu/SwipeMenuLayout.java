/*
 * Lays a row out as two side-by-side children that slide together: the content from -offset to
 * width-offset, and the menu just to its right. An offset change either jumps at once (setOffset,
 * used while dragging) or animates through the Scroller, whose current x computeScroll hands to
 * the layout on each frame until it finishes. mOffset always holds the resting target, so
 * getOffset and isOpen answer for where an animation will end, not where it is drawn now.
 */
package com.elrevan.wifi.swipemenu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.List;

/**
 * A row of SwipeMenuListView: the adapter's own row (the content) with the menu's buttons beside
 * it on the right. The offset is how far the content is slid to the left, 0 (closed) up to the
 * menu's width (open).
 */
public class SwipeMenuLayout extends ViewGroup {
    private static final int ANIMATION_MS = 200;

    private View mContentView;
    private LinearLayout mMenuView;
    private SwipeMenu mMenu;
    /**
     * Sum of the item widths, added up once in the constructor; with no items it is 0, and every
     * offset then clamps to 0.
     */
    private int mMenuWidth;
    private int mOffset;
    /**
     * Adapter position of the row this view shows now; the adapter sets it on each getView as
     * views are recycled, and a button click reports it.
     */
    private int mPosition;
    private Scroller mScroller;

    public SwipeMenuLayout(View contentView, SwipeMenu menu, final SwipeMenuListView listView) {
        super(contentView.getContext());
        mContentView = contentView;
        mMenu = menu;
        mScroller = new Scroller(getContext());
        mMenuView = new LinearLayout(getContext());
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            ImageView button = new ImageView(getContext());
            button.setBackgroundDrawable(item.getBackground());
            button.setImageDrawable(item.getIcon());
            button.setScaleType(ImageView.ScaleType.CENTER);
            // A final copy of i, so each listener reports its own button's index.
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuItemClick(SwipeMenuLayout.this, mMenu, index);
                }
            });
            mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            mMenuWidth += item.getWidth();
        }
        addView(mContentView);
        addView(mMenuView);
    }

    public View getContentView() {
        return mContentView;
    }

    public int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    public int getMenuWidth() {
        return mMenuWidth;
    }

    public int getOffset() {
        return mOffset;
    }

    public boolean isOpen() {
        return mOffset > 0;
    }

    /** Slides the content to the given offset at once (clamped to 0..menu width). */
    public void setOffset(int offset) {
        // Stops any running animation first, so computeScroll cannot overwrite this jump on the
        // next frame.
        mScroller.forceFinished(true);
        // Example: with a 180 px menu, 250 becomes 180 and -30 becomes 0.
        mOffset = Math.max(0, Math.min(mMenuWidth, offset));
        layoutChildren();
    }

    public void smoothOpen() {
        smoothTo(mMenuWidth);
    }

    public void smoothClose() {
        smoothTo(0);
    }

    private void smoothTo(int offset) {
        mScroller.forceFinished(true);
        // The Scroller only computes x from the current offset to the target over ANIMATION_MS;
        // computeScroll is what moves the views.
        mScroller.startScroll(mOffset, 0, offset - mOffset, 0, ANIMATION_MS);
        // the target is where the row ends up, even before the animation has drawn it there
        mOffset = offset;
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            layoutChildren(mScroller.getCurrX());
            // Keeps asking for frames until computeScrollOffset reports the animation done.
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content sets the row's size; the menu is then forced to exactly its summed width and
        // the content's height, so the buttons fill the row's height.
        mContentView.measure(widthMeasureSpec, heightMeasureSpec);
        int height = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(mContentView.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        // While an animation runs, a relayout keeps the animated position instead of snapping to
        // the target.
        layoutChildren(mScroller.isFinished() ? mOffset : mScroller.getCurrX());
    }

    private void layoutChildren(int offset) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Example: row 720 wide at offset 180: the content spans -180..540 and the menu 540..720,
        // so the menu's right edge meets the row's.
        mContentView.layout(-offset, 0, width - offset, height);
        mMenuView.layout(width - offset, 0, width - offset + mMenuWidth, height);
    }
}
