/*
 * Moves its first child with the finger and lays out the head above it and the foot below it, all
 * shifted by one offset. dispatchTouchEvent turns each move into mPullDownY (zero or more) or
 * mPullUpY (zero or less), and steps mState between INIT and a release state by comparing the pull
 * with the head's or foot's height. On lift it enters REFRESHING or LOADING, calls the listener
 * and starts springBack. onLayout reads the two offsets on each requestLayout, and the Edge
 * helpers restyle the head or foot as the state changes. finish sets DONE, so the next springBack
 * goes home and then resets both edges.
 */
package com.elrevan.wifi.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevan.wifi.R;

/**
 * Pull to refresh and pull up to load more around one child, a Pullable that tells when it may be
 * pulled. The head (layout_scrollview_refresh_head) and the foot (load_more) are added here. A pull
 * past the head's height, let go, calls OnRefreshListener.onRefresh and keeps the head showing
 * until refreshFinish; the same at the bottom calls onLoadMore until loadmoreFinish.
 */
public class PullToRefreshLayout extends FrameLayout {
	/**
	 * finish only tests for SUCCEED, so any other value, not just FAIL, shows the failure look.
	 */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	/**
	 * mState holds one of these: INIT goes to RELEASE_TO_REFRESH or RELEASE_TO_LOAD past the edge
	 * height, and back below it. A lift in a release state goes to REFRESHING or LOADING, finish
	 * goes to DONE, and DONE returns to INIT once the content is home.
	 */
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;
	/** the content follows the finger at this fraction */
	private static final float PULL_RATIO = 0.5f;
	/**
	 * How long finish leaves the result showing before the content springs back.
	 */
	private static final int RESULT_SHOW_MS = 1000;

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private OnRefreshListener mListener;
	private int mState = INIT;
	/**
	 * The move branches change one offset only while the other is 0, so their sum in onLayout is
	 * the single pull in effect.
	 */
	private float mPullDownY;
	private float mPullUpY;
	/**
	 * The previous event's y, so each move adds only the distance since the last event.
	 */
	private float mLastY;
	/**
	 * Set once the content has been sent ACTION_CANCEL for the current gesture, so it is sent only
	 * once; cleared on each ACTION_DOWN.
	 */
	private boolean mChildCancelled;
	/**
	 * Cancelled on ACTION_DOWN, so a new touch takes over from wherever the spring-back had
	 * reached.
	 */
	private ValueAnimator mAnimator;
	private Edge mHead;
	private Edge mFoot;
	private View mContent;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The content must be the first child declared in the layout; head and foot are appended
		// after it.
		mContent = getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// attachToRoot is false so each view takes this layout's params and is added only once, by
		// the addView calls below.
		View head = inflater.inflate(R.layout.layout_scrollview_refresh_head, this, false);
		View foot = inflater.inflate(R.layout.load_more, this, false);
		addView(head);
		addView(foot);
		mHead = new Edge(head, R.id.pull_icon, R.id.refreshing_icon, R.id.state_iv, R.id.state_tv,
				R.string.pull_to_refresh, R.string.release_to_refresh, R.string.refreshing,
				R.string.refresh_succeed, R.string.refresh_fail);
		mFoot = new Edge(foot, R.id.pullup_icon, R.id.loading_icon, R.id.loadstate_iv, R.id.loadstate_tv,
				R.string.pullup_to_load, R.string.release_to_load, R.string.loading,
				R.string.load_succeed, R.string.load_fail);
	}

	/** Ends a refresh: 0 (SUCCEED) or 1 (FAIL) is shown a moment, then the head goes back. */
	public void refreshFinish(int refreshResult) {
		finish(mHead, refreshResult);
	}

	/** Ends a load more: 0 (SUCCEED) or 1 (FAIL) is shown a moment, then the foot goes back. */
	public void loadmoreFinish(int loadResult) {
		finish(mFoot, loadResult);
	}

	/**
	 * Sets DONE before the offset test, so springBack aims at 0 for both edges. With no offset
	 * left, INIT resets both edges at once and the result is hidden straight away. Otherwise the
	 * result stays for RESULT_SHOW_MS before the content springs home.
	 */
	private void finish(Edge edge, int result) {
		edge.showResult(result == SUCCEED);
		mState = DONE;
		if (mPullDownY == 0 && mPullUpY == 0) {
			changeState(INIT);
			return;
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				springBack();
			}
		}, RESULT_SHOW_MS);
	}

	/**
	 * A content view that is not a Pullable never allows a pull.
	 */
	private boolean canPullDown() {
		return mContent instanceof Pullable && ((Pullable) mContent).canPullDown();
	}

	private boolean canPullUp() {
		return mContent instanceof Pullable && ((Pullable) mContent).canPullUp();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts a fresh delta and may cancel its content again.
			mLastY = ev.getY();
			mChildCancelled = false;
			if (mAnimator != null) {
				mAnimator.cancel();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The content moves half as far as the finger: a 40 px drag down gives dy = 20.
			float dy = (ev.getY() - mLastY) * PULL_RATIO;
			mLastY = ev.getY();
			// Taken when not pulled up and either already pulled down (so dragging back up shrinks
			// the pull) or a downward drag starts where the content allows it. A new pull down is
			// refused while loading.
			if (mPullUpY == 0 && (mPullDownY > 0 || (mState != LOADING && dy > 0 && canPullDown()))) {
				// Clamped to 0..own height: at 10 with dy = -30 the pull ends at 0, not -20.
				mPullDownY = Math.min(Math.max(0, mPullDownY + dy), getMeasuredHeight());
				// With a 60 px head, a pull of 61 arms the refresh and 60 disarms it. REFRESHING
				// and DONE are left alone here.
				if (mState == INIT && mPullDownY > mHead.root.getMeasuredHeight()) {
					changeState(RELEASE_TO_REFRESH);
				} else if (mState == RELEASE_TO_REFRESH && mPullDownY <= mHead.root.getMeasuredHeight()) {
					changeState(INIT);
				}
			} else if (mPullDownY == 0 && (mPullUpY < 0 || (mState != REFRESHING && dy < 0 && canPullUp()))) {
				mPullUpY = Math.max(Math.min(0, mPullUpY + dy), -getMeasuredHeight());
				if (mState == INIT && -mPullUpY > mFoot.root.getMeasuredHeight()) {
					changeState(RELEASE_TO_LOAD);
				} else if (mState == RELEASE_TO_LOAD && -mPullUpY <= mFoot.root.getMeasuredHeight()) {
					changeState(INIT);
				}
			}
			// While any offset remains, the move is kept from the content and only relayouts this
			// view.
			if (mPullDownY > 0 || mPullUpY < 0) {
				requestLayout();
				if (!mChildCancelled) {
					// the content stops taking this gesture: no click, no scroll
					mChildCancelled = true;
					// A copy of the move turned into ACTION_CANCEL tells the children the gesture
					// is gone, so no click or scroll follows the pull.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL counts as a lift, so a cancelled gesture past the threshold still
			// refreshes or loads.
			if (mState == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (mListener != null) {
					// The listener runs after the state is REFRESHING and before springBack, so
					// the head is kept in view while the work runs.
					mListener.onRefresh(this);
				}
			} else if (mState == RELEASE_TO_LOAD) {
				changeState(LOADING);
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			}
			if (mPullDownY > 0 || mPullUpY < 0) {
				springBack();
				// A content view that was cancelled must not get the lift, or it would see an UP
				// with no gesture.
				if (mChildCancelled) {
					return true;
				}
			}
			break;
		}
		// All events are reported as handled, so touches never pass on to this view's parent.
		super.dispatchTouchEvent(ev);
		return true;
	}

	/** Moves the content back: to show the head or foot while refreshing or loading, else home. */
	private void springBack() {
		// Start and target are fixed when called; a later state change needs another springBack,
		// which finish provides.
		final float fromDown = mPullDownY;
		final float fromUp = mPullUpY;
		// Example: pulled to 150 with a 60 px head while REFRESHING, the content eases from 150 to
		// 60 over 200 ms; in any other state it returns to 0.
		final float toDown = mState == REFRESHING ? mHead.root.getMeasuredHeight() : 0;
		final float toUp = mState == LOADING ? -mFoot.root.getMeasuredHeight() : 0;
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = animation.getAnimatedFraction();
				// Both offsets move by the same fraction, so whichever is 0 stays 0.
				mPullDownY = fromDown + (toDown - fromDown) * f;
				mPullUpY = fromUp + (toUp - fromUp) * f;
				requestLayout();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only a finished refresh or load resets the edges here; INIT needs nothing and
				// REFRESHING or LOADING must keep their look.
				if (mState == DONE && mPullDownY == 0 && mPullUpY == 0) {
					changeState(INIT);
				}
			}
		});
		mAnimator.start();
	}

	/**
	 * DONE has no case because finish has already shown the result itself.
	 */
	private void changeState(int state) {
		mState = state;
		switch (state) {
		case INIT:
			mHead.reset();
			mFoot.reset();
			break;
		case RELEASE_TO_REFRESH:
			mHead.release();
			break;
		case REFRESHING:
			mHead.busy();
			break;
		case RELEASE_TO_LOAD:
			mFoot.release();
			break;
		case LOADING:
			mFoot.busy();
			break;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The cast drops the fraction, toward zero, during the spring-back.
		int offset = (int) (mPullDownY + mPullUpY);
		int contentBottom = offset + mContent.getMeasuredHeight();
		// The head ends where the content starts: with offset 60 and a 60 px head, the head fills
		// 0..60 and the content starts at 60. The passed bounds are not used.
		mHead.root.layout(0, offset - mHead.root.getMeasuredHeight(), mHead.root.getMeasuredWidth(), offset);
		mContent.layout(0, offset, mContent.getMeasuredWidth(), contentBottom);
		// The foot follows the content's bottom, so a pull up of -40 raises both by 40.
		mFoot.root.layout(0, contentBottom, mFoot.root.getMeasuredWidth(), contentBottom + mFoot.root.getMeasuredHeight());
	}

	/** The head or the foot: an arrow to pull, a spinner while busy, the result and a text. */
	private class Edge {
		final View root;
		final View arrow;
		final View spinner;
		final ImageView result;
		final TextView text;
		/**
		 * String resource ids for the five texts this edge shows.
		 */
		final int pullText, releaseText, busyText, succeedText, failText;
		/**
		 * Loaded per Edge, so head and foot each run their own animation instances.
		 */
		final Animation turn = AnimationUtils.loadAnimation(getContext(), R.anim.reverse_anim);
		final Animation spin = AnimationUtils.loadAnimation(getContext(), R.anim.rotating);

		Edge(View root, int arrowId, int spinnerId, int resultId, int textId, int pullText, int releaseText,
				int busyText, int succeedText, int failText) {
			this.root = root;
			arrow = root.findViewById(arrowId);
			spinner = root.findViewById(spinnerId);
			result = (ImageView) root.findViewById(resultId);
			text = (TextView) root.findViewById(textId);
			this.pullText = pullText;
			this.releaseText = releaseText;
			this.busyText = busyText;
			this.succeedText = succeedText;
			this.failText = failText;
			// Linear timing keeps the spinner's speed steady through each turn.
			spin.setInterpolator(new LinearInterpolator());
			// Each edge starts with the arrow showing and the pull text.
			reset();
		}

		void reset() {
			arrow.clearAnimation();
			arrow.setVisibility(View.VISIBLE);
			spinner.clearAnimation();
			spinner.setVisibility(View.GONE);
			result.setVisibility(View.GONE);
			text.setText(pullText);
		}

		void release() {
			// Only the arrow turns and the text changes; reset clears the turn.
			arrow.startAnimation(turn);
			text.setText(releaseText);
		}

		void busy() {
			arrow.clearAnimation();
			arrow.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
			spinner.startAnimation(spin);
			text.setText(busyText);
		}

		void showResult(boolean succeed) {
			spinner.clearAnimation();
			spinner.setVisibility(View.GONE);
			arrow.clearAnimation();
			arrow.setVisibility(View.GONE);
			// Both edges use the same success and failure drawables.
			result.setImageResource(succeed ? R.drawable.refresh_succeed : R.drawable.refresh_failed);
			result.setVisibility(View.VISIBLE);
			text.setText(succeed ? succeedText : failText);
		}
	}
}
