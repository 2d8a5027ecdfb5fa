/*
 * Checks the parts beneath the screens by calling them directly instead of through activities. It
 * covers BaseThread restarts, CardImageLoader's theme and house listings, play data written by
 * ImageViewBg and read back by MyXmlPullParser, theme zip unpacking and version reading,
 * fileControll on empty and missing files, bitmap recycling, cancelling a theme download, and
 * requests to a port where nothing listens. Each test lays out its own files under the two storage
 * roots, through touch or the real writers.
 */
package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.belvetro.crop.FaceCrop;
import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.data.ThemeData;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.file.BaseFileDownload;
import kr.co.tk.skt.playdoll.file.UnZipFile;
import kr.co.tk.skt.playdoll.file.fileControll;
import kr.co.tk.skt.playdoll.file.fileDownload;
import kr.co.tk.skt.playdoll.image.ImageHandler;
import kr.co.tk.skt.playdoll.image.ImageViewBg;
import kr.co.tk.skt.playdoll.image.ImageViewTouch;
import kr.co.tk.skt.playdoll.thread.BaseThread;
import kr.co.tk.skt.playdoll.util.DownHtml;
import kr.co.tk.skt.playdoll.util.MyXmlPullParser;
import kr.co.tk.skt.playdoll.util.XmlParse;

/** The rules the screens rest on: threads, storage listings, the play and theme files, a server that is down. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
	private final Phone phone = new Phone(true);
	/**
	 * T must begin with B's parent folder, because the play data test cuts that prefix off to get
	 * relative paths.
	 */
	private final String B = BaseActivity.PATH_BASE, T = BaseActivity.PATH_THEME;

	/**
	 * Creates an empty file, making its parent folders first.
	 */
	private static void touch(String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		new FileOutputStream(path).close();
	}

	/** ViewPlay's PlayThread is started again right after stop(): the old worker, still running, retires; the new one runs. */
	@Test
	public void threadStartedAgainRetiresItsOldWorker() throws Exception {
		// runs numbers each worker, firstIn and secondIn report a worker entering run, and ended
		// records each worker leaving.
		AtomicInteger runs = new AtomicInteger();
		AtomicBoolean go = new AtomicBoolean();
		CountDownLatch firstIn = new CountDownLatch(1), secondIn = new CountDownLatch(1);
		CountDownLatch[] ended = {new CountDownLatch(1), new CountDownLatch(1)};
		// Each worker waits for go and then spins while isAlive() is true; the test passes only if
		// the first worker sees false once a second start has replaced it, while the second keeps
		// seeing true until stop().
		BaseThread t = new BaseThread() {
			public void run() {
				int n = runs.incrementAndGet();
				(n == 1 ? firstIn : secondIn).countDown();
				while(!go.get()) Thread.onSpinWait();
				while(isAlive()) Thread.onSpinWait();
				ended[n - 1].countDown();
			}
		};
		t.start();
		assertTrue(firstIn.await(5, TimeUnit.SECONDS));
		// stop() and start() follow each other while the first worker is still held by go.
		t.stop();
		t.start();
		assertTrue(secondIn.await(5, TimeUnit.SECONDS));
		go.set(true);
		assertTrue(ended[0].await(5, TimeUnit.SECONDS));
		// The second worker must still be running after the first has ended; only the later stop()
		// lets it leave.
		assertEquals(1, ended[1].getCount());
		t.stop();
		assertTrue(ended[1].await(5, TimeUnit.SECONDS));
	}

	@Test
	public void listingsSkipZipsAndFindHouseFilesByPrefix() throws Exception {
		new File(T + "theme2").mkdirs();
		new File(T + "theme1").mkdirs();
		// The zip and .nomedia entries are not counted, so only the two theme folders are listed,
		// in name order although theme2 was made first.
		touch(T + "1_theme.zip");
		touch(T + ".nomedia");
		CardImageLoader l = new CardImageLoader();
		l.setPath(T);
		assertEquals(2, l.length());
		assertEquals("theme1", l.getPath(0));
		assertEquals("theme2", l.getPath(1));

		touch(B + "d1_theme1_10.png");
		touch(B + "s2_theme2_10.png");
		touch(B + "p3_theme3_10.jpg");
		new File(B + "play/p3_theme3_10").mkdirs();
		// House lists select files by prefix: d for dolls, s for stages and p for play, and a play
		// picture also needs its folder under play/.
		touch(B + "p1_theme1_20.jpg");	// 놀이 데이터 폴더가 없다
		// A folder that matches none of the prefixes must not appear in any list.
		new File(B + "agree_mark1").mkdirs();
		assertEquals(Arrays.asList(B + "d1_theme1_10.png"), l.getHouseDoll());
		assertEquals(Arrays.asList(B + "s2_theme2_10.png"), l.getHouseStage());
		assertEquals(Arrays.asList(B + "p3_theme3_10.jpg"), l.getHousePlay());
	}

	/** What ImageViewBg records and saves, MyXmlPullParser reads back, raw nick and title included. */
	@Test
	public void playDataReadsBackWhatTheRecorderWrote() {
		String dir = B + "play/p1_theme1_1/";
		ImageViewBg rec = new ImageViewBg(phone.app);
		Chronometer timer = new Chronometer(phone.app);
		timer.setText("00:05");
		rec.setTimer(timer);
		rec.setSavePath(dir);
		ImageViewTouch doll = new ImageViewTouch(phone.app);
		doll.setResource2(T + "theme1/doll/hermes_1.png");
		// Scale 2 by 3, a translation of 12.5 by 30 and a 45 degree angle must come back as sx,
		// sy, x, y and d.
		doll.getMatrixActionMove().setScale(2f, 3f);
		doll.getMatrixActionMove().postTranslate(12.5f, 30f);
		doll.setSaveDeg(45f);
		rec.setImgList(new ArrayList<ImageViewTouch>(Arrays.asList(doll)));
		// Each rec() in recording mode stores one frame with the current background and dolls, so
		// two calls give two backgrounds, two times and two item lists.
		rec.modeRec(true);
		rec.setBgPath(T + "theme1/stage/stage_1.png");
		rec.rec();
		rec.setBgPath(T + "theme1/stage/stage_2.png");
		rec.rec();
		rec.setLastTime("00:05");
		// The nick and title contain & and <, which XML must escape, and they must read back
		// unchanged.
		rec.save("a&b", "x<list y");

		MyXmlPullParser p = new MyXmlPullParser(new fileControll(dir).loadFile("data.xml"));
		// rel is T with B's parent folder cut off, and the stored paths are relative to that
		// folder.
		String rel = T.substring(new File(B).getParent().length());
		assertEquals("0", p.getTab());
		assertEquals("00:05", p.getLastTime());
		assertEquals("a&b", p.getNick());
		assertEquals("x<list y", p.getTitle());
		assertEquals(Arrays.asList(rel + "theme1/stage/stage_1.png", rel + "theme1/stage/stage_2.png"), p.getBg());
		assertEquals(2, p.getTimeList().size());
		assertEquals(Arrays.asList(rel + "theme1/doll/hermes_1.png", rel + "theme1/doll/hermes_1.png"), p.getPath());
		assertEquals(2, p.getList().size());
		// The first doll of the second frame.
		Map<String, String> item = p.getList().get(1).get(0);
		assertEquals(rel + "theme1/doll/hermes_1.png", item.get("p"));
		assertEquals(12.5f, Float.parseFloat(item.get("x")), 0);
		assertEquals(30f, Float.parseFloat(item.get("y")), 0);
		assertEquals(2f, Float.parseFloat(item.get("sx")), 0);
		assertEquals(3f, Float.parseFloat(item.get("sy")), 0);
		assertEquals(45f, Float.parseFloat(item.get("d")), 0);
	}

	/** A theme zip stays inside the theme folder; a missing data.xml gives no version. */
	@Test
	public void themeUnpacksInsideItsFolder() throws Exception {
		String zip = B + "9_theme.zip";
		new File(B).mkdirs();
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("theme9/data.xml"));
			out.write("<data><version>4</version></data>".getBytes("UTF-8"));
			// Joined to T unchecked, this entry would land in T's parent; the test requires that
			// no evil.txt appears in B.
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(1);
		}
		new UnZipFile().unpackCard(zip, T);
		assertEquals("4", new XmlParse(new fileControll(T + "theme9/").loadFile("data.xml")).getDataString("version"));
		assertFalse(new File(B + "evil.txt").exists());
		// XmlParse given null input yields null for a key rather than failing.
		assertNull(new XmlParse(null).getDataString("version"));
	}

	/** An empty file loads as "" and a missing one as null, by name and by the file given at construction. */
	@Test
	public void emptyAndMissingFilesLoad() throws Exception {
		touch(B + "empty.xml");
		// 끝나지 않는 읽기는 실패로 본다
		assertEquals("", CompletableFuture.supplyAsync(() -> new fileControll(B).loadFile("empty.xml")).get(5, TimeUnit.SECONDS));
		assertEquals("", CompletableFuture.supplyAsync(() -> new fileControll(B, "empty.xml").loadFile()).get(5, TimeUnit.SECONDS));
		assertNull(new fileControll(B, "missing.xml").loadFile());
	}

	/** A picture loaded at its own size, and a face template from the app's drawables, stay drawable afterwards. */
	@Test
	public void bitmapsAtTheirSizeStayUsable() throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		new File(B).mkdirs();
		try(FileOutputStream o = new FileOutputStream(B + "pic.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// Sample size 1 loads the picture at full size, and the bitmap returned must not be
		// recycled.
		assertFalse(ImageHandler.getInstance(phone.app).getFileBitmap(B + "pic.png", 1).isRecycled());
		new FaceCrop(phone.app).GetfacePath(B + "pic.png", R.drawable.btn_more_nor);
		// Drawables from the same resource can share one bitmap, so GetfacePath recycling its
		// template would show up here.
		assertFalse(((BitmapDrawable)phone.app.getResources().getDrawable(R.drawable.btn_more_nor)).getBitmap().isRecycled());
	}

	/** Cancelling theme downloads: the theme being unpacked is unregistered and the next one is not fetched. */
	@Test
	public void cancelledDownloadStopsAndUnregisters() {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Two download entries, themes 2 and 3, each with its number, file name, server URL and
		// expected size taken from target/server-data.
		for(int n : new int[] {2, 3}) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("themenum", "" + n);
			m.put("file", n + "_theme.zip");
			m.put("theme", Phone.server().base() + "files/" + n + "_theme.zip");
			m.put("themesize", "" + new File("target/server-data/" + n + "_theme.zip").length());
			list.add(m);
		}
		List<Integer> msgs = new ArrayList<Integer>();
		fileDownload d = new fileDownload(phone.app);
		// Every message the download posts to the main looper has its what code added to msgs.
		d.setPath(T, phone.app, list, new ProgressBar(phone.app), new Handler(Looper.getMainLooper(), m -> msgs.add(m.what)));
		d.setMsg(new TextView(phone.app));
		d.createDialog();
		// Cancelled right after the dialog is created, before the first theme can finish.
		d.cancel();
		assertTrue(phone.waitFor(() -> !d.getThread().isAlive(), 10000));
		// Gives late messages 1.5 seconds to arrive before msgs is checked.
		phone.idle(1500);
		assertFalse(msgs.contains(0) || msgs.contains(2));
		ThemeData data = ThemeData.getInstance(phone.app);
		// theme2 must leave no XML data and none of its doll, thumb or stage entries in ThemeData.
		assertNull(data.getXmlData("theme2_data"));
		for(String k : new String[] {"_doll", "_thumb", "_stage"})
			assertFalse(k, data.getThemeRes().containsKey("theme2" + k));
	}

	/** With the server down a post gives null, and a failed download leaves no cache folder behind. */
	@Test
	public void serverDownGivesNullAndNoCacheFolder() throws Exception {
		int port;
		// Binding port 0 gives a free port, which is closed again so that nothing listens there.
		try(ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String base = "http://127.0.0.1:" + port + "/";
		assertNull(new DownHtml().DownloadHtml(base + "agree", "phone=1&agree=y&firflag=0"));
		new BaseFileDownload(B + "thumb/", base + "files/1_thumb1.png", "1_thumb1").progressDownload();
		// The failed download must not leave its thumb folder behind.
		assertFalse(new File(B + "thumb/").exists());
	}
}
