/*
 * An image carousel that pages through a list of image entries on a ViewPager, with one navigation
 * dot per image in a separate layout and an optional caption TextView. The constructor builds one
 * ImageView per entry, loading each entry's "logo" value through Universal Image Loader. start()
 * must follow: it adds the dots, installs the adapter and page listener, then starts a Timer. The
 * timer posts a message to a Handler, which advances the shared currentPage and wraps to 0. The
 * page listener writes currentPage back after a manual swipe. Tapping a page passes that entry's
 * "url" value to eventClick, which shows it in a Toast.
 */
package com.elrevan.wifi.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.EventClick;
import com.elrevan.wifi.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 *  轮播图控件，带导航黑点
 */
public class Banner implements EventClick {

	/**
	 * Serves as the Context for every ImageView and dot created here and for the click Toast.
	 */
	private Activity activity;
	/**
	 * Receives one dot per entry, in entry order, so the page listener can find a page's dot with
	 * getChildAt(position).
	 */
	protected LinearLayout mainLayout;

	/**
	 * 前一个选中页的位置
	 */
	protected int oldPosition;

	/**
	 * 要显示的图片的集合
	 */
	protected ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
	/**
	 * 要显示的views集合
	 */
	public List<ImageView> viewList = new ArrayList<ImageView>();
	/**
	 * 要显示的文字
	 */
	public List<String> textList = new ArrayList<String>();

	/**
	 * 页面位置
	 */
	protected int currentPage = 0;

	/**
	 * Optional caption view; it stays null in the constructor without a caption, and then textList
	 * is never filled.
	 */
	private TextView textview;
	/**
	 * 时间,毫秒为单位
	 */
	private int time = 1000;

	private ViewPager viewPager;

	/**
	 * 显示的式样，有下标的
	 */
	public Banner(Activity context, LinearLayout mainLayout,
			ViewPager viewPager, TextView textview,
			ArrayList<HashMap<String, String>> arrayList) {
		activity = context;
		this.mainLayout = mainLayout;
		this.viewPager = viewPager;
		this.textview = textview;
		// The caption view is assigned before initImages runs because initImages reads it to
		// decide whether to collect captions.
		this.arrayList = arrayList;
		initImages(arrayList);

	}

	/**
	 * 显示的式样，没有下标的
	 */
	public Banner(Activity context, LinearLayout mainLayout, ViewPager viewPager,
			ArrayList<HashMap<String, String>> arrayList) {
		activity = context;
		this.mainLayout = mainLayout;
		this.viewPager = viewPager;
		this.arrayList = arrayList;
		// No caption view is set here, so initImages leaves textList empty and page changes never
		// touch a caption.
		initImages(arrayList);

	}

	/**
	 * 设置轮播时间，默认1秒
	 * 
	 * @param timenum 毫秒
	 */
	public void settime(int timenum) {
		// Only read when startTimer schedules the task, so a new interval must be set before
		// start() to take effect.
		time = timenum;
	}

	/**
	 * 开始轮播
	 */
	public void start() {

		// Dots are added before the adapter and listener so onPageSelected always finds a dot at
		// the selected index, and the timer starts last, once the adapter can accept
		// setCurrentItem.
		initList();
		initAdapter();
		startTimer();
	}

	private void initList() {
		// The first dot starts focused, which matches oldPosition starting at 0, so the first page
		// change unfocuses the right dot.
		for (int i = 0; i < arrayList.size(); i++) {
			if (i == 0) {
				mainLayout.addView(createDot(R.drawable.dot_focused));
			} else {
				mainLayout.addView(createDot(R.drawable.dot_normal));
			}
		}
	}

	/**
	 * 初始化imageviews
	 * 
	 * @param lists
	 *            图片数据
	 */
	public void initImages(ArrayList<HashMap<String, String>> lists) {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// 创建图片
		for (int i = 0; i < lists.size(); i++) {
			ImageView imageview = new ImageView(activity);
			imageview.setLayoutParams(params);
			imageview.setScaleType(ImageView.ScaleType.FIT_XY); // 设置拉伸方式
			// Loads the entry's "logo" value into the view asynchronously; the view is added to
			// the list right away, before the image arrives.
			ImageLoader.getInstance().displayImage(lists.get(i).get("logo"),
					imageview); // 显示网络图片
			// viewList index i always matches arrayList index i, which the adapter relies on when
			// it looks up a tapped page's "url".
			viewList.add(imageview);
			if (textview != null) {
				textview.setText(lists.get(i).get("txt"));
				textList.add(lists.get(i).get("txt"));
			}
		}
		Log.e("opp", textList.toString());
	}

	/**
	 * 设置导航的黑点
	 * 
	 * @param resource
	 *            黑点图片
	 */
	private View createDot(int resource) {
		View dot = new View(activity);
		// The dot is 8dp square converted to pixels, while setMargins below takes raw pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				DisplayUtil.dip2px(activity, 8),
				DisplayUtil.dip2px(activity, 8));

		params.setMargins(5, 5, 5, 5);
		dot.setLayoutParams(params);
		dot.setBackgroundResource(resource);
		return dot;
	}

	/**
	 * 初始化adapter
	 */
	private void initAdapter() {
		// Banner itself is passed as the click callback, so taps end up in eventClick.
		viewPager.setAdapter(new MyAdapter(arrayList, viewList, this));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeping currentPage in step with manual swipes makes the next timer tick advance
				// from the page the user left.
				currentPage = position;
				// 把之前的黑点改成普通，把现在停留的黑点改变为选中状态
				mainLayout.getChildAt(oldPosition).setBackgroundResource(
						R.drawable.dot_normal);
				// Unfocuses the previous dot before focusing the new one; oldPosition is updated
				// last so the next change knows which dot to clear.
				mainLayout.getChildAt(position).setBackgroundResource(
						R.drawable.dot_focused);

				if (textview != null) {
					textview.setText(textList.get(position));
				}
				oldPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});
	}

	protected Timer timer;
	private TimerTask timerTask;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs Banner, so page
	 * changes driven by the timer run on that thread, not on the Timer's thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Advances and wraps around: with 3 entries, currentPage goes 0, 1, 2, then 3
				// fails the size check and resets to 0.
				currentPage++;
				if (currentPage < arrayList.size()) {
					viewPager.setCurrentItem(currentPage);
				} else {
					currentPage = 0;
					viewPager.setCurrentItem(currentPage);
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 设置定时任务
	 */
	protected void startTimer() {
		// Each call creates a fresh Timer with its own background thread.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so it only posts message 0 and leaves the view work to
				// the handler.
				handler.sendEmptyMessage(0);
			}
		};
		// The first tick comes after one interval, then one tick follows every interval.
		timer.schedule(timerTask, time, time);
	}

	/**
	 * Serves the prebuilt ImageViews as pages and wires each page's tap to the callback with that
	 * entry's "url" value.
	 */
	public class MyAdapter extends PagerAdapter {
		private ArrayList<HashMap<String, String>> array = new ArrayList<HashMap<String, String>>();
		private List<ImageView> list = new ArrayList<ImageView>();
		private EventClick eventClick; // 设置监听回调的接口

		public MyAdapter(ArrayList<HashMap<String, String>> arrayList,
				List<ImageView> list, EventClick eventClick) {
			super();
			this.array = arrayList; // 图片绑定的url
			this.list = list; // 图片集合
			this.eventClick = eventClick;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page key is the ImageView itself, since instantiateItem returns it, so matching
			// is by identity.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(list.get(position));

			// The position is copied into a final local so the click listener can capture it.
			final int index = position;
			list.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					eventClick.eventClick(array.get(index).get("url")); // 接口方法，点击event

				}
			});

			return list.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	@Override
	public void eventClick(String string) {
		Log.d("TAG", "-----:" + string);
		// Shows the page index the carousel is on together with the tapped entry's url.
		Toast.makeText(activity, currentPage + ":" + string,
				Toast.LENGTH_SHORT).show();
	}
}
