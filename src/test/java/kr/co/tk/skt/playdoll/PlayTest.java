/*
 * Exercises stage decoration, puppet-show recording, house playback and stage viewing, and sharing
 * a play as video, on a landscape 800x480 mdpi screen so that fixed touch coordinates and pixel
 * probes land in known places. Tests reach PlayActivity by starting it with the extras the
 * dressing screen sends (play), or reach the house tabs through house and openFromHouse, after
 * writing files straight into BASE with png and housePlay. click waits 900 ms before each tap and
 * settles afterwards. Results are read from the drawn screen through Phone.pixel, from files under
 * BASE, from the app's data table and from started intents.
 */
package kr.co.tk.skt.playdoll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import kr.co.belvetro.coverflow.CoverFlowActivity;
import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.activity.eng.HouseActivity;
import kr.co.tk.skt.playdoll.activity.eng.PlayActivity;
import kr.co.tk.skt.playdoll.data.ThemeData;
import kr.co.tk.skt.playdoll.dialog.DialogDelete;
import kr.co.tk.skt.playdoll.dialog.DialogRec;
import kr.co.tk.skt.playdoll.dialog.DialogShare;
import kr.co.tk.skt.playdoll.dialog.DialogSound;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.image.ImageViewTouch;
import kr.co.tk.skt.playdoll.play.PlayInfoActivity;
import kr.co.tk.skt.playdoll.save.StageSave;
import kr.co.tk.skt.playdoll.sqlite.makeTable;
import kr.co.tk.skt.playdoll.view.ViewPlay;
import kr.co.tk.skt.playdoll.view.ViewStage;

/** 무대 꾸미기, 인형극 녹화, 집에서 놀이·무대 보기, 놀이를 동영상으로 나누기. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayTest {
	/**
	 * Built first among the fields, so that BASE and DOLL are read only after Phone has reset
	 * storage.
	 */
	private final Phone phone = new Phone(true);
	/**
	 * DOLL is the 100x200 red doll image that title() writes and play() hands to PlayActivity.
	 */
	private final String BASE = BaseActivity.PATH_BASE, DOLL = BaseActivity.PATH_DOLL_TEMP + "doll.png";

	// 첫 실행의 약관 동의로 theme1 이 깔리고 타이틀이 뜬 뒤
	private Activity title() {
		Activity t = phone.title();
		// Waits until theme1's stage resource is registered, which follows the first-run
		// agreement; PlayActivity with theme 1 needs it.
		assertTrue(phone.waitFor(() -> ThemeData.getInstance(phone.app).getThemeRes().get("theme1_stage") != null, 20000));
		png(DOLL, 100, 200, Color.RED);
		return t;
	}

	// 미디어 볼륨을 맞춰 두고, 옷 입히기 화면이 보내는 인텐트로 놀이 화면을 연다
	private PlayActivity play(int volume) {
		Activity t = title();
		((AudioManager)phone.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// The same extras the dressing screen sends: theme 1 and the doll's path.
		t.startActivity(new Intent(t, PlayActivity.class).putExtra("theme", 1).putExtra("doll", DOLL));
		return phone.waitForActivity(PlayActivity.class, 5000);
	}

	private static void png(String path, int w, int h, int color) {
		// A solid-colour PNG of w by h, written after creating any missing parent directories.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		new File(path).getParentFile().mkdirs();
		try(FileOutputStream o = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		} catch(Exception e) {
			throw new AssertionError(e);
		}
	}

	private Activity click(int id) {
		phone.idle(900);	// 화면들은 800ms 안의 두 번째 누름을 버린다
		phone.top().findViewById(id).performClick();
		return phone.settle();
	}

	// 손가락 좌표 x0,y0[,x1,y1] 로 만든 터치
	private static MotionEvent touch(int action, float... xy) {
		// n is the number of fingers, one per x, y pair; pointer ids follow the order of the
		// pairs, so (200,200,200,300) gives pointer 0 at (200,200) and pointer 1 at (200,300).
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for(int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// The event has pressure and size 1, no meta state, buttons or flags, and a device id of
		// 0.
		return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	// 고르기 화면이 다 뜨면 pos 번째를 누른다
	private void pick(int pos) {
		// Waits for the picker's Gallery to have its adapter before clicking position pos, then
		// waits for PlayActivity to return to the top.
		CoverFlowActivity c = phone.waitForActivity(CoverFlowActivity.class, 3000);
		Gallery g = (Gallery)c.findViewById(R.id.coverflow);
		assertTrue(phone.waitFor(() -> g.getAdapter() != null, 5000));
		g.performItemClick(null, pos, 0);
		phone.waitForActivity(PlayActivity.class, 3000);
	}

	@Test
	public void stageGetsBackgroundAndDollsAndIsSaved() {
		png(BASE + "s1_theme1_1.png", 67, 36, Color.BLUE);
		png(BASE + "d1_theme1_1.png", 50, 100, Color.GREEN);
		png(BASE + "d1_theme1_2.png", 50, 100, Color.YELLOW);
		// The second doll gets the same timestamp as the first, so the picker must still list
		// both.
		new File(BASE + "d1_theme1_2.png").setLastModified(new File(BASE + "d1_theme1_1.png").lastModified());
		PlayActivity p = play(0);
		// The test sets media volume to 0, and then a sound dialog comes up first; answering no
		// leaves PlayActivity on top.
		phone.waitForActivity(DialogSound.class, 2000);
		click(R.id.dialog_sound_no);
		assertSame(p, phone.top());

		// 무대: 테마 무대 3개 뒤의 집 무대
		click(R.id.play_img_side_bg);
		pick(3);
		View bg = p.findViewById(R.id.play_img_screen);
		// (600, 300) lies inside the background view, which now shows the blue house stage.
		assertEquals(Color.BLUE, phone.pixel(bg, 600, 300));
		// 빈 칸은 집 인형을 가져온다 (같은 밀리초에 저장된 두 인형이 다 보인다)
		click(R.id.play_img_bottom2);
		Gallery g = phone.waitForActivity(CoverFlowActivity.class, 3000).findViewById(R.id.coverflow);
		assertTrue(phone.waitFor(() -> g.getAdapter() != null, 5000));
		assertNotEquals(g.getAdapter().getItem(0), g.getAdapter().getItem(1));
		pick(0);
		// Picking filled bottom slot 2 with the house doll's image.
		assertNotNull(((ImageView)p.findViewById(R.id.play_img_bottom2)).getDrawable());

		// 인형을 무대에 올려 한 손가락으로 옮기고 두 손가락으로 두 배로 키우며 90도 돌린다
		click(R.id.play_img_bottom1);
		RelativeLayout stage = (RelativeLayout)p.findViewById(R.id.play_layout_screen);
		// The doll put on stage by tapping bottom slot 1 is expected as the stage layout's second
		// child.
		ImageViewTouch doll = (ImageViewTouch)stage.getChildAt(1);
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 335, 100));
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 235, 150));
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 235, 150));
		float[] m = new float[9];
		doll.getMatrixActionMove().getValues(m);
		// The drag moves by -100 in x and +50 in y, so from a start of (235, 0) the translation
		// becomes 235-100 = 135 and 0+50 = 50.
		assertEquals(135, m[Matrix.MTRANS_X], 0.1);
		assertEquals(50, m[Matrix.MTRANS_Y], 0.1);
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
		// The second finger comes down at (250, 200), with pointer index 1 packed into the action
		// by ACTION_POINTER_INDEX_SHIFT.
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 200, 250, 200));
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 200, 200, 300));
		doll.getMatrixActionMove().getValues(m);
		// The second finger moves from (250,200) to (200,300): its distance from the first finger
		// grows from 50 to 100, giving scale 2, and its direction turns from +x to +y, giving 90
		// degrees.
		assertEquals(2, m[Matrix.MSCALE_X], 0.01);
		assertEquals(90, doll.getSaveDeg(), 0.01);
		// The enlarged red doll now covers the point (600, 150) of the stage.
		assertEquals(Color.RED, phone.pixel(stage, 600, 150));

		// 저장: 무대 그림이 집에 들어가고 저장 화면이 뜬다
		click(R.id.play_img_side_save);
		phone.waitForActivity(StageSave.class, 2000);
		// Exactly one new stage has a timestamp name of at least six digits; the pre-written
		// s1_theme1_1.png has a single digit and does not match.
		assertEquals(1, new File(BASE).list((d, n) -> n.matches("s1_theme1_\\d{6,}\\.png")).length);
	}

	private String[] plays() {
		// list() gives null while the play directory does not exist, which counts here as no
		// plays.
		String[] l = new File(BASE + "play/").list();
		return l == null ? new String[0] : l;
	}

	private String text(int id) {
		return ((TextView)phone.top().findViewById(id)).getText().toString();
	}

	@Test
	public void recordingIsDroppedOrSavedWithItsTitleAndSharedAsVideo() throws Exception {
		// The volume is nonzero, and unlike in the first test no sound dialog is waited for.
		play(5);
		click(R.id.play_img_bottom1);
		// 처음 녹화: 안내 화면이 먼저 뜬다. 버리면 녹화가 지워진다.
		click(R.id.play_img_side_rec);
		// The first recording opens the info screen first; its top button goes on to record.
		assertTrue(phone.top() instanceof PlayInfoActivity);
		click(R.id.playinfo_btn_top);
		click(R.id.play_img_side_stop);
		phone.waitForActivity(DialogRec.class, 3000);
		// The single play directory is the recording just stopped, and its thumbnail sits in BASE.
		String id = plays()[0];
		assertTrue(new File(BASE + id + ".jpg").exists());
		click(R.id.dialog_rec_del);
		// Deleting from the record dialog removes both the play directory and its thumbnail.
		assertEquals(0, plays().length);
		assertFalse(new File(BASE + id + ".jpg").exists());

		// 두 번째는 바로 녹화된다: 시계가 가는 동안 인형을 옮기고 멈춘다
		click(R.id.play_img_side_rec);
		// The timer leaving 00:00 shows that recording is running before the doll is dragged.
		assertTrue(phone.waitFor(() -> !text(R.id.play_timer).equals("00:00"), 3000));
		RelativeLayout stage = (RelativeLayout)phone.top().findViewById(R.id.play_layout_screen);
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 335, 100));
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 435, 100));
		stage.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 435, 100));
		click(R.id.play_img_side_stop);
		DialogRec d = phone.waitForActivity(DialogRec.class, 3000);
		id = plays()[0];
		String xml = new String(Files.readAllBytes(new File(BASE + "play/" + id + "/data.xml").toPath()), "UTF-8");
		// The regex requires the first scene's time, theme1's stage_1 background, and an item at x
		// 335.0 somewhere before the end.
		assertTrue(xml, xml.matches(".*<lastTime>00:\\d\\d</lastTime><list num='0'><t>\\d+</t><bg>/.*/theme1/stage/stage_1.png</bg>.*<x>335.0</x>.*</data>"));
		((EditText)d.findViewById(R.id.dialog_rec_subject)).setText("Our show");
		click(R.id.dialog_rec_save);
		// Waits for the save toast before sharing, so the title is already stored.
		assertTrue(phone.waitFor(() -> ShadowToast.showedToast(d.getString(R.string.play_play_save)), 5000));

		// 나누기 → DialogShare 의 "동영상으로" → ViewPlay 가 녹화하며 재생 → 고르기 창에 play.mp4
		click(R.id.dialog_rec_share);
		phone.waitForActivity(DialogShare.class, 5000);
		click(R.id.dialog_share_share_text_share1);
		// ViewPlay must receive theme 1 as its extra.
		assertEquals(1, phone.waitForActivity(ViewPlay.class, 3000).getIntent().getIntExtra("theme", 0));
		// Up to 30 s for ViewPlay to record the video and return to the same DialogRec instance.
		assertSame(d, phone.waitForActivity(DialogRec.class, 30000));
		// The next recorded start is expected to be the chooser, whose EXTRA_INTENT is the send
		// intent.
		Intent send = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", send.getType());
		File mp4 = new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The video is play.mp4 under PATH_SHARE and must not be empty.
		assertEquals(new File(BaseActivity.PATH_SHARE + "play.mp4"), mp4);
		assertTrue(mp4.length() > 0);

		// 돌아가면 제목이 data.xml 과 DB 에 남는다
		phone.back();
		phone.waitForActivity(PlayActivity.class, 3000);
		xml = new String(Files.readAllBytes(new File(BASE + "play/" + id + "/data.xml").toPath()), "UTF-8");
		// The title is written right after the nick from the app's preferences and before the
		// first scene.
		assertTrue(xml, xml.contains("<nick>" + d.getSharedPreferences("playdoll", 0).getString("nick", "") + "</nick><title>Our show</title><list num='0'>"));
		// The DB row is found by playdate, which equals the play directory's name.
		Cursor c = new makeTable(phone.app).getReadableDatabase().rawQuery("SELECT subject FROM data WHERE playdate = ?", new String[] {id});
		assertTrue(c.moveToFirst());
		assertEquals("Our show", c.getString(0));

		// 제목을 비우고 저장하면 자리 제목으로 저장된다
		click(R.id.play_img_side_rec);
		assertTrue(phone.waitFor(() -> !text(R.id.play_timer).equals("00:00"), 3000));
		click(R.id.play_img_side_stop);
		DialogRec e = phone.waitForActivity(DialogRec.class, 3000);
		((EditText)e.findViewById(R.id.dialog_rec_subject)).setText("");
		// Clears earlier toasts so that the save toast from the first recording cannot satisfy the
		// check below.
		ShadowToast.reset();
		click(R.id.dialog_rec_save);
		assertTrue(phone.waitFor(() -> ShadowToast.showedToast(e.getString(R.string.play_play_save)), 5000));
		phone.back();
		phone.waitForActivity(PlayActivity.class, 3000);
		String untitled = e.getString(R.string.dialog_rec_notitle);
		// The untitled play is found by the placeholder subject, and its playdate names the
		// directory whose data.xml is checked.
		c = new makeTable(phone.app).getReadableDatabase().rawQuery("SELECT playdate FROM data WHERE subject = ?", new String[] {untitled});
		assertTrue(c.moveToFirst());
		xml = new String(Files.readAllBytes(new File(BASE + "play/" + c.getString(0) + "/data.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<title>" + untitled + "</title>"));

		// 시스템이 닫아도 화면 켜 두기는 풀린다
		click(R.id.play_img_side_rec);
		click(R.id.play_img_side_stop);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Calling finish() directly closes the dialog without any of its buttons being pressed.
		phone.waitForActivity(DialogRec.class, 3000).finish();
		phone.waitForActivity(PlayActivity.class, 3000);
		assertFalse(lock.isHeld());
	}

	// ImageViewBg 가 쓰는 모양의 집 놀이: 인형이 왼쪽 → 오른쪽(0.1초 뒤) → 왼쪽(8초 뒤)
	private String housePlay() {
		// Paths in data.xml are relative to the external storage root, made by cutting the root
		// off the front: root + "/a/b" is stored as "/a/b".
		String id = "p1_theme1_1", dir = BASE + "play/" + id + "/", root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String bg = (BaseActivity.PATH_THEME + "theme1/stage/stage_1.png").substring(root.length()), doll = DOLL.substring(root.length());
		StringBuilder x = new StringBuilder("<?xml version='1.0' encoding='utf-8'?><data><tab>0</tab><lastTime>00:08</lastTime><nick>Kim</nick><title>Show</title>");
		// 두 번째 장면은 1초 뒤: 첫 장면을 그리는 데 걸린 시간에 밀려 버려지지 않을 틈
		int[] at = {0, 400, 0}, t = {0, 1000, 8000};
		// Scene 0 has the doll at x 0 from 0 ms, scene 1 at x 400 from 1000 ms, and scene 2 back
		// at x 0 from 8000 ms; lastTime is 00:08.
		for(int i = 0; i < 3; i++)
			x.append("<list num='" + i + "'><t>" + t[i] + "</t><bg>" + bg + "</bg><item><p>" + doll + "</p><x>" + at[i]
					+ ".0</x><y>0.0</y><sx>1.0</sx><sy>1.0</sy><d>0.0</d></item></list>");
		new File(dir).mkdirs();
		try {
			Files.write(new File(dir + "data.xml").toPath(), x.append("</data>").toString().getBytes("UTF-8"));
			// An empty audio file is enough for playback to start.
			new File(dir + "audio.3qp").createNewFile();
		} catch(Exception e) {
			throw new AssertionError(e);
		}
		// A gray thumbnail, which the screen shows again once the play is stopped.
		png(BASE + id + ".jpg", 80, 45, Color.GRAY);
		return id;
	}

	// 타이틀 → 인형집 → 탭 tab
	private void house(int tab) {
		title();
		click(R.id.title_img_bottom_left);
		phone.waitForActivity(HouseActivity.class, 3000);
		click(tab);
	}

	// 그 탭의 첫 칸
	private Activity openFromHouse(int tab) {
		house(tab);
		// Gives whatever activity is on top after tapping the tab's first slot.
		return click(R.id.house_center_img1);
	}

	@Test
	public void housePlayPlaysPausesResumesStopsAndIsDeleted() {
		String id = housePlay();
		house(R.id.house_top_menu_action);
		// 여는 중(처음 기다림)에 뒤로 가면 닫히기만 한다
		phone.top().findViewById(R.id.house_center_img1).performClick();
		phone.waitForActivity(ViewPlay.class, 3000);
		phone.back();
		// Going back during the first wait only closes the play and returns to the house.
		assertTrue(phone.top() instanceof HouseActivity);
		click(R.id.house_center_img1);
		ViewPlay v = phone.waitForActivity(ViewPlay.class, 3000);
		View screen = v.findViewById(R.id.view_play_screen);
		// 두 번째 장면(8초): 인형이 오른쪽에 있다
		assertTrue(phone.waitFor(() -> phone.pixel(screen, 600, 100) == Color.RED, 10000));
		// 멈춘 동안은 시계가 서고, 이어 가면 다시 간다. 시계는 아래 막대에 있어 화면을 눌러 보이게 한 뒤 읽는다
		Phone.tap(screen);
		click(R.id.view_play_btn_pause);
		assertEquals(View.VISIBLE, v.findViewById(R.id.view_play_btn_play).getVisibility());
		String at = text(R.id.view_play_timer);
		// Runs 1.5 s while paused; the timer must not change.
		phone.idle(1500);
		assertEquals(at, text(R.id.view_play_timer));
		click(R.id.view_play_btn_play);
		Phone.tap(screen);
		// After resuming, the timer must move off the value read while paused.
		assertTrue(phone.waitFor(() -> !text(R.id.view_play_timer).equals(at), 3000));
		// 세우면 (장면이 끝나기 전에) 시계가 00:00 으로, 화면은 썸네일로 돌아간다
		click(R.id.view_play_btn_stop);
		// Stopping resets the timer and shows the gray thumbnail again at the same point.
		assertEquals("00:00", text(R.id.view_play_timer));
		assertEquals(Color.GRAY, phone.pixel(screen, 600, 100));

		// The delete button opens DialogDelete, whose yes button uses the theme-down dialog's id;
		// both the directory and the thumbnail must be gone afterwards.
		click(R.id.view_play_btn4);
		assertTrue(phone.top() instanceof DialogDelete);
		click(R.id.dialog_themedown_msg_yes);
		phone.waitForActivity(HouseActivity.class, 3000);
		assertFalse(new File(BASE + "play/" + id).exists());
		assertFalse(new File(BASE + id + ".jpg").exists());
	}

	@Test
	public void houseStageShowsItsDateAndIsDeleted() {
		String f = BASE + "s1_theme1_1.png";
		png(f, 67, 36, Color.BLUE);
		ViewStage v = (ViewStage)openFromHouse(R.id.house_top_menu_stage);
		// The date text must match CardImageLoader.getDate for the same file.
		assertEquals(CardImageLoader.getDate(f), ((TextView)v.findViewById(R.id.view_stage_text_date)).getText().toString());
		// The blue stage fills the point (400, 300) of the stage image.
		assertEquals(Color.BLUE, phone.pixel(v.findViewById(R.id.view_stage_img), 400, 300));
		click(R.id.view_stage_btn4);
		click(R.id.dialog_themedown_msg_yes);
		phone.waitForActivity(HouseActivity.class, 3000);
		// Delete followed by yes removes the stage file itself.
		assertFalse(new File(f).exists());
	}
}
