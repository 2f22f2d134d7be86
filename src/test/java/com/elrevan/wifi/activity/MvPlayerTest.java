/*
 * Robolectric tests that open the MV player with an MvInfo in its "musicInfo" extra and drive it:
 * streaming and its controls, the seek bar, the controller that hides itself, fullscreen and back,
 * volume drags, a scheduled playback error, and downloading. Each test registers fake media with
 * ShadowMediaPlayer for the source it expects the player to open, so the duration shown on screen
 * tells which source was picked: 03:00 for the 180000 ms stream, 00:05 for a 5000 ms local file.
 * setUp starts the backend stub and clears the download manager's static instance, and open()
 * builds the activity and then runs the main looper so that work posted during start-up is done
 * before any assertion.
 */
package com.elrevan.wifi.activity;

import static com.elrevan.wifi.beans.AccountsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.download.DownloadDBHelper;
import com.elrevan.wifi.download.DownloadState;
import com.elrevan.wifi.download.DownloadTask;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.MyVideoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/** The MV player (MusicPlayerDetailActivity): streaming, controls, fullscreen, errors, download. */
@RunWith(RobolectricTestRunner.class)
public class MvPlayerTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();
	/**
	 * The absolute address that the relative url 'mv/mv1.mp4' from mv() must turn into; media
	 * registered under this string is what the player finds.
	 */
	private static final String STREAM = "http://media.example:2088/mv/mv1.mp4";

	/**
	 * Set by open(); view(), text() and tap() all read it, so after a second open() they act on
	 * the newer screen.
	 */
	private MusicPlayerDetailActivity activity;

	@Before
	public void setUp() throws Exception {
		BackendStub.start();
		// a new download manager, on this test's database
		Field me = DownloadTaskManager.class.getDeclaredField("sMe");
		// The field is not public, so reflection has to be allowed to write it.
		me.setAccessible(true);
		// A static field takes null as its target object; writing null drops any instance left
		// behind by an earlier test.
		me.set(null, null);
	}

	/** An MV as the catalogue's pages give it (a relative url). */
	private static MvInfo mv() throws Exception {
		// JSONObject accepts the unquoted keys and single-quoted strings, so the data can be
		// written inline.
		return MvInfo.parseData(new JSONObject("{title:'Morning Light',icon:'pic/mv1.png',id:'1',singer:'Ann Lee',"
				+ "area:'Mainland',url:'mv/mv1.mp4',desc:'By Ann Lee',category:'1',subTitle:'Ann Lee'}"));
	}

	private static void media(String source, MediaInfo info) {
		// ShadowMediaPlayer looks up a source's info by its exact string, so the source given here
		// must match what the player passes as its data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
	}

	private ActivityController<MusicPlayerDetailActivity> open(MvInfo info) {
		Intent intent = new Intent().putExtra("musicInfo", info);
		ActivityController<MusicPlayerDetailActivity> controller = Robolectric
				.buildActivity(MusicPlayerDetailActivity.class, intent).setup();
		activity = controller.get();
		// Runs the messages posted during create, start and resume, such as starting playback.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void tap(int id) {
		view(id).performClick();
		// Idling lets the handlers that the click posts run before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamsAndDrivesThePlayer() throws Exception {
		// 180000 ms with no preparation delay, so the total time reads 03:00 and playback starts
		// at once.
		media(STREAM, new MediaInfo(180000, 0));
		open(mv());
		MyVideoView video = (MyVideoView) view(R.id.video_view);
		assertTrue(video.isPlaying());
		assertEquals("03:00", text(R.id.verticaltime));
		assertEquals("Morning Light", text(R.id.accounts_top_title));
		assertEquals(View.GONE, view(R.id.load_shield).getVisibility());

		// play and pause
		tap(R.id.iv_play);
		assertFalse(video.isPlaying());
		assertEquals(View.VISIBLE, view(R.id.linear_play_video).getVisibility());
		tap(R.id.iv_play);
		assertTrue(video.isPlaying());
		assertEquals(View.GONE, view(R.id.linear_play_video).getVisibility());

		// the seek bar moves the player, and the time follows
		SeekBar bar = (SeekBar) view(R.id.mediacontroller_progress);
		// Half of the bar is 90 s of the 180 s; after another second of playback the current time
		// reads 01:30 or 01:31, hence the prefix check.
		bar.setProgress(bar.getMax() / 2);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text(R.id.verticaltime_current).startsWith("01:3"));

		// the controls hide 5 s after the last touch, and a tap shows them
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.GONE, view(R.id.fl_player_controller).getVisibility());
		View background = view(R.id.linear_background);
		// A tap is a down followed by an up at the same point.
		background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		background.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.VISIBLE, view(R.id.fl_player_controller).getVisibility());

		// fullscreen, and back to the small player, and back out
		tap(R.id.iv_playfullcontroller);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, view(R.id.music_full_title_bar).getVisibility());
		assertEquals(View.GONE, view(R.id.music_small_title_bar).getVisibility());
		// The first back leaves fullscreen and restores portrait without finishing; only the
		// second back finishes the screen.
		activity.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, view(R.id.music_small_title_bar).getVisibility());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachFullscreenVolumeDragStartsFromTheVolumeThen() throws Exception {
		media(STREAM, new MediaInfo(180000, 0));
		open(mv());
		tap(R.id.iv_playfullcontroller);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Volume 5 is the start point; the asserts below are worked out from it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		dragUpAQuarter();
		int once = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(once > 5);
		// the second drag of the same length adds as much again to the volume it finds
		dragUpAQuarter();
		// For example, if the first drag takes the volume from 5 to 8, the second drag must end at
		// 8 + 3 = 11, which shows that the gain is added to the volume found at the start of each
		// drag.
		assertEquals(once + (once - 5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** A finger drags up a quarter of the screen (a little sideways, as fingers do) and lets go. */
	private void dragUpAQuarter() {
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		// Every event shares this down time; step[3] is added to it to give each event's own time.
		long t = SystemClock.uptimeMillis();
		// Each step holds the action, x, y and the ms after t; y goes from mid-screen up by an
		// eighth and then a quarter of the height, while x drifts by 20 px.
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 100, height / 2, 0},
				{MotionEvent.ACTION_MOVE, 110, height / 2 - height / 8, 100},
				{MotionEvent.ACTION_MOVE, 120, height / 2 - height / 4, 200},
				{MotionEvent.ACTION_UP, 120, height / 2 - height / 4, 300}}) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + step[3], step[0], step[1], step[2], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anErrorShowsItsToast() throws Exception {
		MediaInfo broken = new MediaInfo(180000, 0);
		// The error fires 500 ms into playback with what 1 and extra -1004, which are
		// MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO.
		broken.scheduleErrorAtOffset(500, 1, -1004);
		media(STREAM, broken);
		open(mv());
		// One second of playback passes the 500 ms error offset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(activity.getString(R.string.music_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsTheMvAndThenPlaysTheLocalFile() throws Exception {
		media(STREAM, new MediaInfo(180000, 0));
		MvInfo info = mv();
		ActivityController<MusicPlayerDetailActivity> first = open(info);
		assertEquals(activity.getString(R.string.download_load), text(R.id.tv_mv_detail_download));
		tap(R.id.rl_mv_detail_download);
		// The button stops taking clicks as soon as the download starts.
		assertFalse(view(R.id.rl_mv_detail_download).isClickable());
		// The download runs off the main thread, so the label is polled until it reads downloaded.
		await(() -> text(R.id.tv_mv_detail_download).equals(activity.getString(R.string.download_downloaded)));
		String local = CommonUtil.getStorageVideoDIR() + info.getSaveName();
		assertTrue(new File(local).exists());
		// The first screen is taken through its whole lifecycle before the second open.
		first.pause().stop().destroy();

		// opened again, the player takes the downloaded file (5 s long) instead of the stream
		media(local, new MediaInfo(5000, 0));
		open(mv());
		assertEquals("00:05", text(R.id.verticaltime));
		assertEquals(activity.getString(R.string.download_downloaded), text(R.id.tv_mv_detail_download));
		// A finished download leaves the button unclickable when the screen is reopened as well.
		assertFalse(view(R.id.rl_mv_detail_download).isClickable());
	}

	@Test
	public void aPausedDownloadStreamsAndCanBeContinued() throws Exception {
		// half a download: a paused task whose partial file is on disk
		byte[] video = Files.readAllBytes(Paths.get("stubs/video.mp4"));
		MvInfo info = mv();
		String local = CommonUtil.getStorageVideoDIR() + info.getSaveName();
		// The first 200 bytes make the partial file, matching the finished size set below.
		Files.write(Paths.get(local), Arrays.copyOf(video, 200));
		DownloadTask task = new DownloadTask(info.getDownLoadUrl(), info.getSaveName(), info.getTitle(), null, "", "");
		task.setFilePath(CommonUtil.getStorageVideoDIR());
		task.setCategory(3);
		task.setDownloadState(DownloadState.PAUSE);
		task.setFinishedSize(200);
		task.setTotalSize(video.length);
		DownloadDBHelper db = new DownloadDBHelper(RuntimeEnvironment.getApplication(), "ShanDian.db", 3);
		// The task is written straight to the download database so that the player finds it paused
		// when it opens.
		db.insert(task);
		db.close();

		// the player streams the URL, not the partial file, and the button continues the download
		media(STREAM, new MediaInfo(180000, 0));
		// Both sources are registered, so the 03:00 below proves that the stream was picked over
		// the partial file.
		media(local, new MediaInfo(5000, 0));
		open(mv());
		assertEquals("03:00", text(R.id.verticaltime));
		assertEquals(activity.getString(R.string.download_pause3), text(R.id.tv_mv_detail_download));
		tap(R.id.rl_mv_detail_download);
		await(() -> text(R.id.tv_mv_detail_download).equals(activity.getString(R.string.download_downloaded)));
		// A file of the full stub length shows the download went on to completion.
		assertEquals(video.length, new File(local).length());
	}
}
