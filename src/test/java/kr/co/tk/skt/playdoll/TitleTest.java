package kr.co.tk.skt.playdoll;

import static kr.co.tk.skt.playdoll.activity.eng.BaseActivity.PATH_BASE;
import static kr.co.tk.skt.playdoll.activity.eng.BaseActivity.PATH_THEME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.about.AboutActivity;
import kr.co.tk.skt.playdoll.activity.eng.ChoiceDollActivity;
import kr.co.tk.skt.playdoll.activity.eng.TitleActivity;
import kr.co.tk.skt.playdoll.dialog.DialogEvent;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDown;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDownMsg;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.help.HelpActivity;
import kr.co.tk.skt.playdoll.help.HelpService;
import kr.co.tk.skt.playdoll.help.HelpSetting;

/**
 * The title screen's jobs through the game server stand-in. Its catalogue offers theme 1 at version 2
 * over the installed default theme 1 (update), themes 2..4 as new and 5 as coming soon; the carousel
 * starts as {4, 2, 1, 3, 5} (left1, left2, centre, right1, right2).
 */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {
	private static final File APP = new File("target/server-data/app.properties");
	private Phone phone;
	private final List<DataSource> voices = new ArrayList<>();

	@Before
	public void setUp() {
		phone = new Phone(true);
		ShadowMediaPlayer.setMediaInfoProvider(s -> {
			voices.add(s);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
	}

	@After
	public void tearDown() {
		APP.delete();
	}

	@Test
	public void startShowsCatalogueCarousel() {
		TitleActivity t = launch();
		for(int n = 1; n <= 5; n++) {
			assertTrue(new File(PATH_BASE + "thumb/" + n + "_thumb1").exists());
			assertTrue(new File(PATH_BASE + "thumb/" + n + "_thumb2").exists());
		}
		for(int id : new int[]{R.id.title_img_left1, R.id.title_img_left2, R.id.title_img_right1, R.id.title_img_right2})
			assertNotNull(card(t, id));
		assertTrue(card(t, R.id.title_img_center).sameAs(BitmapFactory.decodeFile(PATH_BASE + "thumb/1_thumb1")));
		assertShown(t, true, R.id.title_img_center_up, R.id.title_img_left1_new, R.id.title_img_left2_new, R.id.title_img_right1_new);
		assertShown(t, false, R.id.title_img_center_new, R.id.title_img_right2_new, R.id.title_img_center_csoon);

		swipe(t.findViewById(R.id.title_img_center), 200, 40); // 왼쪽으로 밀면 3 이 가운데
		assertTrue(voices.contains(voice(R.raw.animal_theme_introduction)));
		assertShown(t, true, R.id.title_img_center_new);
		swipe(t.findViewById(R.id.title_img_right1), 20, 20); // 오른쪽 카드(5)를 누르면 가운데로
		assertTrue(voices.contains(voice(R.raw.travel_theme_introduction)));
		assertShown(t, true, R.id.title_img_center_csoon);
		swipe(t.findViewById(R.id.title_img_center), 20, 20);
		assertEquals("서비스 준비중...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerAppVersionAsksForUpdate() throws Exception {
		Files.writeString(APP.toPath(), "version=1\ncoercion=0\n");
		TitleActivity t = launch();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.getString(R.string.title_versioncheck_choice_msg), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse("http://m.tstore.co.kr/userpoc/mp.jsp?pid=TSTORE_PRODUCT_ID"), shadowOf(t).getNextStartedActivity().getData());
		assertFalse(t.isFinishing());

		Files.writeString(APP.toPath(), "version=1\ncoercion=1\n");
		t = launch();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.getString(R.string.title_versioncheck_coer_msg), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(t.isFinishing());
	}

	@Test
	public void downloadsTheme() {
		TitleActivity t = launch();
		// 갱신 테마 1: 받는 중에 뒤로 가면 취소되고, 바꾸던 테마는 지워져 새 테마가 된다
		Activity down = confirmDownload(t);
		down.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		phone.idle(1500); // 취소되지 않았다면 그새 받아 풀었을 시간
		assertEquals(t, phone.top());
		assertFalse(new File(PATH_THEME + "theme1").exists());
		assertFalse(new File(PATH_THEME + "1_theme.zip").exists());
		assertEquals(0, t.getSharedPreferences("playdoll", 0).getInt("theme1", -1));
		assertShown(t, true, R.id.title_img_center_new);

		down = confirmDownload(t);
		assertEquals(t.getString(R.string.dialog_othertheme_text3), text(down, R.id.dialog_themedown_text_msg_theme));
		long size = new File("target/server-data/1_theme.zip").length();
		assertEquals("MB / " + Math.round(size * 10 / 1048576f) / 10f + "MB", text(down, R.id.dialog_themedown_text_down_max));
		assertEquals(t, phone.waitForActivity(TitleActivity.class, 10000));
		ProgressBar bar = down.findViewById(R.id.dialog_themedown_prog);
		assertEquals(size, bar.getProgress());
		assertTrue(new File(PATH_THEME + "theme1/data.xml").exists());
		assertEquals(2, t.getSharedPreferences("playdoll", 0).getInt("theme1", 0));
		assertShown(t, false, R.id.title_img_center_up, R.id.title_img_center_new);

		swipe(t.findViewById(R.id.title_img_center), 20, 20);
		Intent i = shadowOf(t).getNextStartedActivity();
		assertEquals(ChoiceDollActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("theme", 0));
	}

	@Test
	public void offlineMessages() {
		TitleActivity t = launch();
		String needNet = t.getString(R.string.network_msg_disconnect2);
		phone.setOnline(false);
		t.findViewById(R.id.title_img_bottom_right).performClick();
		assertEquals(needNet, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		swipe(t.findViewById(R.id.title_img_center), 20, 20); // 갱신 테마 1
		assertEquals(needNet, ShadowToast.getTextOfLatestToast());

		// 받아 둔 썸네일이 없으면 캐러셀을 만들 수 없다
		CardImageLoader.deleteAll(new File(PATH_BASE + "thumb/"));
		t = launch();
		assertTrue(ShadowToast.showedToast(t.getString(R.string.network_msg_disconnect3)));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.getString(R.string.network_msg_disconnect5), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(t.isFinishing());
	}

	@Test
	public void eventButtonOpensItsLinks() throws Exception {
		String base = Phone.server().base();
		Files.writeString(APP.toPath(), "painting=" + base + "event1," + base + "event2\n");
		TitleActivity t = launch();
		assertShown(t, true, R.id.title_img_event);
		int[] imgs = {R.id.dialog_event_img1, R.id.dialog_event_img2};
		for(int k = 0; k < 2; k++) {
			t.findViewById(R.id.title_img_event).performClick();
			Activity d = phone.waitForActivity(DialogEvent.class, 3000);
			d.findViewById(imgs[k]).performClick();
			Intent i = shadowOf(d).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(Uri.parse(base + "event" + (k + 1)), i.getData());
			assertEquals(t, phone.waitForActivity(TitleActivity.class, 3000));
		}
	}

	@Test
	public void optionsMenuOpensItsScreens() {
		TitleActivity t = launch();
		Menu menu = new RoboMenu(t);
		t.onCreateOptionsMenu(menu);
		Class<?>[] screens = {HelpActivity.class, HelpSetting.class, AboutActivity.class};
		for(int k = 0; k < screens.length; k++) {
			t.onOptionsItemSelected(menu.getItem(k));
			assertEquals(screens[k].getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		}
		t.onOptionsItemSelected(menu.getItem(3));
		Intent sms = shadowOf(t).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(t.getString(R.string.friend_recommand), sms.getStringExtra("sms_body"));

		// 안내: 소개 글과 타이틀이 저장한 목록 날짜 (서버 dt 2026-12-01)
		t.onOptionsItemSelected(menu.getItem(2));
		phone.waitForActivity(AboutActivity.class, 3000);
		assertTrue(phone.texts().contains(t.getString(R.string.about_top, "2026.12.01")));
	}

	@Test
	public void nickChangeAsksServer() throws Exception {
		post("phone=01099990000_kr&nick=Held3");
		TitleActivity t = launch();
		Menu menu = new RoboMenu(t);
		t.onCreateOptionsMenu(menu);
		t.onOptionsItemSelected(menu.getItem(1));
		Activity s = phone.waitForActivity(HelpSetting.class, 3000);
		EditText edit = s.findViewById(R.id.setting_center_edit);
		View btn = s.findViewById(R.id.setting_center_btn);

		edit.setText("Held3");
		btn.performClick();
		assertEquals(s.getString(R.string.setting_nick_change_check), ShadowToast.getTextOfLatestToast());
		edit.setText("Free3");
		btn.performClick();
		assertEquals(s.getString(R.string.setting_nick_change_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), s.getSharedPreferences("playdoll", 0).getString("nickdate", ""));
		assertTrue(post("phone=01099990000_kr&nick=Free3").contains("\"1\""));
		edit.setText("Again3");
		btn.performClick();
		assertEquals(s.getString(R.string.setting_nick_change_no), ShadowToast.getTextOfLatestToast());
	}

	// 런처 아이콘을 누르고, 첫 실행이면 약관에 동의해, 타이틀의 로딩이 끝날 때까지
	private TitleActivity launch() {
		phone.launch();
		if(phone.top() instanceof HelpService) {
			phone.waitFor(() -> phone.top().findViewById(R.id.help_service_bg).getVisibility() == View.GONE, 10000);
			phone.top().findViewById(R.id.help_service_center_check1).performClick();
			phone.top().findViewById(R.id.help_service_center_agree_btn).performClick();
		}
		TitleActivity t = (TitleActivity)phone.waitForActivity(TitleActivity.class, 10000);
		assertTrue(phone.waitFor(() -> t.findViewById(R.id.title_load_bg).getVisibility() == View.GONE, 10000));
		return t;
	}

	// 가운데 테마를 누르고 다운로드를 확인하면 다운로드 창
	private Activity confirmDownload(TitleActivity t) {
		swipe(t.findViewById(R.id.title_img_center), 20, 20);
		Activity msg = phone.waitForActivity(DialogThemeDownMsg.class, 3000);
		assertEquals(t.getString(R.string.dialog_themedown_noti1), text(msg, R.id.dialog_themedown_msg_text));
		msg.findViewById(R.id.dialog_themedown_msg_yes).performClick();
		return phone.waitForActivity(DialogThemeDown.class, 3000);
	}

	// 같은 x 면 탭, 다르면 그 방향으로 밀기
	private static void swipe(View v, float fromX, float toX) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 20, 0));
	}

	private static void assertShown(Activity a, boolean shown, int... ids) {
		for(int id : ids)
			assertEquals(a.getResources().getResourceEntryName(id), shown, a.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private static Bitmap card(Activity a, int id) {
		return ((BitmapDrawable)((ImageView)a.findViewById(id)).getDrawable()).getBitmap();
	}

	private static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private DataSource voice(int raw) {
		return DataSource.toDataSource("android.resource://" + phone.app.getPackageName() + "/" + raw);
	}

	// 다른 전화기의 닉네임 요청
	private static String post(String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL(Phone.server().base() + "nick").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
