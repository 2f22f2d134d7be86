/*
 * Plays one MvInfo item in a MyVideoView. The player has a portrait small-screen mode and a
 * landscape full-screen mode, and the screen also shows a download button, title, artist and
 * description. onCreate reads the item from the intent and prepares the gesture detector and audio
 * manager. initView then binds the views, may swap the URL for a finished local download, sets the
 * download label and starts loading in portrait layout. Player callbacks and download results
 * update the views, and all timed work passes through mHandler: the upDateSeekBar runnable
 * refreshes progress every second while playing, and HIDE_CONTROLPANEL hides the panel five
 * seconds after resetTime. The flags isLandscape, isShowContrl and isHideControl are shared by the
 * orientation, panel and timer methods and decide what each of them does.
 */
package com.elrevan.wifi.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.download.DownloadListener;
import com.elrevan.wifi.download.DownloadState;
import com.elrevan.wifi.download.DownloadTask;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.utils.LoadFileUtil;
import com.elrevan.wifi.views.MyVideoView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;

/**
 * Implements MyVideoView.MediaPlayerListener, so the mediaPlayerOn*, mediaBufferPercent and
 * onVideoSizeChanged methods below are its player callbacks.
 */
public class MusicPlayerDetailActivity extends BaseActivity implements
		MyVideoView.MediaPlayerListener {

	/**
	 * The item shown. It comes from the "musicInfo" intent extra or from the fallback in onCreate,
	 * and initView may replace its URL with a local file path.
	 */
	private MvInfo musicInfo;

	private GestureDetector mDetector;

	private RelativeLayout smallTitleBar;

	private LinearLayout fullTileBar;

	private RelativeLayout playFastRl;

	private ImageView playFastIv;

	private TextView playFastLtv;

	private TextView playFastRtv;

	private LinearLayout linearSmallBack;

	private ImageButton fullReturnBtn;

	private TextView smallTitleName;

	private TextView fullTitleName;

	private ImageView playImage;

	private ImageView smallFullImage;

	private SeekBar controlProgress;

	private TextView currentTime;

	private TextView endTime;

	private TextView tvArtistDes;

	private TextView tvArtistName;

	private TextView tv_mv_title;

	/* 监听视频事件 */
	private MyVideoView videoView;

	/**
	 * Read from the small title bar's layout params in initView. screenPortrait rebuilds the bar
	 * with this height, and half of it is passed as the bar's top margin after the first layout.
	 */
	private int smallTitleBarHeight;

	/* 判断是否横屏 */
	private boolean isLandscape;

	/**
	 * True while the control panel is visible. A background tap flips it through showControlPanel
	 * or hideControlPanel.
	 */
	private boolean isShowContrl;

	/**
	 * Set by resetTime and cleared by videoPause. A HIDE_CONTROLPANEL message only hides the panel
	 * while this is true, so the panel stays up after a pause.
	 */
	private boolean isHideControl;

	/* 视频自身宽度 */
	private int videoWidth = 0;
	/* 视频自身高度 */
	private int videoHeight = 0;

	private View bgClickView;

	private FrameLayout playerControlPanel;

	private TextView loadPrompt;

	private LinearLayout loadShield;

	private LinearLayout linearPlayVideo;

	/* 视频第一帧没出来之前的旋转动画 */
	private ImageView iv_load_animation;

	/**
	 * Started in initView and cleared in mediaPlayerOnPrepared, so it spins only until the player
	 * is ready.
	 */
	private RotateAnimation loadingAnimation;

	/* 下载按钮 */
	private RelativeLayout rl_mv_detail_download;

	/* 下载状态 */
	private TextView tv_mv_detail_download;

	private ImageView musicDownLoad;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	private AudioManager mAudioManager;

	/**
	 * Maximum index of the music stream, read once in onCreate and used to scale vertical drags
	 * into volume steps.
	 */
	private int mMaxVolume;
	/**
	 * -1 means no base volume has been read for the current drag. onDown sets it, and
	 * onVolumeSlide reads the stream once and keeps the value.
	 */
	private int mVolume = -1;
	/**
	 * Where the last ACTION_DOWN on the background landed. The move and up cases compare against
	 * it to tell a tap from a drag.
	 */
	private float downX = 0;
	private float downY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the sensor pick the orientation until screenLandscape or screenPortrait locks it to
		// one side.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_music_player_details);
		imageLoader = ImageLoader.getInstance();
		options = CommonUtil.getDisplayImageOptions();
		Intent intent = getIntent();
		if (intent != null) {
			musicInfo = (MvInfo) intent.getSerializableExtra("musicInfo");
		}
		// With no extra, a fixed fallback item is built so the rest of the screen still has a
		// title, icon, description and URL.
		if (musicInfo == null) {
			musicInfo = new MvInfo();
			musicInfo.setTitle("示例科技出品");
			musicInfo.setIcon("http://ww2.sinaimg.cn/mw690/51972b0fgw1ewdioj6y9xj2074074t92.jpg");
			musicInfo.setDesc("人生只售单程票，过去的就过去了，不要频频回首，在哪里存在，就在哪里绽放。做人，要有一份内心的不声不响，有一份急迫中的不紧不慢，还有一份尴尬中的不卑不亢。最美的你不是生如夏花，而是在时间的长河里，波澜不惊。<br><br>人生只售单程票，过去的就过去了，不要频频回首，在哪里存在，就在哪里绽放。做人，要有一份内心的不声不响，有一份急迫中的不紧不慢，还有一份尴尬中的不卑不亢。最美的你不是生如夏花，而是在时间的长河里，波澜不惊。");
			musicInfo.setUrl("http://media.example/test/1102.mp4");

		}
		CommonUtil.debug(TAG, "======getUrl=======" + musicInfo.getUrl());
		isLandscape = true;
		mDetector = new GestureDetector(MusicPlayerDetailActivity.this,
				new MyGestureListener());
		mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// Later volume math is scaled by this maximum index.
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", musicInfo.getTitle());
		// Logs an analytics event that carries the item's title.
		MobclickAgent.onEvent(this.getApplicationContext(), "10053", map);
		initView();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		smallTitleBar = (RelativeLayout) findViewById(R.id.music_small_title_bar);
		fullTileBar = (LinearLayout) findViewById(R.id.music_full_title_bar);
		playFastRl = (RelativeLayout) findViewById(R.id.videoplayer_playfast_rl);
		playFastIv = (ImageView) findViewById(R.id.videoplayer_playfast_iv);
		playFastLtv = (TextView) findViewById(R.id.videoplayer_playfast_ltv);
		playFastRtv = (TextView) findViewById(R.id.videoplayer_playfast_rtv);
		linearSmallBack = (LinearLayout) findViewById(R.id.linear_top_back);
		fullReturnBtn = (ImageButton) findViewById(R.id.play_return_btn);
		smallTitleName = (TextView) findViewById(R.id.accounts_top_title);
		fullTitleName = (TextView) findViewById(R.id.tv_lefttitle);
		playImage = (ImageView) findViewById(R.id.iv_play);
		smallFullImage = (ImageView) findViewById(R.id.iv_playfullcontroller);
		controlProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		currentTime = (TextView) findViewById(R.id.verticaltime_current);
		endTime = (TextView) findViewById(R.id.verticaltime);
		tvArtistDes = (TextView) findViewById(R.id.tv_mvdescription);
		tvArtistName = (TextView) findViewById(R.id.tv_detail_artistname);
		tv_mv_title = (TextView) findViewById(R.id.tv_mv_title);
		bgClickView = findViewById(R.id.linear_background);
		videoView = (MyVideoView) findViewById(R.id.video_view);
		playerControlPanel = (FrameLayout) findViewById(R.id.fl_player_controller);
		loadPrompt = (TextView) findViewById(R.id.tv_load_prompt);
		loadShield = (LinearLayout) findViewById(R.id.load_shield);
		linearPlayVideo = (LinearLayout) findViewById(R.id.linear_play_video);
		// The rotation uses a linear interpolator so it turns at a constant speed.
		loadingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this,
				R.anim.rotating);
		LinearInterpolator interpolator = new LinearInterpolator();
		iv_load_animation = (ImageView) findViewById(R.id.iv_load_animation);
		loadingAnimation.setInterpolator(interpolator);
		iv_load_animation.startAnimation(loadingAnimation);

		rl_mv_detail_download = (RelativeLayout) findViewById(R.id.rl_mv_detail_download);
		tv_mv_detail_download = (TextView) findViewById(R.id.tv_mv_detail_download);
		musicDownLoad = (ImageView) findViewById(R.id.video_detail_down);

		// The label is set to downloading and the button is disabled before the download begins,
		// so a second tap cannot start the file again. Only the finish and fail callbacks act: one
		// locks the button as downloaded, the other re-enables it.
		rl_mv_detail_download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (musicInfo != null) {
					tv_mv_detail_download.setText(R.string.download_downloading);
					rl_mv_detail_download.setClickable(false);
					LoadFileUtil.downLoadMovieFile(musicInfo, AppConst.DOWNLOAD_TYPE_SHOW,
							new DownloadListener() {

								@Override
								public void onDownloadStop() {
								}

								@Override
								public void onDownloadStart() {
								}

								@Override
								public void onDownloadProgress(int downloadSize,
										int fileSize, int downPercent,
										int speed) {

								}

								@Override
								public void onDownloadPause() {
								}

								@Override
								public void onDownloadFinish(String path) {
									// Results go through mHandler, which runs on the main thread,
									// so the download views are only touched there.
									mHandler.sendEmptyMessage(D_OK);
								}

								@Override
								public void onDownloadFail() {
									CommonUtil
											.debug(TAG,
													"========MusicPlayerDetailActivity=====");
									mHandler.sendEmptyMessage(D_ERROR);
								}
							});
					// A second analytics event records the title for each download tap.
					HashMap<String, String> map = new HashMap<String, String>();

					map.put("title", musicInfo.getTitle());
					MobclickAgent.onEvent(
							MusicPlayerDetailActivity.this.getApplicationContext(),
							"10051", map);

				}

			}
		});

		// 判断当前下载状态
		DownloadTask downloadTask = DownloadTaskManager.getInstance()
				.queryDownloadTask(musicInfo.getDownLoadUrl());

		// A finished task whose file exists on disk makes playback use the local path instead of the
		// URL. The lookup uses the original URL, and this swap has to happen before setVideoPath
		// at the end of initView. The path and the file name are joined as they are, with no
		// separator added.
		if (downloadTask != null) {
			String fileDir = downloadTask.getFilePath()
					+ downloadTask.getFileName();
			File dir = new File(fileDir);
			if (dir.exists() && downloadTask.getDownloadState() == DownloadState.FINISHED) {
				musicInfo.setUrl(fileDir);
			}

			// FINISHED, INITIALIZE, DOWNLOADING and any unlisted state leave the button disabled.
			// Only PAUSE and FAILED enable it so a tap can start the download again.
			if (downloadTask.getDownloadState() == DownloadState.FINISHED) {
				tv_mv_detail_download
						.setText(R.string.download_downloaded);
				rl_mv_detail_download.setClickable(false);
			} else if (downloadTask.getDownloadState() == DownloadState.INITIALIZE) {
				tv_mv_detail_download
						.setText(R.string.download_wait);
				rl_mv_detail_download.setClickable(false);
			} else if (downloadTask.getDownloadState() == DownloadState.DOWNLOADING) {
				tv_mv_detail_download
						.setText(R.string.download_downloading);
				rl_mv_detail_download.setClickable(false);
			} else if (downloadTask.getDownloadState() == DownloadState.PAUSE) {
				tv_mv_detail_download
						.setText(R.string.download_pause3);
				rl_mv_detail_download.setClickable(true);
			} else if (downloadTask.getDownloadState() == DownloadState.FAILED) {
				tv_mv_detail_download
						.setText(R.string.download_failed);
				rl_mv_detail_download.setClickable(true);
			} else {
				tv_mv_detail_download
						.setText(R.string.download_downloading);
				rl_mv_detail_download.setClickable(false);
			}
		} else {
			// With no task for this URL, the button offers a fresh download.
			tv_mv_detail_download.setText(R.string.download_load);
			rl_mv_detail_download.setClickable(true);
		}

		/* seekbar滑动滚动条进行的操作 */
		controlProgress
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					// Seeking happens only when the drag ends. The player receives the progress
					// and the bar's max so it can map the position, then the time labels are
					// refreshed at once.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// 停止拖动的时候执行
						if (videoView != null) {
							videoView.seekTo(controlProgress.getProgress(),
									controlProgress.getMax());
						}
						updateTimeProgress();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// 开始拖动的时候执行
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// 拖动时执行 progress当前进度值
					}
				});

		// Created here because videoPlay and mediaPlayerOnPrepared post it. mediaPlayerOnPrepared
		// has no null check, so this must run before playback is prepared.
		update = new upDateSeekBar();
		// 中间的播放暂停键
		playImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoView != null) {
					if (videoView.isPlaying()) {
						videoPause();
					} else {
						videoPlay();
					}
				}
			}
		});

		// 小屏下全屏切换键
		smallFullImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The one button toggles modes: in landscape it returns to portrait with the
				// half-height top margin, otherwise it goes full screen.
				if (isLandscape) {
					screenPortrait(smallTitleBarHeight / 2);
				} else {
					screenLandscape();
				}
			}
		});
		// Returning false leaves the touch unconsumed, so the click listener above still fires.
		smallFullImage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// 小屏返回键的调用
		linearSmallBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MusicPlayerDetailActivity.this.finish();
			}

		});

		// 全屏返回键的调用
		fullReturnBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				screenPortrait(smallTitleBarHeight / 2);
			}

		});
		// As above, returning false keeps the click listener working.
		fullReturnBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// 背景的点击事件
		bgClickView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN records the point and feeds the gesture detector. A move of at least
				// 3 px on both axes is returned unconsumed. An up within 5 px of the down point on
				// both axes counts as a tap: down at (100,200) and up at (103,202) is a tap, while
				// up at (110,202) is not.
				boolean consumed = true;
				if (event.getAction() == MotionEvent.ACTION_MOVE
						&& Math.abs(downX - event.getX()) >= 3
						&& Math.abs(downY - event.getY()) >= 3) {
					consumed = false;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getX();
					downY = event.getY();
					mDetector.onTouchEvent(event);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Any lift ends a seek drag, so the overlay that onProgressSlide shows is
					// hidden here.
					if (playFastRl != null) {
						playFastRl.setVisibility(View.GONE);
					}
					if (Math.abs(downX - event.getX()) < 5
							&& Math.abs(downY - event.getY()) < 5) {

						// A tap restarts the five-second hide timer before it toggles the panel.
						resetTime();
						if (isShowContrl) {
							hideControlPanel();
						} else {
							showControlPanel();
						}
					}
				}
				return consumed;
			}
		});

		// 播放转化
		linearPlayVideo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoView != null) {
					if (videoView.isPlaying()) {
						videoPause();
					} else {
						videoPlay();
					}
				}
			}
		});

		// The screen starts with the small title bar and the full-screen bar hidden. Both titles
		// are filled now so a later switch only changes visibility.
		fullTileBar.setVisibility(View.GONE);
		smallTitleBar.setVisibility(View.VISIBLE);
		smallTitleName.setText(musicInfo.getTitle());
		fullTitleName.setText(musicInfo.getTitle());
		// This must follow the download check, because musicInfo may now hold a local file path
		// instead of the URL.
		videoView.setVideoPath(musicInfo.getUrl());

		// The prompt, shield and spinner stay up, and the play overlay hidden, until
		// mediaPlayerOnPrepared clears them.
		if (null != loadPrompt) {
			loadPrompt.setText(getResources().getString(R.string.music_loading));

			loadPrompt.setVisibility(View.VISIBLE);
		}
		if (null != loadShield) {
			loadShield.setVisibility(View.VISIBLE);
		}
		if (null != linearPlayVideo) {
			linearPlayVideo.setVisibility(View.GONE);
		}
		iv_load_animation.setVisibility(View.VISIBLE);

		tvArtistName.setText(musicInfo.getSinger());
		// The description is parsed as HTML, so tags such as <br> become line breaks.
		tvArtistDes.setText(Html.fromHtml(musicInfo.getDesc()));
		tv_mv_title.setText(musicInfo.getTitle());

		// Must be read before screenPortrait, which rebuilds the bar's layout params from this
		// height.
		smallTitleBarHeight = smallTitleBar.getLayoutParams().height;

		/* 默认为全屏要为小屏 */
		isLandscape = true;
		// isLandscape was just set true so screenPortrait's guard lets it run. The first layout
		// uses a top margin of 0.
		screenPortrait(0);
		hideControlPanel();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the two definite orientations are acted on. Any other value changes nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenLandscape();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenPortrait(smallTitleBarHeight / 2);
		}
	}

	/* 点击控制栏重新计时 */
	public void resetTime() {
		// 开始隐藏控制面板
		isHideControl = true;
		// 每一次触摸，先停止隐藏的进程
		mHandler.removeMessages(HIDE_CONTROLPANEL);
		// Each call removes the pending hide message and posts a new one. A tap at 0 s and another
		// at 3 s hide the panel at 8 s, not at 5 s.
		Message msg = mHandler.obtainMessage(HIDE_CONTROLPANEL);
		mHandler.sendMessageDelayed(msg, 5000);

	}

	/* 滚动进度条和控制栏的时间更新 */
	private void updateTimeProgress() {
		// Maps the player position onto the seek bar. With a position of 30000 ms, a duration of
		// 120000 ms and a bar max of 1000, progress becomes 250.
		int currentPosition = videoView.getCurrentPosition();
		int videoDuration = videoView.getDuration();
		int duration = controlProgress.getMax();
		if (videoView.isPlaying()) {
			if (videoDuration > 0) {
				// Multiplying through a double keeps the product position × max from overflowing
				// int before the division.
				controlProgress.setProgress((int) (currentPosition
						* (double) duration / videoDuration));
			}
			if (currentTime != null) {
				currentTime
						.setText(CommonUtil.millisecondToTime(currentPosition));
			}
		} else {
			// When not playing, the bar and the current time are only reset if the duration is 0.
			// Otherwise they keep their last values.
			if (videoDuration == 0) {
				controlProgress.setProgress(0);
				if (currentTime != null) {
					currentTime.setText(CommonUtil.millisecondToTime(0));
				}
			}
		}
		// The seek-overlay labels are updated in every state, showing position and "/duration".
		if (playFastLtv != null) {
			playFastLtv.setText(CommonUtil
					.millisecondToTime(currentPosition));
		}
		if (playFastRtv != null) {
			playFastRtv.setText("/"
					+ CommonUtil.millisecondToTime(videoDuration));
		}
	}

	/* 横屏 */
	private void screenLandscape() {
		// Acts only on a real change, so repeated calls and configuration callbacks do not reapply
		// the flags.
		if (!isLandscape) {
			if (smallFullImage != null) {
				smallFullImage
						.setImageResource(R.drawable.play_controller_narrow);
			}
			isLandscape = true;
			fullTileBar.setVisibility(View.VISIBLE);
			smallTitleBar.setVisibility(View.GONE);
			rl_mv_detail_download.setVisibility(View.GONE);
			// The orientation is locked first, then the window goes full screen and keeps the
			// screen on, and the video is resized for the new mode.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attr);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setVideoViewSize();
		}
	}

	/**
	 * 竖屏
	 * 
	 * @param top
	 *            小屏标题栏的上边距
	 */
	private void screenPortrait(int top) {
		// Like screenLandscape, this only acts when switching modes. It clears the full-screen
		// flag but keeps the screen on.
		if (isLandscape) {
			if (smallFullImage != null) {
				smallFullImage.setImageResource(R.drawable.play_controller_full);
			}
			isLandscape = false;
			fullTileBar.setVisibility(View.GONE);
			smallTitleBar.setVisibility(View.VISIBLE);
			rl_mv_detail_download.setVisibility(View.VISIBLE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setVideoViewSize();
			CommonUtil.debug(TAG, "======" + smallTitleBarHeight);
			// New params are built with the stored height, and the top argument becomes the bar's
			// top margin.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					smallTitleBarHeight);
			layoutParams.setMargins(0, top, 0, 0);
			smallTitleBar.setLayoutParams(layoutParams);
		}
	}

	/* 根据横竖屏设置视频设置大小 */
	private void setVideoViewSize() {
		// In landscape, the larger screen side becomes the width whatever the metrics report. On a
		// 1080x1920 screen the view is 1920 wide and 1080 tall. A 640x360 video then gets
		// 1080*640/360 = 1920 px of width.
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();

		if (isLandscape) {// 也就是说现在全屏
			FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// Landscape builds new params centred on both axes for both the video and the
			// background.
			FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			videoLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;
			backgroundLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;
			if (outMetrics.widthPixels > outMetrics.heightPixels) {
				videoLayoutParams.height = outMetrics.heightPixels;
				videoLayoutParams.width = outMetrics.widthPixels;
				backgroundLayoutParams.height = outMetrics.heightPixels;
				backgroundLayoutParams.width = outMetrics.widthPixels;
			} else {
				videoLayoutParams.height = outMetrics.widthPixels;
				videoLayoutParams.width = outMetrics.heightPixels;
				backgroundLayoutParams.height = outMetrics.widthPixels;
				backgroundLayoutParams.width = outMetrics.heightPixels;
			}
			if (videoHeight != 0) {
				// 根据视频比例对宽度进行处理
				videoLayoutParams.width = videoLayoutParams.height
						* videoWidth / videoHeight;
			}
			videoView.setLayoutParams(videoLayoutParams);
			bgClickView.setLayoutParams(backgroundLayoutParams);
		} else {
			// 背景
			FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			backgroundLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;

			// 视频播放器
			ViewGroup.LayoutParams videoLayoutParams = videoView
					.getLayoutParams();

			if (outMetrics.widthPixels > outMetrics.heightPixels) {
				// The height is 9/16 of the width: 1080 px wide gives 1080*9/16 = 607 px. A
				// 640x480 video then becomes 607*640/480 = 809 px wide.
				videoLayoutParams.height = outMetrics.heightPixels * 9 / 16;
				videoLayoutParams.width = outMetrics.widthPixels;
				backgroundLayoutParams.height = outMetrics.heightPixels * 9 / 16;
				backgroundLayoutParams.width = outMetrics.widthPixels;
			} else {
				videoLayoutParams.height = outMetrics.widthPixels * 9 / 16;
				videoLayoutParams.width = outMetrics.widthPixels;
				backgroundLayoutParams.height = outMetrics.widthPixels * 9 / 16;
				backgroundLayoutParams.width = outMetrics.widthPixels;
			}
			if (videoHeight != 0) {
				// 根据视频比例对宽度进行处理
				videoLayoutParams.width = videoLayoutParams.height
						* videoWidth / videoHeight;
			}
			videoView.setLayoutParams(videoLayoutParams);
			bgClickView.setLayoutParams(backgroundLayoutParams);

		}
	}

	/**
	 * Shows the centre play overlay and the panel. Clearing isHideControl makes any pending hide
	 * message do nothing.
	 */
	private void videoPause() {
		if (videoView != null) {
			videoView.pause();
		}

		if (playImage != null) {
			playImage.setBackgroundResource(R.drawable.play_play);
		}
		if (linearPlayVideo != null) {
			linearPlayVideo.setVisibility(View.VISIBLE);
		}
		showControlPanel();
		isHideControl = false;
	}

	/**
	 * Restarts the progress runnable and the five-second hide timer.
	 */
	private void videoPlay() {
		if (playImage != null) {
			playImage.setBackgroundResource(R.drawable.play_pause);
		}
		if (videoView != null) {
			videoView.start();
		}
		// While the video plays, the runnable posts itself again every second. It stops once
		// playback ends, so each play has to post it again.
		if (update != null) {
			// It runs on mHandler and reposts itself there every second while the video is
			// playing.
			mHandler.post(update);
		}
		if (linearPlayVideo != null) {
			linearPlayVideo.setVisibility(View.GONE);
		}
		resetTime();
	}

	private void showControlPanel() {
		isShowContrl = true;
		if (playerControlPanel != null) {
			playerControlPanel.setVisibility(View.VISIBLE);
		}
		// The full-screen title bar follows the panel only in landscape. In portrait the small
		// title bar stays visible.
		if (isLandscape) {
			if (fullTileBar != null) {
				fullTileBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideControlPanel() {
		isShowContrl = false;
		if (playerControlPanel != null) {
			playerControlPanel.setVisibility(View.GONE);
		}
		if (isLandscape) {
			if (fullTileBar != null) {
				fullTileBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed also reach the gesture detector.
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Handles gestures from the background view and from the activity. In landscape it turns
	 * horizontal drags into seeking and vertical drags into volume changes.
	 */
	class MyGestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A new drag reads the stream volume again as its base.
			mVolume = -1;
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			/* 竖屏下没有调音量和进度的功能 */
			if (isLandscape) {
				// A drag counts as horizontal when its x distance from the first event is at least
				// its y distance.
				Display disp = getWindowManager().getDefaultDisplay();

				if (null != e1 && null != e2) {
					if (Math.abs(e1.getX() - e2.getRawX()) >= Math.abs(e1
							.getY() - e2.getRawY()))// 改变进度
					{
						// Each 20 px of horizontal travel is one progress step: a 200 px drag to
						// the right gives +10.
						onProgressSlide((int) ((e2.getRawX() - e1.getX()) / 20));
					} else {// 改变音量
						if (null != disp) {
							// Upward travel as a fraction of the display height: 270 px up on a
							// 1080 px display gives 0.25.
							onVolumeSlide((e1.getY() - e2.getRawY())
									/ disp.getHeight());
						}

					}
				}
			}

			return true;
		}

		/* 下面是调音量的设置 */
		private void onVolumeSlide(float percent) {
			// -1 means the stream volume has not been read yet in this drag. It is read once and
			// then kept as the base that each slide offset of the drag is added to.
			if (mVolume == -1) {
				mVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (mVolume < 0)
					mVolume = 0;
			}
			// The offset is added to the base volume and clamped to 0..max. With a max of 15 and a
			// base of 6, 0.25 gives 3+6=9 and -0.6 gives -9+6=-3, clamped to 0. The flags value 0
			// requests no extra volume UI.
			int index = (int) (mMaxVolume * percent) + mVolume;
			if (index > mMaxVolume)
				index = mMaxVolume;
			else if (index < 0)
				index = 0;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
		}

		/* 视频快进快退 */
		private void onProgressSlide(int percent) {
			if (videoView != null) {
				if (playFastRl != null) {
					playFastRl.setVisibility(View.VISIBLE);
				}
				// An offset of 0 shows the back arrow.
				if (percent > 0) {
					playFastIv.setBackgroundResource(R.drawable.play_forward_arrow);
				} else {
					playFastIv.setBackgroundResource(R.drawable.play_back_arrow);
				}
				// Seeks to the bar's current progress plus the offset, then refreshes the labels
				// and the overlay.
				videoView.seekTo(
						controlProgress.getProgress() + percent,
						controlProgress.getMax());
				updateTimeProgress();
			}
		}
	}

	/* 播放中每秒刷新一次进度 */
	class upDateSeekBar implements Runnable {
		@Override
		public void run() {
			// Each run asks mHandler for one progress refresh and schedules another one second
			// later only while playing.
			mHandler.sendEmptyMessage(PLAY_MUSIC_FREQUENCY);
			if ((null != videoView) && (videoView.isPlaying())) {
				mHandler.postDelayed(update, 1000);
			}
		}
	}

	upDateSeekBar update;

	@Override
	public void onBackPressed() {
		// In landscape, Back only returns to portrait. In portrait it closes the activity.
		if (isLandscape) {
			screenPortrait(smallTitleBarHeight / 2);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		CommonUtil.debug(TAG, "=======onStart=====");
		super.onStart();

	}

	@Override
	protected void onRestart() {
		CommonUtil.debug(TAG, "=======onRestart=====");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		CommonUtil.debug(TAG, "=======onResume=====");
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonUtil.debug(TAG, "=======onPause=====");
		super.onPause();
		// Leaving the screen pauses playback, which also shows the play overlay and the panel.
		videoPause();
	}

	@Override
	protected void onStop() {
		CommonUtil.debug(TAG, "=======onStop=====");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		CommonUtil.debug(TAG, "=======onDestroy=====");
		super.onDestroy();
		if (null != videoView) {
			// The player's own teardown runs after the activity's.
			videoView.onDestroy();
		}
	}

	@Override
	public void mediaPlayerOnPrepared() {
		CommonUtil.debug(TAG, "=====mediaPlayerOnPrepared=========");
		if (null != loadPrompt) {
			loadPrompt.setVisibility(View.GONE);
		}
		if (null != loadShield) {
			loadShield.setVisibility(View.GONE);
		}
		// Stops the spinner that was started in initView.
		iv_load_animation.clearAnimation();
		iv_load_animation.setVisibility(View.GONE);
		if (currentTime != null) {
			currentTime.setText("00:00");
		}
		resetTime();
		showControlPanel();
		// Starts the progress loop. endTime is set from the duration once, here.
		mHandler.post(update);
		if (null != endTime) {
			endTime.setText(CommonUtil.millisecondToTime(videoView
					.getDuration()));
		}
	}

	@Override
	public void mediaPlayerOnCompletion() {
		CommonUtil.debug(TAG, "=====mediaPlayerOnCompletion=========");
		if (playImage != null) {
			// The play icon is restored before the rewind, so the next tap on it calls videoPlay
			// again.
			playImage.setBackgroundResource(R.drawable.play_play);
		}

		if (videoView != null) {
			// Rewinds to the start and shows the panel again.
			videoView.seekTo(0, controlProgress.getMax());
		}
		updateTimeProgress();
		showControlPanel();

	}

	@Override
	public void mediaPlayerOnError(int what, int extra) {
		CommonUtil.debug(TAG, "=====mediaPlayerOnError=====what====" + what);
		CommonUtil.debug(TAG, "=====mediaPlayerOnError=====extra====" + extra);
		// A toast is shown for every error code except -38, which is only logged.
		if (what != -38) {
			CommonUtil.toastDefault(R.string.music_error);
		}

	}

	@Override
	public void mediaBufferPercent(int percent) {
		CommonUtil.debug(TAG, "====mediaBufferPercent====percent===" + percent);
		if ((null != videoView) && (null != controlProgress)) {
			int duration = controlProgress.getMax();
			// Secondary progress is the buffered share of the bar: 40% with a max of 1000 gives
			// 400.
			controlProgress.setSecondaryProgress(percent * duration / 100);
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		CommonUtil.debug(TAG, "=========onVideoSizeChanged====width======"
				+ width);
		CommonUtil.debug(TAG, "=========onVideoSizeChanged====height======"
				+ height);
		// Stores the video's own size and resizes the view for the current mode.
		videoWidth = width;
		videoHeight = height;
		setVideoViewSize();
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/* 更新时间进度 */
			case PLAY_MUSIC_FREQUENCY:
				if (null != videoView) {
					updateTimeProgress();
				}
				break;
			/* 隐藏控制面板 */
			case HIDE_CONTROLPANEL:

				// A hide is skipped if a pause has cleared isHideControl since the message was
				// posted.
				if (isHideControl) {
					hideControlPanel();
				}
				break;
			// A finished download locks the button. A failure re-enables it for another try.
			case D_OK:
				tv_mv_detail_download.setText(R.string.download_downloaded);
				rl_mv_detail_download.setClickable(false);
				break;
			case D_ERROR:
				tv_mv_detail_download.setText(R.string.download_load);
				rl_mv_detail_download.setClickable(true);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * These are message codes for mHandler.
	 */
	private static final int PLAY_MUSIC_FREQUENCY = 1;

	/**
	 * These codes share one switch in mHandler and must stay distinct.
	 */
	private static final int HIDE_CONTROLPANEL = 2;

	/* 成功 */
	private static final int D_OK = 3;

	/* 错误 */
	private static final int D_ERROR = 4;

}
