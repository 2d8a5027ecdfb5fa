/*
 * Drives the doll-making screens end to end under Robolectric. The helpers chain the title screen
 * through the theme download dialogs to the doll choice screen and then to the dress screen, and
 * each test starts from one of them. The tests check the intent extras passed between screens, the
 * voice playback state, the saved doll file's name, folder and width, and face replacement from an
 * album photo with its fallback to a crop intent. They also check the doll house's viewing,
 * sharing, theme filter and deletion, using files that saved() writes straight into the house
 * folder.
 */
package kr.co.tk.skt.playdoll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.activity.eng.ChoiceDollActivity;
import kr.co.tk.skt.playdoll.activity.eng.DressActivity;
import kr.co.tk.skt.playdoll.activity.eng.HouseActivity;
import kr.co.tk.skt.playdoll.activity.eng.PlayActivity;
import kr.co.tk.skt.playdoll.activity.eng.TitleActivity;
import kr.co.tk.skt.playdoll.dialog.DialogChangeFace;
import kr.co.tk.skt.playdoll.dialog.DialogDelete;
import kr.co.tk.skt.playdoll.dialog.DialogOtherTheme;
import kr.co.tk.skt.playdoll.dialog.DialogShare;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDown;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDownMsg;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.save.DollSave;
import kr.co.tk.skt.playdoll.view.ViewDoll;

/** 인형 만들기: 고르기, 옷 입히기, 얼굴 바꾸기, 저장; 인형집에서 보기, 거르기, 지우기. */
@RunWith(RobolectricTestRunner.class)
public class DollTest {
	/**
	 * JUnit builds a new instance of the class for each test method, so every test starts with its
	 * own Phone.
	 */
	private final Phone phone = new Phone(true);

	// 타이틀 가운데 theme1 (갱신): 서버에서 받고 나서 누르면 인형 고르기
	private Activity choice() {
		Activity t = phone.title();
		Phone.tap(t.findViewById(R.id.title_img_center));
		// Accepting the download prompt starts the theme download, and the test then waits for the
		// progress screen.
		phone.waitForActivity(DialogThemeDownMsg.class, 5000).findViewById(R.id.dialog_themedown_msg_yes).performClick();
		phone.waitForActivity(DialogThemeDown.class, 5000);
		// This is the longest wait in the file because the download must end before the title
		// screen comes back on top.
		phone.waitForActivity(TitleActivity.class, 20000);
		// The second tap on the same title view is expected to open the choice screen, which
		// happens only once the theme is on the phone.
		Phone.tap(t.findViewById(R.id.title_img_center));
		return phone.waitForActivity(ChoiceDollActivity.class, 5000);
	}

	/**
	 * Taps the centre doll on the choice screen; every dress test starts from the screen this
	 * opens.
	 */
	private Activity dress() {
		Phone.tap(choice().findViewById(R.id.choicedoll_img_char_center));
		return phone.waitForActivity(DressActivity.class, 5000);
	}

	@Test
	public void choiceTurnsSpeaksAndOpensDress() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Keeps the shadow of every MediaPlayer created from here on, so that the voice player can
		// later be found by its data source.
		ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
		Activity c = choice();
		assertEquals(1, c.getIntent().getIntExtra("theme", 0));	// 타이틀은 받은 테마로 연다
		// The expected voice as an android.resource URI built from the package name and the raw
		// id, compared with each player's data source.
		DataSource julia = DataSource.toDataSource("android.resource://" + c.getPackageName() + "/" + R.raw.princess_julia_introduction);

		Phone.swipe(c.findViewById(R.id.choicedoll_img_char_center), 120, 20);
		// findFirst().get() throws if the swipe created no player with that source, so this line
		// also checks that the swipe started the voice.
		ShadowMediaPlayer voice = players.stream().filter(s -> julia.equals(s.getDataSource())).findFirst().get();
		// The voice must first play to its end within 3 seconds, so that the speaker button's
		// restart of the same player shows as STARTED.
		assertTrue(phone.waitFor(() -> voice.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED, 3000));
		c.findViewById(R.id.choicedoll_img_speaker).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, voice.getState());

		// After the right arrow, the doll that opens in the dress screen must be theme1's
		// louis_1.png, not the doll shown after the swipe.
		c.findViewById(R.id.choicedoll_img_arrow_right).performClick();
		Phone.tap(c.findViewById(R.id.choicedoll_img_char_center));
		Intent i = phone.waitForActivity(DressActivity.class, 5000).getIntent();
		assertEquals(1, i.getIntExtra("theme", 0));
		assertEquals(BaseActivity.PATH_THEME + "theme1/doll/louis_1.png", i.getStringExtra("doll"));
	}

	@Test
	public void dressTurnsClothesSavesAndGoesOnStage() {
		Activity d = dress();
		// After this swipe the face request names hermes_2.png, so the swipe must have moved the
		// outfit on.
		Phone.swipe(d.findViewById(R.id.dress_img_main), 120, 20);
		d.findViewById(R.id.dress_img_face_crop).performClick();
		// The shadow hands back the intent of the next activity started for a result, so the face
		// dialog is checked without running it.
		Intent f = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(DialogChangeFace.class.getName(), f.getComponent().getClassName());
		assertEquals(0, f.getIntExtra("character", -1));
		assertEquals("hermes_2.png", f.getStringExtra("path"));
		assertEquals(1, f.getIntExtra("theme", 0));

		d.findViewById(R.id.dress_img_save).performClick();
		// Saving opens DollSave with the path it wrote; for theme 1 the name must be d1_theme1_
		// followed by digits, with the file directly in PATH_BASE.
		String file = phone.waitForActivity(DollSave.class, 5000).getIntent().getStringExtra("file");
		assertTrue(new File(file).getName().matches("d1_theme1_\\d+\\.png"));
		assertEquals(BaseActivity.PATH_BASE, new File(file).getParent() + "/");
		// The saved PNG must be as wide as the dress layout, so the layout is captured at its own
		// size.
		assertEquals(d.findViewById(R.id.dress_layout_main).getWidth(), BitmapFactory.decodeFile(file).getWidth());
		// After saving, control comes back to the same DressActivity instance, not a new one.
		assertSame(d, phone.waitForActivity(DressActivity.class, 5000));

		// The stage button hands PlayActivity a doll image in PATH_DOLL_TEMP, and that file must
		// already exist when the intent is read.
		d.findViewById(R.id.dress_img_stage).performClick();
		Intent p = shadowOf(d).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), p.getComponent().getClassName());
		assertEquals(1, p.getIntExtra("theme", 0));
		assertEquals(BaseActivity.PATH_DOLL_TEMP, new File(p.getStringExtra("doll")).getParent() + "/");
		assertTrue(new File(p.getStringExtra("doll")).isFile());
	}

	// 파란 바탕 사진, skin 이면 살색 타원(얼굴)을 넣는다
	private File photo(String name, boolean skin) throws Exception {
		// A 300 by 300 picture; with skin, the oval spans x 100 to 200 and y 80 to 220.
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(0xFF3050C0);
		Paint p = new Paint();
		p.setColor(0xFFE0AC88);
		if(skin) c.drawOval(100, 80, 200, 220, p);
		// Written to the app's cache folder so that it can be handed over as a file URI.
		File f = new File(phone.app.getCacheDir(), name);
		try(FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	// 얼굴 버튼 → 앨범 → 갤러리 앱처럼 file 을 골라 돌려준다; 얼굴 창을 돌려준다
	private Activity pick(Activity d, File file) {
		d.findViewById(R.id.dress_img_face_crop).performClick();
		Activity c = phone.waitForActivity(DialogChangeFace.class, 5000);
		c.findViewById(R.id.dialog_changeface_load).performClick();
		// The album button must ask for ACTION_GET_CONTENT; receiveResult then delivers the file
		// URI as if a gallery app had answered with RESULT_OK.
		IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
		shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return c;
	}

	@Test
	public void faceFromAlbumIsCutByTheMask() throws Exception {
		Activity d = dress();
		pick(d, photo("face.png", true));
		phone.waitForActivity(DressActivity.class, 5000);
		Bitmap face = Phone.shown(d, R.id.dress_img_face);
		assertEquals(100, face.getWidth());	// hermes_mask.png 크기
		// Corner (0, 0) lies outside the mask, so it must be fully transparent.
		assertEquals(0, Color.alpha(face.getPixel(0, 0)));
		// (50, 60) falls on the painted oval, so the pixel must be opaque with red above green
		// above blue, as in the oval's paint colour.
		int px = face.getPixel(50, 60);	// 살색
		assertTrue(Color.alpha(px) == 255 && Color.red(px) > Color.green(px) && Color.green(px) > Color.blue(px));

		// 얼굴이 없으면 갤러리 앱의 자르기로 넘어간다
		Activity c = pick(d, photo("sky.png", false));
		// With no face found, the failure toast appears and the crop intent is started on a
		// temporary file, which must exist while the crop app works.
		assertEquals(c.getString(R.string.dress_facecrop_fail_msg), ShadowToast.getTextOfLatestToast());
		IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", r.intent.getAction());
		File tmp = new File(r.intent.getData().getPath());
		assertTrue(tmp.isFile());
		Bitmap cut = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cut.eraseColor(0xFF008000);
		// The crop app's answer carries the cut bitmap in the data extra, and the temporary file
		// must be deleted once it has been used.
		shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", cut));
		phone.waitForActivity(DressActivity.class, 5000);
		assertFalse(tmp.exists());
		assertEquals(0xFF20A020, Phone.shown(d, R.id.dress_img_face).getPixel(50, 60));

		// 읽을 수 없는 파일
		File bad = new File(phone.app.getCacheDir(), "bad.png");
		// A zero-length file, which cannot be decoded as a picture.
		new FileOutputStream(bad).close();
		pick(d, bad);
		assertEquals(d.getString(R.string.fileload_err), ShadowToast.getTextOfLatestToast());
		phone.waitForActivity(DressActivity.class, 5000);
		// The unreadable file leaves the face from the crop in place, with the same pixel value as
		// before.
		assertEquals(0xFF20A020, Phone.shown(d, R.id.dress_img_face).getPixel(50, 60));
	}

	// 인형집에 있는 인형 (옷 입히기의 저장과 같은 이름)
	private File saved(int theme) throws Exception {
		// Same naming as the dress save, with nanoTime keeping names apart; for theme 2 that gives
		// d2_theme2_<nanos>.png under PATH_BASE.
		File f = new File(BaseActivity.PATH_BASE + "d" + theme + "_theme" + theme + "_" + System.nanoTime() + ".png");
		// PATH_BASE may not exist yet in a fresh run.
		f.getParentFile().mkdirs();
		try(FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// For theme 2 this sets 1300000000000 + 120000 ms.
		f.setLastModified(1300000000000L + theme * 60000);	// 인형마다 만든 때가 다르다 (집은 수정 시각으로 줄 세운다)
		return f;
	}

	private Activity house() {
		// The bottom-left title button opens the doll house.
		phone.title().findViewById(R.id.title_img_bottom_left).performClick();
		return phone.waitForActivity(HouseActivity.class, 5000);
	}

	// 인형집 첫 줄의 뷰, 줄이 그려지기를 기다려서
	private View row(Activity h, int id, int visibility) {
		// Rows appear only after the list has been drawn, so this polls until the first row exists
		// and the wanted child has the wanted visibility.
		assertTrue(phone.waitFor(() -> {
			View r = ((ListView)h.findViewById(R.id.more_list)).getChildAt(0);
			return r != null && r.findViewById(id).getVisibility() == visibility;
		}, 5000));
		// The view is looked up again after the wait because the polling lambda can only return a
		// boolean.
		return ((ListView)h.findViewById(R.id.more_list)).getChildAt(0).findViewById(id);
	}

	@Test
	public void viewDollSharesAndDeletes() throws Exception {
		// A single theme-2 doll, so it fills the first cell of the first row.
		File f = saved(2);
		Activity h = house();
		row(h, R.id.house_center_img1, View.VISIBLE).performClick();
		Activity v = phone.waitForActivity(ViewDoll.class, 5000);
		// The date text must equal CardImageLoader.getDate for the file's path, and the image must
		// keep the saved 80-pixel width.
		assertEquals(CardImageLoader.getDate(f.getPath()), ((TextView)v.findViewById(R.id.view_doll_text_date)).getText().toString());
		assertEquals(80, Phone.shown(v, R.id.view_doll_img).getWidth());

		// On this screen, menu item 0 opens sharing and item 1 opens deletion.
		shadowOf(v).clickMenuItem(0);
		// 광장에 올린 인형은 종류 0, 테마 2 로 나온다
		phone.waitForActivity(DialogShare.class, 5000).findViewById(R.id.dialog_share_madang_text_madang1).performClick();
		assertTrue(phone.waitFor(() -> ShadowToast.showedToast("Uploaded to the Plaza."), 5000));
		// The first entry of the plaza list for this phone's key must carry theme 2.
		assertEquals("2", MadangTest.list("state=0&sort=4&phone=" + FirstRunTest.KEY).getJSONObject(0).getString("theme"));

		shadowOf(v).clickMenuItem(1);
		// The delete dialog's confirm button has the same id as the theme download prompt's.
		phone.waitForActivity(DialogDelete.class, 5000).findViewById(R.id.dialog_themedown_msg_yes).performClick();
		assertSame(h, phone.waitForActivity(HouseActivity.class, 5000));
		assertFalse(f.exists());
		// Deleting the only doll brings back the same house, which then reports that no dolls are
		// left.
		assertEquals(h.getString(R.string.house_no_doll), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void houseFiltersByThemeAndDeletes() throws Exception {
		File f1 = saved(1), f3 = saved(3);
		// Both dolls now share one timestamp, so the sort by modification time has two equal keys.
		f3.setLastModified(f1.lastModified());	// 같은 밀리초에 저장된 두 인형도 둘 다 보인다
		Activity h = house();
		row(h, R.id.house_center_total2, View.VISIBLE);
		// The adapter item for a row is the list of its paths, compared as sets so that their
		// order does not matter.
		assertEquals(new HashSet<>(Arrays.asList(f1.getPath(), f3.getPath())), new HashSet<>((List<?>)((ListView)h.findViewById(R.id.more_list)).getAdapter().getItem(0)));

		shadowOf(h).clickMenuItem(0);
		phone.waitForActivity(DialogOtherTheme.class, 5000).findViewById(R.id.dialog_othertheme_layout6).performClick();	// 동물 = theme3
		// With theme 3 chosen only f3 is left, so the second cell of the row goes GONE.
		row(h, R.id.house_center_total2, View.GONE);

		// Menu item 1 shows a delete button on each cell; the first cell is now f3.
		shadowOf(h).clickMenuItem(1);
		row(h, R.id.house_center_delete1, View.VISIBLE).performClick();
		phone.waitForActivity(DialogDelete.class, 5000).findViewById(R.id.dialog_themedown_msg_yes).performClick();
		phone.waitForActivity(HouseActivity.class, 5000);
		assertFalse(f3.exists());
		// The theme-1 doll, hidden by the filter, must survive the deletion.
		assertTrue(f1.exists());
	}
}
