/*
 * Tracks one gesture at a time in mTouchState, which each down resets to TOUCH_NONE.
 * onInterceptTouchEvent finds the touched row and closes a different open row; the first move past
 * the touch slop then decides, in isSwipe, between a sideways drag of that row and a normal list
 * scroll. Once sideways, onTouchEvent moves the row's offset with the finger, and on release
 * settles it open or closed by which half of the menu width it rests in. MenuAdapter wraps each
 * row from the adapter in a SwipeMenuLayout.
 */
package com.elrevan.wifi.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide to the left under the finger to show a menu (made per row by the
 * SwipeMenuCreator); a tap on a menu button is told to the OnMenuItemClickListener with the row's
 * position. Each row the adapter gives is wrapped in a SwipeMenuLayout.
 */
public class SwipeMenuListView extends ListView {
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_X = 1;
    private static final int TOUCH_Y = 2;
    /** a tap that closed another row's menu: the rest of the gesture is used up */
    private static final int TOUCH_CLOSING = 3;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mTouchSlop;
    private int mTouchState;
    private float mDownX;
    private float mDownY;
    /**
     * The touched row's offset at the down, so a drag on a row that is already open goes on from
     * its open position.
     */
    private int mStartOffset;
    /**
     * Row under the last down, or null when the down hit no row; it is kept between gestures so
     * the next down can close it if it is still open.
     */
    private SwipeMenuLayout mTouchView;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // null passes through unwrapped, so the list can still clear its adapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    void onMenuItemClick(SwipeMenuLayout layout, SwipeMenu menu, int index) {
        // The position is read from the layout, so it is the row's current position even after the
        // view was recycled.
        layout.smoothClose();
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(layout.getPosition(), menu, index);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mTouchState = TOUCH_NONE;
            // pointToPosition gives -1 when no row is hit; subtracting the first visible position
            // turns an adapter position into a child index, and getChildAt returns null for an
            // index out of range.
            View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            SwipeMenuLayout touched = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
            // Example: row 3 is open and the finger lands on row 5, so row 3 animates shut and the
            // whole gesture is used up; row 5 neither swipes nor gets clicked. A down on the open
            // row itself keeps it, so it can be dragged.
            if (mTouchView != null && mTouchView.isOpen() && mTouchView != touched) {
                mTouchView.smoothClose();
                mTouchState = TOUCH_CLOSING;
            }
            mTouchView = touched;
            mStartOffset = touched == null ? 0 : touched.getOffset();
            if (mTouchState == TOUCH_CLOSING) {
                // Intercepting on the down sends the later events of this gesture to onTouchEvent,
                // which drops them while the state is TOUCH_CLOSING.
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            // Taking the gesture here cancels it for the row's child views.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mTouchState == TOUCH_CLOSING) {
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
            // mTouchView is non-null here, because TOUCH_X is only set when it is. Moving the
            // finger left raises the offset. Example: start 0, down at x 400, now at 310 gives 90,
            // and setOffset clamps that to 0..menu width.
            mTouchView.setOffset(mStartOffset + (int) (mDownX - ev.getX()));
            return true;
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mTouchState == TOUCH_X) {
            mTouchState = TOUCH_NONE;
            // Example: with a 180 px menu, a release at 100 opens it (100 > 90), and a release at
            // exactly 90 closes it.
            if (mTouchView.getOffset() > mTouchView.getMenuWidth() / 2) {
                mTouchView.smoothOpen();
            } else {
                mTouchView.smoothClose();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Decides once per gesture whether it slides a row (mostly sideways) or scrolls the list. */
    private boolean isSwipe(MotionEvent ev) {
        // Decides only while undecided: after TOUCH_Y or TOUCH_X it just reports that choice, so a
        // gesture cannot switch between scrolling and swiping. With no row under the down the
        // state stays TOUCH_NONE and nothing swipes.
        if (mTouchState == TOUCH_NONE && mTouchView != null) {
            float dx = Math.abs(ev.getX() - mDownX);
            float dy = Math.abs(ev.getY() - mDownY);
            // Vertical wins ties: with a slop of 16, dx 20 and dy 20 scroll the list.
            if (dy > mTouchSlop && dy >= dx) {
                mTouchState = TOUCH_Y;
            } else if (dx > mTouchSlop) {
                mTouchState = TOUCH_X;
                // Keeps ancestor views from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // the list forgets the press it began, so no row is clicked
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        return mTouchState == TOUCH_X;
    }

    /** Wraps each row of the given adapter with its menu. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            // A recycled row keeps the menu it was built with, because the creator runs only for
            // new rows and is not given a position. The wrapped adapter's returned view is not
            // used here, so it must fill and reuse the convertView it is given.
            if (convertView instanceof SwipeMenuLayout) {
                layout = (SwipeMenuLayout) convertView;
                mAdapter.getView(position, layout.getContentView(), parent);
                // A recycled row may have been left open; it is shown closed at its new position.
                layout.setOffset(0);
            } else {
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new SwipeMenuLayout(mAdapter.getView(position, null, parent), menu, SwipeMenuListView.this);
            }
            // Set on both paths, so clicks report the position this row shows now.
            layout.setPosition(position);
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass straight through, so the list only recycles a wrapper into a row of
            // the same type, whose content view then fits.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
