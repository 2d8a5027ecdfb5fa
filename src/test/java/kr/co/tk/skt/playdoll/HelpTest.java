/*
 * Opens help and settings through the title screen's options menu. The first test walks each of
 * five help menu entries to its content page and switches tabs inside a page, telling pages and
 * tab states apart by the resource each ImageView's drawable came from. The second test toggles
 * guide, voice and agreement, tries refused nicknames, a server path that does not answer, and a
 * run of nicknames with their expected toasts. After going back, it checks the preferences,
 * AudioClipManager and the server's agreement record.
 */
package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.co.belvetro.audio.AudioClipManager;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.help.HelpActivity;
import kr.co.tk.skt.playdoll.help.HelpContents;
import kr.co.tk.skt.playdoll.help.HelpSetting;

/** Help and settings, opened from the title screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	private final Phone phone = new Phone(true);

	/**
	 * The resource id the view's drawable was created from, read through Robolectric's drawable
	 * shadow.
	 */
	private static int shown(Activity a, int id) {
		return shadowOf(((ImageView)a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void menusOpenTheirPagesAndTabsSwitch() {
		shadowOf(phone.title()).clickMenuItem(1);
		Activity help = phone.waitForActivity(HelpActivity.class, 3000);
		int[] menus = {R.id.help_menu1, R.id.help_menu2, R.id.help_menu3, R.id.help_menu4, R.id.help_menu5};
		int[] pages = {R.drawable.playdoll_help_bg02, R.drawable.playdoll_help_bg03, R.drawable.playdoll_help_bg04, R.drawable.playdoll_help_bg05, R.drawable.playdoll_help_bg06};
		for(int i = 0; i < menus.length; i++) {
			help.findViewById(menus[i]).performClick();
			assertEquals(pages[i], shown(phone.waitForActivity(HelpContents.class, 3000), R.id.help_scroll_image));
			// Back returns to the help menu for the next entry.
			phone.back();
		}
		help.findViewById(R.id.help_menu1).performClick();
		Activity c = phone.waitForActivity(HelpContents.class, 3000);
		c.findViewById(R.id.help_contents_menu4).performClick();
		assertEquals(pages[3], shown(c, R.id.help_scroll_image));
		// The chosen tab shows its touch image, and the first tab shows its normal image again.
		assertEquals(R.drawable.playdoll_help_btn04_touch, shown(c, R.id.help_contents_menu4));
		assertEquals(R.drawable.playdoll_help_btn01_nor, shown(c, R.id.help_contents_menu1));
	}

	/** Settings: the toggles persist and reach the sound manager and the server; the nickname is checked here and by the server. */
	@Test
	public void settingsPersistReachSoundAndCheckTheNickname() throws Exception {
		// Another phone takes Held first, so it counts as in use when this phone asks for it.
		nick("phone=01099990000_kr&nick=Held");	// 다른 전화기가 쓰는 닉네임
		Activity title = phone.title();
		// Clears this phone's agreement record, so the agree toggle below must send it again.
		FirstRunTest.agreed().remove(FirstRunTest.KEY);
		shadowOf(title).clickMenuItem(2);
		Activity s = phone.waitForActivity(HelpSetting.class, 3000);
		s.findViewById(R.id.setting_center_guide).performClick();
		s.findViewById(R.id.setting_center_voice).performClick();
		// Turns guide and voice off and agreement on; the end of the test reads all three back.
		s.findViewById(R.id.setting_center_agree).performClick();

		// 거절된 닉네임(쓰는 중, 빈 것)은 뒤로 가도 저장되지 않고, 다시 열면 전의 닉네임이 보인다
		String old = phone.app.getSharedPreferences("playdoll", 0).getString("nick", null);
		for(String refused : new String[] {"Held", " "}) {
			((EditText)s.findViewById(R.id.setting_center_edit)).setText(refused);
			s.findViewById(R.id.setting_center_btn).performClick();
			phone.back();
			assertEquals(old, phone.app.getSharedPreferences("playdoll", 0).getString("nick", null));
			shadowOf(title).clickMenuItem(2);
			s = phone.waitForActivity(HelpSetting.class, 3000);
			assertEquals(old, ((EditText)s.findViewById(R.id.setting_center_edit)).getText().toString());
		}

		// 닉네임 서버가 답하지 않으면 바뀌지 않는다 (주 한 번 제한도 걸리지 않는다)
		EditText nick = s.findViewById(R.id.setting_center_edit);
		// Points the app at a path where nothing answers, and restores it right after the click.
		System.setProperty("playdoll.server", Phone.server().base() + "none/");
		nick.setText("Nara");
		s.findViewById(R.id.setting_center_btn).performClick();
		System.setProperty("playdoll.server", Phone.server().base());
		assertEquals(s.getString(R.string.setting_nick_change_check), ShadowToast.getTextOfLatestToast());
		// The failed request must not store a nickdate, so the later accepted change is not
		// blocked.
		assertFalse(phone.app.getSharedPreferences("playdoll", 0).contains("nickdate"));

		// Each nickname pairs with its toast: blank, 21 characters, taken by the other phone,
		// accepted, then a second change right after, which is refused.
		String[] nicks = {"  ", "abcdefghijklmnopqrstu", "Held", "Mina", "Mina2"};
		int[] msgs = {R.string.setting_nick_change_null, R.string.setting_nick_change_long, R.string.setting_nick_change_check,
				R.string.setting_nick_change_ok, R.string.setting_nick_change_no};
		for(int i = 0; i < nicks.length; i++) {
			nick.setText(nicks[i]);
			s.findViewById(R.id.setting_center_btn).performClick();
			assertEquals(nicks[i], s.getString(msgs[i]), ShadowToast.getTextOfLatestToast());
		}
		// After Mina is accepted, the server's reply to the other phone asking for Mina must
		// contain a quoted 1.
		assertTrue(nick("phone=01099990000_kr&nick=Mina").contains("\"1\""));

		phone.back();
		SharedPreferences p = phone.app.getSharedPreferences("playdoll", 0);
		assertFalse(p.getBoolean("guide", true));
		// The voice toggle is stored under controll and reaches AudioClipManager's getControll.
		assertFalse(p.getBoolean("controll", true));
		assertTrue(p.getBoolean("agree2", false));
		assertEquals("Mina", p.getString("nick", null));
		AudioClipManager audio = AudioClipManager.getInstance(phone.app);
		assertFalse(audio.getGuide());
		assertFalse(audio.getControll());
		// firflag is 1 when the settings screen sends the agreement, against 0 from the first run.
		assertEquals("1", FirstRunTest.agreed().get(FirstRunTest.KEY).get("firflag"));
		assertEquals("y", FirstRunTest.agreed().get(FirstRunTest.KEY).get("agree"));
	}

	// 다른 전화기의 닉네임 요청
	private static String nick(String body) throws Exception {
		// Posts the body straight to the server's nick address, as another phone would, and
		// returns the reply text.
		HttpURLConnection c = (HttpURLConnection)new URL(Phone.server().base() + "nick").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
