package kr.co.tk.skt.playdoll;

import static kr.co.tk.skt.playdoll.activity.eng.BaseActivity.PATH_BASE;
import static kr.co.tk.skt.playdoll.activity.eng.BaseActivity.PATH_THEME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.about.AboutActivity;
import kr.co.tk.skt.playdoll.activity.eng.TitleActivity;
import kr.co.tk.skt.playdoll.data.ThemeData;
import kr.co.tk.skt.playdoll.dialog.DialogEvent;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDown;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDownMsg;
import kr.co.tk.skt.playdoll.eng.R;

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
		TitleActivity t = phone.title();
		for(int n = 1; n <= 5; n++) {
			assertTrue(new File(PATH_BASE + "thumb/" + n + "_thumb1").exists());
			assertTrue(new File(PATH_BASE + "thumb/" + n + "_thumb2").exists());
		}
		for(int id : new int[]{R.id.title_img_left1, R.id.title_img_left2, R.id.title_img_right1, R.id.title_img_right2})
			assertNotNull(Phone.shown(t, id));
		assertTrue(Phone.shown(t, R.id.title_img_center).sameAs(BitmapFactory.decodeFile(PATH_BASE + "thumb/1_thumb1")));
		assertShown(t, true, R.id.title_img_center_up, R.id.title_img_left1_new, R.id.title_img_left2_new, R.id.title_img_right1_new);
		assertShown(t, false, R.id.title_img_center_new, R.id.title_img_right2_new, R.id.title_img_center_csoon);

		Phone.swipe(t.findViewById(R.id.title_img_center), 200, 40); // 왼쪽으로 밀면 3 이 가운데
		assertTrue(voices.contains(voice(R.raw.animal_theme_introduction)));
		assertShown(t, true, R.id.title_img_center_new);
		Phone.tap(t.findViewById(R.id.title_img_right1)); // 오른쪽 카드(5)를 누르면 가운데로
		assertTrue(voices.contains(voice(R.raw.travel_theme_introduction)));
		assertShown(t, true, R.id.title_img_center_csoon);
		Phone.tap(t.findViewById(R.id.title_img_center));
		assertEquals("서비스 준비중...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerAppVersionAsksForUpdate() throws Exception {
		Files.writeString(APP.toPath(), "version=1\ncoercion=0\nurls=" + Phone.server().base() + "market\n");	// 링크 하나
		TitleActivity t = phone.title();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.getString(R.string.title_versioncheck_choice_msg), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse("http://m.tstore.co.kr/userpoc/mp.jsp?pid=TSTORE_PRODUCT_ID"), shadowOf(t).getNextStartedActivity().getData());
		assertFalse(t.isFinishing());

		Files.writeString(APP.toPath(), "version=1\ncoercion=1\n");
		t = phone.title();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.getString(R.string.title_versioncheck_coer_msg), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(t.isFinishing());
	}

	@Test
	public void downloadsTheme() {
		TitleActivity t = phone.title();
		// 갱신 테마 1: 받는 중에 뒤로 가면 취소되고, 바꾸던 테마는 지워져 새 테마가 된다
		confirmDownload(t);
		phone.back();
		assertTrue(phone.waitFor(() -> phone.top() == t && t.findViewById(R.id.title_img_center_new).getVisibility() == View.VISIBLE, 5000));
		assertFalse(new File(PATH_THEME + "theme1").exists());
		assertFalse(new File(PATH_THEME + "1_theme.zip").exists());
		assertEquals(0, t.getSharedPreferences("playdoll", 0).getInt("theme1", -1));
		ThemeData data = ThemeData.getInstance(phone.app);
		assertNull(data.getXmlData("theme1_data"));
		for(String k : new String[] {"_doll", "_thumb", "_stage"})
			assertFalse(k, data.getThemeRes().containsKey("theme1" + k));

		Activity down = confirmDownload(t);
		assertEquals(t.getString(R.string.dialog_othertheme_text3), text(down, R.id.dialog_themedown_text_msg_theme));
		long size = new File("target/server-data/1_theme.zip").length();
		assertEquals("MB / " + Math.round(size * 10 / 1048576f) / 10f + "MB", text(down, R.id.dialog_themedown_text_down_max));
		assertEquals(t, phone.waitForActivity(TitleActivity.class, 10000));
		ProgressBar bar = down.findViewById(R.id.dialog_themedown_prog);
		assertEquals(size, bar.getProgress());
		assertTrue(new File(PATH_THEME + "theme1/data.xml").exists());
		assertEquals(2, t.getSharedPreferences("playdoll", 0).getInt("theme1", 0));
		assertShown(t, false, R.id.title_img_center_up, R.id.title_img_center_new);

		// 받지 못한 테마(서버에 파일이 없다): 창이 닫히고 테마는 새 테마로 남는다
		File zip = new File("target/server-data/3_theme.zip"), off = new File(zip.getPath() + ".off");
		assertTrue(zip.renameTo(off));
		try {
			Phone.swipe(t.findViewById(R.id.title_img_center), 200, 40);
			confirmDownload(t);
			assertEquals(t, phone.waitForActivity(TitleActivity.class, 10000));
		} finally {
			off.renameTo(zip);
		}
		assertShown(t, true, R.id.title_img_center_new);
		assertFalse(new File(PATH_THEME + "3_theme.zip").exists());
		assertEquals(0, t.getSharedPreferences("playdoll", 0).getInt("theme3", -1));
	}

	@Test
	public void offlineMessages() {
		TitleActivity t = phone.title();
		String needNet = t.getString(R.string.network_msg_disconnect2);
		phone.setOnline(false);
		t.findViewById(R.id.title_img_bottom_right).performClick();
		assertEquals(needNet, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Phone.tap(t.findViewById(R.id.title_img_center)); // 갱신 테마 1
		assertEquals(needNet, ShadowToast.getTextOfLatestToast());

		// 받아 둔 썸네일이 없으면 캐러셀을 만들 수 없다
		CardImageLoader.deleteAll(new File(PATH_BASE + "thumb/"));
		t = phone.title();
		assertTrue(ShadowToast.showedToast(t.getString(R.string.network_msg_disconnect3)));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.getString(R.string.network_msg_disconnect5), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(t.isFinishing());

		// 연결은 되어 있지만 서버가 답하지 않아도 같은 안내
		phone.setOnline(true);
		System.setProperty("playdoll.server", Phone.server().base() + "none/");
		ShadowAlertDialog.reset();
		t = phone.title();
		assertEquals(t.getString(R.string.network_msg_disconnect5), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void eventButtonOpensItsLinks() throws Exception {
		String base = Phone.server().base();
		Files.writeString(APP.toPath(), "painting=" + base + "event1," + base + "event2\n");
		TitleActivity t = phone.title();
		assertShown(t, true, R.id.title_img_event);
		t.findViewById(R.id.title_img_event).performClick();
		Activity d = phone.waitForActivity(DialogEvent.class, 3000);
		d.findViewById(R.id.dialog_event_img2).performClick();
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse(base + "event2"), i.getData());
	}

	@Test
	public void optionsMenuOpensAboutAndSms() {
		TitleActivity t = phone.title();
		shadowOf(t).clickMenuItem(4);
		Intent sms = shadowOf(t).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(t.getString(R.string.friend_recommand), sms.getStringExtra("sms_body"));
		// 안내: 소개 글과 타이틀이 저장한 목록 날짜 (서버 dt 2026-12-01)
		shadowOf(t).clickMenuItem(3);
		phone.waitForActivity(AboutActivity.class, 3000);
		assertTrue(phone.texts().contains(t.getString(R.string.about_top, "2026.12.01")));
	}

	// 가운데 테마를 누르고 다운로드를 확인하면 다운로드 창
	private Activity confirmDownload(TitleActivity t) {
		Phone.tap(t.findViewById(R.id.title_img_center));
		Activity msg = phone.waitForActivity(DialogThemeDownMsg.class, 3000);
		assertEquals(t.getString(R.string.dialog_themedown_noti1), text(msg, R.id.dialog_themedown_msg_text));
		msg.findViewById(R.id.dialog_themedown_msg_yes).performClick();
		return phone.waitForActivity(DialogThemeDown.class, 3000);
	}

	private static void assertShown(Activity a, boolean shown, int... ids) {
		for(int id : ids)
			assertEquals(a.getResources().getResourceEntryName(id), shown, a.findViewById(id).getVisibility() == View.VISIBLE);
	}

	private static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private DataSource voice(int raw) {
		return DataSource.toDataSource("android.resource://" + phone.app.getPackageName() + "/" + raw);
	}
}
