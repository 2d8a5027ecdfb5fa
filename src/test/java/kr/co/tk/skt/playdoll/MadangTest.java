/*
 * Drives the app's plaza screens under Robolectric against the GameServer that Phone starts, and
 * checks the results both on screen and through the server's own upload, list and click endpoints.
 * Each test begins at the title screen reached in title(). It then either writes files into BASE
 * for the house screens or posts items straight to the server with post(). After that it taps
 * through screens with tap(), which waits for a view to appear and then lets the Phone settle. The
 * server is started once and kept for the whole JVM, so most checks pick items by a returned seq,
 * by author key or by list position.
 */
package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.dialog.DialogMadang_nocontents;
import kr.co.tk.skt.playdoll.dialog.DialogShare;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDownMsg;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.madang.MadangActivity;
import kr.co.tk.skt.playdoll.sqlite.makeTable;
import kr.co.tk.skt.playdoll.view.ViewPlay;
import kr.co.tk.skt.playdoll.view.ViewStage;

/**
 * The plaza through the app, against the game server stand-in: uploads from the house, the list, a web
 * stage and a web play, and an author's list.
 */
@RunWith(RobolectricTestRunner.class)
public class MadangTest {
	/**
	 * Author key under which items are posted as a user other than the test phone.
	 */
	static final String OTHER = "01099998888_kr";
	/**
	 * Field initializers run in order, so the Phone has reset storage before BASE reads
	 * BaseActivity.PATH_BASE on the next line.
	 */
	private final Phone phone = new Phone(true);
	private final String BASE = BaseActivity.PATH_BASE;

	// 약관을 거쳐 온 폰: 타이틀 화면까지
	@Before
	public void title() {
		phone.title();
		// The nick stored here is what an upload sends; uploadStageFromHouse expects "Dami" back
		// in the server's list entry.
		phone.app.getSharedPreferences("playdoll", 0).edit().putString("nick", "Dami").commit();
	}

	@Test
	public void uploadStageFromHouse() throws Exception {
		// A PNG stage named s1_theme1_<millis>.png in BASE gives the house stage tab an item for
		// its first slot.
		Files.write(new File(BASE + "s1_theme1_" + System.currentTimeMillis() + ".png").toPath(), image(Bitmap.CompressFormat.PNG));
		tap(R.id.title_img_bottom_left);
		tap(R.id.house_top_menu_stage);
		tap(R.id.house_center_img1);
		tap(R.id.view_stage_btn3);
		// While offline, the share dialog's upload choice must only show the network toast; the
		// same tap is retried online inside upload().
		phone.setOnline(false);
		assertToasts(R.id.dialog_share_madang_text_madang1, "Connect to a network to upload your stage.");
		phone.setOnline(true);
		upload();
		// With this query, the server's first entry must be the upload just made; nick and theme
		// are joined with one space for a single comparison.
		JSONObject it = list("state=1&sort=4&phone=" + FirstRunTest.KEY).getJSONObject(0);
		assertEquals("Dami 1", it.getString("nick") + " " + it.getString("theme"));
	}

	@Test
	public void uploadPlayFromHouse() throws Exception {
		// Both names take the current milliseconds; the play directory is named id, and its
		// thumbnail id.jpg sits beside it in BASE.
		String id = "p1_theme1_" + System.currentTimeMillis(), stage = "s1_theme1_" + System.currentTimeMillis() + ".png";
		Files.write(new File(BASE + stage).toPath(), image(Bitmap.CompressFormat.PNG));
		Files.write(new File(BASE + id + ".jpg").toPath(), image(Bitmap.CompressFormat.JPEG));
		new File(BASE + "play/" + id).mkdirs();
		// The scene background points at the stage file written above, so the upload has to pack
		// that stage into the zip with the play's own files.
		Files.write(new File(BASE + "play/" + id + "/data.xml").toPath(), play("House play", "/꼬지쪼물(playdoll)/" + stage).getBytes("UTF-8"));
		// Sixty-four zero bytes are enough for the audio, because Phone's media info gives every
		// source a 200 ms length whatever its content.
		Files.write(new File(BASE + "play/" + id + "/audio.3qp").toPath(), new byte[64]);
		tap(R.id.title_img_bottom_left);
		tap(R.id.house_top_menu_action);
		tap(R.id.house_center_img1);
		// The pause button shows only once playback has started, and only then is the share button
		// tapped.
		assertTrue(phone.waitFor(() -> phone.top().findViewById(R.id.view_play_btn_pause).isShown(), 8000));
		tap(R.id.view_play_btn3);
		phone.waitForActivity(DialogShare.class, 5000);
		upload();
		JSONObject it = list("state=2&sort=4&phone=" + FirstRunTest.KEY).getJSONObject(0);
		assertEquals("House play", it.getString("title"));
		// entries() lists the stored zip's entries in read order: the audio, then data.xml, then
		// the stage file.
		assertEquals("[audio.3qp, data.xml, " + stage + "]", entries(it.getString("filename")));
	}

	@Test
	public void browsePlaza() throws Exception {
		// The oldest seq is kept for the click counts below; twelve more posts make sure the first
		// page is full and that more items remain after it.
		String oldest = post("1", OTHER, "image", image(Bitmap.CompressFormat.PNG));
		for(int i = 0; i < 12; i++) post("1", OTHER, "image", image(Bitmap.CompressFormat.PNG));
		// The newest item is taken as entry 0 of the state=1 list, which is the item the first
		// slot should show.
		String newest = list("state=1").getJSONObject(0).getString("seq");
		get("click?flag=1&seq=" + oldest);
		get("click?flag=1&seq=" + oldest);
		// Marks the newest item in the local data table with screp 1, so the first slot shows the
		// favorite mark.
		new makeTable(phone.app).getWritableDatabase().execSQL("INSERT INTO data(seq, state, screp, recommend) VALUES(?, 1, 1, 0)", new Object[]{newest});
		tap(R.id.title_img_bottom_right);
		tap(R.id.madang_top_menu_stage);
		// A full first page fills exactly 12 slots, counted by slots() as visible cells in rows of
		// three.
		assertEquals(12, slots());
		assertTrue(phone.top().findViewById(R.id.madang_center_favorite1).isShown());
		tap(R.id.madang_moreview);
		// Tapping "more view" appends the next page, so the count must grow past 12.
		assertTrue(slots() > 12);
		((ViewGroup)phone.top().findViewById(R.id.madang_bottom_bg)).getChildAt(2).performClick();
		// After switching with the bottom bar's third child, the first slot is expected to read 2
		// and 2; the two click requests above are what give the oldest item its click count of 2.
		assertEquals("2", text(R.id.madang_center_count_favorite_text1));
		assertEquals("2", text(R.id.madang_center_count_click_text1));
	}

	@Test
	public void openStage() throws Exception {
		// 나누기 그림의 크기(747x412) 그대로인 무대
		String seq = post("1", FirstRunTest.KEY, "image", image(Bitmap.CompressFormat.PNG, 747, 412));
		tap(R.id.title_img_bottom_right);
		tap(R.id.madang_top_menu_stage);
		tap(R.id.madang_center_img1);
		// assertToasts taps once per expected toast: the first recommendation is accepted, and the
		// second is refused.
		assertToasts(R.id.view_stage_btn1, "You recommended this.", "You already recommended this.");
		// Scrap toggles add, remove, add, so the item ends up scrapped, which the favorite mark
		// checked after going back reflects.
		assertToasts(R.id.view_stage_btn2, "Added to your scrapbook.", "Removed from your scrapbook.", "Added to your scrapbook.");
		phone.back();
		// The single recommendation made above shows as a favorite count of 1 on the first slot.
		assertEquals("1", text(R.id.madang_center_count_favorite_text1));
		assertTrue(phone.top().findViewById(R.id.madang_center_favorite1).isShown());
		tap(R.id.madang_center_img1);
		assertToasts(R.id.view_stage_btn1, "You already recommended this.");
		// For this plaza stage, the share dialog is expected to hide the upload-to-plaza choice.
		tap(R.id.view_stage_btn3);
		assertTrue(!phone.top().findViewById(R.id.dialog_share_madang_text_madang1).isShown());
		tap(R.id.dialog_share_share_text_share1);
		assertTrue(phone.waitFor(() -> phone.top() instanceof ViewStage, 5000));
		Intent send = null;
		// Drains every recorded start; the share intent is the EXTRA_INTENT wrapped inside the
		// last ACTION_CHOOSER.
		for(Intent i; (i = shadowOf(phone.app).getNextStartedActivity()) != null;) if(Intent.ACTION_CHOOSER.equals(i.getAction())) send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared stream must end with the encoded file name and point at a real file on disk.
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(Uri.encode("무대.png")));
		assertTrue(new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
		// Delete plus yes returns to the plaza list and removes the item from the server; indexOf
		// of -1 means the seq appears nowhere in the list JSON.
		tap(R.id.view_stage_btn4);
		tap(R.id.dialog_themedown_msg_yes);
		assertTrue(phone.top() instanceof MadangActivity);
		assertEquals(-1, list("state=1").toString().indexOf("\"seq\":\"" + seq + "\""));
	}

	@Test
	public void openPlay() throws Exception {
		// Builds the play zip in memory, holding a data.xml whose background is a theme2 stage and
		// a dummy audio entry.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try(ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("data.xml"));
			z.write(play("Web play", "/꼬지쪼물(playdoll)/theme/theme2/stage/stage_1.png").getBytes("UTF-8"));
			z.putNextEntry(new ZipEntry("audio.3qp"));
			z.write(new byte[64]);
		}
		// A type 2 post with a thumbnail part and a zip part; post() sends both as file parts.
		post("2", OTHER, "thumb", image(Bitmap.CompressFormat.JPEG), "zip", zip.toByteArray());
		tap(R.id.title_img_bottom_right);
		tap(R.id.madang_top_menu_action);
		tap(R.id.madang_center_img1);
		// The dialog comes up after the zip has been unpacked into BASE/web, as the audio check
		// shows; answering yes must leave theme2's stage file in place once playback runs.
		phone.waitForActivity(DialogThemeDownMsg.class, 8000);
		assertTrue(new File(BASE + "web/audio.3qp").exists());
		tap(R.id.dialog_themedown_msg_yes);
		// Allows 15 s because the theme fetch and the start of playback run in real time through
		// Phone.waitFor.
		assertTrue(phone.waitFor(() -> phone.top() instanceof ViewPlay && phone.top().findViewById(R.id.view_play_btn_pause).isShown(), 15000));
		assertTrue(new File(BaseActivity.PATH_THEME + "theme2/stage/stage_1.png").exists());
	}

	@Test
	public void tapAuthor() throws Exception {
		// A new author key for each run, so this author has a single item on the server.
		String author = "010" + System.nanoTime() % 100000000 + "_kr";
		post("1", author, "image", image(Bitmap.CompressFormat.PNG));
		post("1", FirstRunTest.KEY, "image", image(Bitmap.CompressFormat.PNG));
		tap(R.id.title_img_bottom_right);
		tap(R.id.madang_top_menu_stage);
		// Posted after the author's item, the KEY item takes the first slot, so the second slot
		// holds the author's stage.
		tap(R.id.madang_center_img2);
		// Tapping the author id opens that author's own list, which shows exactly one slot.
		tap(R.id.view_stage_text_id);
		assertEquals(1, slots());
		tap(R.id.madang_top_menu_doll);
		// The author has no dolls, so the no-contents dialog appears; texts() ends each visible
		// text with a newline.
		phone.waitForActivity(DialogMadang_nocontents.class, 5000);
		assertEquals("No dolls in the Plaza yet.\n", phone.texts());
	}

	private void upload() {
		tap(R.id.dialog_share_madang_text_madang1);
		// showedToast matches any toast shown so far, not only the latest one, so a later toast
		// cannot hide this one.
		assertTrue(phone.waitFor(() -> ShadowToast.showedToast("Uploaded to the Plaza."), 5000));
	}

	private void assertToasts(int id, String... toasts) {
		// Each tap must produce its own toast as the latest, so the order of the arguments is the
		// order of the taps.
		for(String t : toasts) {
			tap(id);
			assertEquals(t, ShadowToast.getTextOfLatestToast());
		}
	}

	private String text(int id) {
		// Waits on whatever activity is on top now, because a tap can replace it.
		assertTrue(phone.waitFor(() -> phone.top().findViewById(id) != null, 5000));
		return ((TextView)phone.top().findViewById(id)).getText().toString();
	}

	// 광장 목록에 보이는 칸 수 (받기가 끝난 뒤)
	private int slots() {
		// Counts only once the progress view has hidden, that is, after the list has been
		// received.
		assertTrue(phone.waitFor(() -> !phone.top().findViewById(R.id.madang_prog).isShown(), 5000));
		ViewGroup l = phone.top().findViewById(R.id.madang_center_total_layout);
		int n = 0;
		// Every child of the total layout is taken as a row of three slot views, and only the
		// visible cells are counted.
		for(int i = 0; i < l.getChildCount(); i++)
			for(int j = 0; j < 3; j++)
				if(((ViewGroup)l.getChildAt(i)).getChildAt(j).getVisibility() == View.VISIBLE) n++;
		return n;
	}

	// 서버에 바로 올리고 seq 를 돌려준다. parts: 파일 파트 이름, 내용
	private static String post(String type, String who, Object... parts) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(Phone.server().base() + "upload").openConnection();
		c.setDoOutput(true);
		// The boundary has five dashes; each delimiter adds "--" in front of it, which is why the
		// part lines start with seven dashes, and the last line adds "--" at the end as well.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=-----madangtest");
		OutputStream o = c.getOutputStream();
		// Text fields as name, value pairs; parts alternate a name and a byte array in the same
		// way.
		Object[] fields = {"phone", who, "nick", "Mina", "type", type, "theme", "2", "title", "Web"};
		for(Object[] a : new Object[][]{fields, parts})
			for(int i = 0; i < a.length; i += 2) {
				// The reference check a == parts gives file parts the filename "f" and leaves it
				// off the text fields.
				o.write(("-------madangtest\r\nContent-Disposition: form-data; name=\"" + a[i] + "\"" + (a == parts ? "; filename=\"f\"" : "") + "\r\n\r\n").getBytes("UTF-8"));
				o.write(a == parts ? (byte[])a[i + 1] : ((String)a[i + 1]).getBytes("UTF-8"));
				o.write("\r\n".getBytes());
			}
		o.write("-------madangtest--\r\n".getBytes());
		// Reading the response sends the request; the reply's JSON carries the new item's seq.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("seq");
	}

	private static String get(String path) throws Exception {
		return new String(new URL(Phone.server().base() + path).openStream().readAllBytes(), "UTF-8");
	}

	// 화면에 id 가 나타나면 누른다
	private void tap(int id) {
		assertTrue(phone.waitFor(() -> phone.top().findViewById(id) != null, 5000));
		// settle() then runs the app for about 600 ms, so the next lookup sees the screen the tap
		// led to.
		phone.top().findViewById(id).performClick();
		phone.settle();
	}

	private static byte[] image(Bitmap.CompressFormat f) {
		// A default 160x90 picture.
		return image(f, 160, 90);
	}

	private static byte[] image(Bitmap.CompressFormat f, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid colour, so every image of a given size and format has the same bytes.
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// PNG ignores the quality of 90; JPEG uses it.
		b.compress(f, 90, o);
		return o.toByteArray();
	}

	// ImageViewBg 가 쓰는 모양의 data.xml: 한 장면, 배경 bg, 인형 하나
	private static String play(String title, String bg) {
		// A single scene at 3000 ms with lastTime 00:03, holding one theme2 doll at (10, 10) with
		// scale 1 and no rotation.
		return "<?xml version='1.0' encoding='utf-8'?><data><tab>0</tab><lastTime>00:03</lastTime><nick>Mina</nick><title>" + title
				+ "</title><list num='0'><t>3000</t><bg>" + bg + "</bg><item><p>/꼬지쪼물(playdoll)/theme/theme2/doll/book_1.png</p>"
				+ "<x>10.0</x><y>10.0</y><sx>1.0</sx><sy>1.0</sy><d>0.0</d></item></list></data>";
	}

	static JSONArray list(String query) throws Exception {
		// The server answers with an object whose "list" array holds the items.
		return new JSONObject(get("list?" + query)).getJSONArray("list");
	}

	private static String entries(String url) throws Exception {
		StringBuilder s = new StringBuilder();
		// Reads the zip from the URL in the list entry and joins the entry names with ", " inside
		// brackets, in the form a List prints.
		try(ZipInputStream z = new ZipInputStream(new URL(url).openStream())) {
			for(ZipEntry e; (e = z.getNextEntry()) != null;) s.append(s.length() == 0 ? "" : ", ").append(e.getName());
		}
		return "[" + s + "]";
	}
}
