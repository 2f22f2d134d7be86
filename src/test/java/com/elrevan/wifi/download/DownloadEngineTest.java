/*
 * Exercises DownloadTaskManager end to end. Tasks are started through the manager or through
 * LoadFileUtil, and bytes come from a local HttpServer or from BackendStub's apk path. A listener
 * per task records start, progress, pause, stop, finish and fail as strings in events. Tests
 * assert on the order of those events, the task state the manager keeps and the bytes written
 * under the dl directory. setUp drops the manager singleton so each test gets a new one, and the
 * gated path holds a download at a known quarter while the test pauses, deletes or queues others.
 */
package com.elrevan.wifi.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrevan.wifi.CleanEnd;
import com.elrevan.wifi.base.LoadFileCallBack;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.stub.BackendStub;
import com.elrevan.wifi.utils.LoadFileUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download engine: DownloadTaskManager, DownloadOperator and DownloadDBHelper together. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
	@Rule
	public final CleanEnd cleanEnd = new CleanEnd();
	/**
	 * Base of the backend's apk links. The tests expect notes.apk there to match stubs/app.apk and
	 * missing.txt to fail.
	 */
	private static final String APK = "http://data.wifi-app.example:2088/apk/";
	/**
	 * A 64 KiB body for the local server. setUp fills it with i % 251, so bytes taken from the
	 * wrong offset fail the array comparisons.
	 */
	private static final byte[] BODY = new byte[64 * 1024];
	/**
	 * Gated responses stop after 16 KiB, which is 25% of BODY, and tests wait for exactly that
	 * progress event: "16384/65536 25%".
	 */
	private static final int HALF = 16 * 1024;

	/**
	 * Listener callbacks arrive on download threads, so the list is synchronized, and ends() reads
	 * a toArray copy.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Opened once per test, at the moment the test chooses; every gated response in the test waits
	 * on this same latch.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		BackendStub.start();
		// Drops the manager singleton so the first getInstance() in the test builds a new one that
		// reads the DB afresh.
		restartManager();
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) (i % 251);
		}
		server = serve(BODY, HALF, gate);
	}

	/** Serves body (from a Range) on a free port; under /gated the first bytes up to split, then the rest once the gate opens. */
	public static HttpServer serve(byte[] body, int split, CountDownLatch gate) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Takes every digit of the Range header as the start offset, so "bytes=16384-" gives
			// 16384; with no header the whole body is sent.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// The content length is the remaining byte count: status 206 for a resumed request,
			// 200 for one from zero.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			OutputStream out = ex.getResponseBody();
			try {
				// Only a fresh request on a /gated path stops partway. A resumed request carries a
				// Range and goes straight through, so continuing after a pause never waits on the
				// gate.
				if (from == 0 && ex.getRequestURI().getPath().startsWith("/gated")) {
					out.write(body, 0, split);
					out.flush();
					// Blocks this server thread for up to 10 seconds. If the gate never opens, the
					// rest is still sent afterwards.
					gate.await(10, TimeUnit.SECONDS);
					// Moves the start to split so the remainder is written once and the client
					// still gets the whole body.
					from = split;
				}
				out.write(body, from, body.length - from);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ex.close();
		});
		server.start();
		return server;
	}

	@After
	public void tearDown() {
		// Releases any handler still waiting on the gate before the server stops, so no server
		// thread stays blocked.
		gate.countDown();
		server.stop(0);
	}

	@Test
	public void appDownloadFetchesTheFileAndKeepsItFinished() throws Exception {
		SpreadAppInfo info = new SpreadAppInfo();
		info.setDoadApk(APK + "notes.apk");
		info.setAppName("Notes");
		info.setPackageName("org.example.notes");
		info.setId(101);
		info.setCategory(2);
		LoadFileUtil.downLoadFile(info, 1, recorder("notes"));
		DownloadTaskManager manager = DownloadTaskManager.getInstance();
		await(() -> events.contains("notes:finish"));

		// The backend answers notes.apk with this file, so the saved copy and the final progress
		// event must match its length.
		byte[] apk = Files.readAllBytes(Paths.get("stubs/app.apk"));
		DownloadTask task = manager.queryDownloadTask(APK + "notes.apk");
		assertEquals(DownloadState.FINISHED, task.getDownloadState());
		assertEquals(100, task.getPercent());
		assertEquals(101, task.getLoadId());
		assertArrayEquals(apk, Files.readAllBytes(new File(task.getFilePath(), info.getSaveName()).toPath()));
		// The last progress report must read total/total at 100%.
		assertTrue(events.contains("notes:progress " + apk.length + "/" + apk.length + " 100%"));
		assertTrue(manager.isUrlDownloaded(APK + "notes.apk"));
		assertEquals(task, manager.queryDownloadTaskByPackage("org.example.notes"));

		// a finished file is not fetched again
		LoadFileUtil.downLoadFile(info, 1, recorder("again"));
		// Idles once; a start event here would mean the finished URL was fetched again.
		idle();
		assertFalse(events.contains("again:start"));
	}

	@Test
	public void anHttpsAppLinkIsDownloadedToo() throws Exception {
		// A port that was bound and then closed, so nothing listens there and the https fetch
		// fails with a refused connection.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		SpreadAppInfo info = new SpreadAppInfo();
		info.setDoadApk("https://localhost:" + closed.getLocalPort() + "/secure.apk");
		info.setAppName("Secure");
		info.setPackageName("org.example.secure");
		LoadFileUtil.downLoadFile(info, 0, recorder("secure"));
		// nothing answers there, so it fails; but it was taken in and tried
		await(() -> events.contains("secure:fail"));
		assertEquals(Arrays.asList("secure:start", "secure:fail"), ends());
		// The task is still registered after the failure, so the https link was queued and tried,
		// not turned away.
		assertNotNull(DownloadTaskManager.getInstance().queryDownloadTask(info.getDoadApk()));
	}

	@Test
	public void downFileHandsOverTheFileAndNothingWhenTheServerHasNone() throws Exception {
		final List<byte[]> completed = Collections.synchronizedList(new ArrayList<byte[]>());
		LoadFileCallBack callBack = new LoadFileCallBack() {
			@Override
			public void loadFileSize(int fileSize) {
			}

			@Override
			public void loadProgress(int speed) {
			}

			@Override
			public void loadCompleted(File localFile, String fileName, String icon) {
				try {
					completed.add(localFile.exists() ? Files.readAllBytes(localFile.toPath()) : new byte[0]);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void loadedFileSize(int progress) {
			}
		};
		// a 404 is told as a load that did not finish, not handed over as a file
		LoadFileUtil.downFile(callBack, APK + "missing.txt", "missing.txt");
		// The 404 is reported as a toast, and loadCompleted must not be called for it.
		await(() -> ShadowToast.shownToastCount() == 1);
		assertTrue(completed.isEmpty());

		LoadFileUtil.downFile(callBack, APK + "notes.apk", "downfile.apk");
		await(() -> !completed.isEmpty());
		// The handed-over file must hold the stub apk's bytes even though it is saved as
		// downfile.apk.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/app.apk")), completed.get(0));
	}

	@Test
	public void shownTasksGoFirstAndOneRunsAtATime() throws Exception {
		DownloadTaskManager manager = DownloadTaskManager.getInstance();
		// The h tasks use showType 0 and s1 uses 1; the assertions below show that s1 goes first.
		DownloadTask hidden1 = start("h1", "/gated/h1", 0);
		// Waits until h1 is held at the gate at 25%, so it is surely running when the other two
		// are queued.
		await(() -> events.contains("h1:progress " + HALF + "/" + BODY.length + " 25%"));
		DownloadTask hidden2 = start("h2", "/h2", 0);
		start("s1", "/s1", 1);
		// Opening the gate ends h1's first response. h1 is started again later with a Range, which
		// the server never gates.
		gate.countDown();
		// Three finished tasks and an h1 finish event mean that every task has run to the end.
		await(() -> manager.getFinishedDownloadTask().size() == 3 && events.contains("h1:finish"));

		// the shown task pauses the hidden one that runs and goes before the hidden ones that wait
		assertEquals(Arrays.asList("h1:start", "h1:pause", "s1:start", "s1:finish", "h2:start", "h2:finish",
				"h1:start", "h1:finish"), ends());
		// Both hidden files must equal BODY; h1's file is made of a paused part and a resumed
		// part.
		assertArrayEquals(BODY, Files.readAllBytes(file(hidden1).toPath()));
		assertArrayEquals(BODY, Files.readAllBytes(file(hidden2).toPath()));
	}

	@Test
	public void pauseKeepsWhatCameAndContinueFetchesTheRest() throws Exception {
		DownloadTaskManager manager = DownloadTaskManager.getInstance();
		DownloadTask task = start("t", "/gated/t", 1);
		start("next", "/next", 1);
		await(() -> events.contains("t:progress " + HALF + "/" + BODY.length + " 25%"));
		manager.pauseDownload(manager.queryDownloadTask(task.getUrl()));
		gate.countDown();
		// the paused task lets the next one go
		await(() -> events.contains("next:finish"));

		DownloadTask paused = manager.queryDownloadTask(task.getUrl());
		assertEquals(DownloadState.PAUSE, paused.getDownloadState());
		// The task was paused after the first 16 KiB arrived and before the rest was let through.
		// So the kept size is at least HALF and short of the whole body, and the file on disk must
		// hold just that many bytes.
		assertTrue(paused.getFinishedSize() >= HALF && paused.getFinishedSize() < BODY.length);
		assertEquals(paused.getFinishedSize(), file(task).length());
		int kept = paused.getFinishedSize();

		manager.continueDownload(paused);
		await(() -> events.contains("t:finish"));
		// the rest came from where it paused, not from the start
		String resumed = events.get(events.lastIndexOf("t:start") + 1);
		// Parses done out of "t:progress done/total". A value above the kept size shows that the
		// download resumed instead of starting at zero; on failure the message is the event
		// itself.
		assertTrue(resumed, Integer.parseInt(resumed.replaceAll("t:progress (\\d+)/.*", "$1")) > kept);
		assertArrayEquals(BODY, Files.readAllBytes(file(task).toPath()));
	}

	@Test
	public void unfinishedTasksResumeAfterARestartFromTheDb() throws Exception {
		// Opens the database the manager uses, with the same name and version 3, to write rows as
		// an earlier run would have left them.
		DownloadDBHelper db = new DownloadDBHelper(RuntimeEnvironment.getApplication(), "ShanDian.db", 3);
		DownloadTask running = task("running", APK + "weather.apk", 1, DownloadState.DOWNLOADING);
		// running is recorded at 100 of 553 bytes, paused as paused, and hidden as finished with
		// showType 0.
		running.setFinishedSize(100);
		running.setTotalSize(553);
		DownloadTask paused = task("paused", APK + "reader.apk", 1, DownloadState.PAUSE);
		DownloadTask hidden = task("hidden", APK + "maps.apk", 0, DownloadState.FINISHED);
		for (DownloadTask t : new DownloadTask[] {running, paused, hidden}) {
			db.insert(t);
		}
		// Closed before the manager opens the same file, so the rows are on disk when it reads
		// them.
		db.close();
		dir.mkdirs();
		// 100 zero bytes stand for the part fetched before the restart; the resumed download must
		// append after them.
		Files.write(file(running).toPath(), new byte[100]);

		DownloadTaskManager manager = DownloadTaskManager.getInstance();
		// Category 2 lists running and paused in insertion order; the hidden finished task is left
		// out.
		assertEquals(Arrays.asList(running, paused), manager.getShowDownloadTaskByCategory(2));
		// startAllDownload resumes the task that was downloading, but the paused one stays paused.
		manager.startAllDownload();
		await(() -> manager.queryDownloadTask(running.getUrl()).getDownloadState() == DownloadState.FINISHED);

		// the first 100 bytes were kept and the rest asked for with a Range
		byte[] apk = Files.readAllBytes(Paths.get("stubs/app.apk"));
		byte[] expected = apk.clone();
		// The expected file is the stub apk with its first 100 bytes zeroed. Those bytes came from
		// the old partial file, and only the rest was fetched with a Range.
		Arrays.fill(expected, 0, 100, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(file(running).toPath()));
		assertEquals(DownloadState.PAUSE, manager.queryDownloadTask(paused.getUrl()).getDownloadState());
		// The paused task never wrote a file.
		assertFalse(file(paused).exists());
	}

	@Test
	public void aFailedTaskIsKeptFailedAndTheQueueGoesOn() throws Exception {
		DownloadTaskManager manager = DownloadTaskManager.getInstance();
		// An absolute URL is kept as it is by task(); missing.txt fails at the backend.
		DownloadTask missing = start("missing", APK + "missing.txt", 1);
		start("next", "/next", 1);
		await(() -> events.contains("next:finish"));
		// The failure is reported and the queue moves on to next without a pause or a retry.
		assertEquals(Arrays.asList("missing:start", "missing:fail", "next:start", "next:finish"), ends());
		assertEquals(DownloadState.FAILED, manager.queryDownloadTask(missing.getUrl()).getDownloadState());
	}

	@Test
	public void deletingTheRunningTaskStopsItAndStartsTheNext() throws Exception {
		DownloadTaskManager manager = DownloadTaskManager.getInstance();
		DownloadTask running = start("running", "/gated/running", 1);
		start("next", "/next", 1);
		await(() -> events.contains("running:progress " + HALF + "/" + BODY.length + " 25%"));
		// The task is deleted while the gate holds it at 25%. The gate opens only afterwards, so
		// the stop comes before any finish.
		manager.deleteDownloadTask(manager.queryDownloadTask(running.getUrl()));
		gate.countDown();
		await(() -> events.contains("next:finish"));
		assertTrue(events.contains("running:stop"));
		assertNull(manager.queryDownloadTask(running.getUrl()));
		// Only next is left in the manager after the delete.
		assertEquals(1, manager.getAllDownloadTask().size());
	}

	/** A new DownloadTaskManager, as after a start of the app; the old one's DB is closed. */
	public static void restartManager() throws Exception {
		// Reads the singleton by reflection. Its DB helper is closed first, so the next instance
		// opens the database by itself.
		Field me = DownloadTaskManager.class.getDeclaredField("sMe");
		me.setAccessible(true);
		if (me.get(null) != null) {
			Field db = DownloadTaskManager.class.getDeclaredField("mDownloadDBHelper");
			db.setAccessible(true);
			((DownloadDBHelper) db.get(me.get(null))).close();
		}
		me.set(null, null);
	}

	private DownloadTask task(String name, String url, int showType, DownloadState state) {
		// Paths that begin with / go to the local server's port; other URLs are used as they are.
		DownloadTask task = new DownloadTask(url.startsWith("/") ? "http://localhost:" + server.getAddress().getPort()
				+ url : url, name + ".apk", name, null, "org.example." + name, "");
		// Every task saves under the dl directory, with name.apk as its file name.
		task.setFilePath(dir.getPath());
		task.setShowType(showType);
		task.setCategory(2);
		task.setDownloadState(state);
		return task;
	}

	private DownloadTask start(String name, String url, int showType) {
		DownloadTask task = task(name, url, showType, DownloadState.INITIALIZE);
		// The listener is registered before the start, so the start event is recorded.
		DownloadTaskManager.getInstance().registerListener(task, recorder(name));
		DownloadTaskManager.getInstance().startDownload(task);
		return task;
	}

	private File file(DownloadTask task) {
		return new File(task.getFilePath(), task.getFileName());
	}

	/** The events other than progress, in order. */
	private List<String> ends() {
		List<String> list = new ArrayList<String>();
		// Copies to an array first, so the list is not iterated while download threads add to it.
		for (String e : events.toArray(new String[0])) {
			if (!e.contains(":progress")) {
				list.add(e);
			}
		}
		return list;
	}

	private DownloadListener recorder(final String name) {
		return new DownloadListener() {
			@Override
			public void onDownloadStart() {
				events.add(name + ":start");
			}

			@Override
			public void onDownloadProgress(int done, int total, int percent, int speed) {
				events.add(name + ":progress " + done + "/" + total + " " + percent + "%");
			}

			@Override
			public void onDownloadFinish(String filePath) {
				events.add(name + ":finish");
			}

			@Override
			public void onDownloadPause() {
				events.add(name + ":pause");
			}

			@Override
			public void onDownloadStop() {
				events.add(name + ":stop");
			}

			@Override
			public void onDownloadFail() {
				events.add(name + ":fail");
			}
		};
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (where the queue moves on) until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Checks before idling, so a condition that already holds returns without running the
		// looper; after 10 seconds the test fails.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			Thread.sleep(10);
		}
	}
}
