package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.co.belvetro.audio.AudioClipManager;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.activity.eng.TitleActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.help.HelpActivity;
import kr.co.tk.skt.playdoll.help.HelpContents;
import kr.co.tk.skt.playdoll.help.HelpSetting;

/** Help and settings, opened from the title screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/** A launch after the agreement: the title screen, once it has loaded. */
	static Activity title(Phone phone) {
		new File(BaseActivity.PATH_BASE + "agree_mark1").mkdirs();
		Activity t = phone.launch();
		assertTrue(t instanceof TitleActivity);
		assertTrue(phone.waitFor(() -> t.findViewById(R.id.title_load_bg).getVisibility() == View.GONE, 20000));
		return t;
	}

	private static int shown(Activity a, int id) {
		return shadowOf(((ImageView)a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void menusOpenTheirPagesAndTabsSwitch() {
		Phone phone = new Phone(true);
		Activity title = title(phone);
		shadowOf(title).clickMenuItem(1);
		Activity help = phone.settle();
		assertTrue(help instanceof HelpActivity);
		int[] menus = {R.id.help_menu1, R.id.help_menu2, R.id.help_menu3, R.id.help_menu4, R.id.help_menu5};
		int[] pages = {R.drawable.playdoll_help_bg02, R.drawable.playdoll_help_bg03, R.drawable.playdoll_help_bg04, R.drawable.playdoll_help_bg05, R.drawable.playdoll_help_bg06};
		for(int i = 0; i < menus.length; i++) {
			help.findViewById(menus[i]).performClick();
			Activity c = phone.settle();
			assertTrue(c instanceof HelpContents);
			assertEquals(pages[i], shown(c, R.id.help_scroll_image));
			phone.back();
			assertSame(help, phone.top());
		}
		help.findViewById(R.id.help_menu1).performClick();
		Activity c = phone.settle();
		c.findViewById(R.id.help_contents_menu4).performClick();
		assertEquals(pages[3], shown(c, R.id.help_scroll_image));
		assertEquals(R.drawable.playdoll_help_btn04_touch, shown(c, R.id.help_contents_menu4));
		assertEquals(R.drawable.playdoll_help_btn01_nor, shown(c, R.id.help_contents_menu1));
	}

	@Test
	public void settingsPersistReachSoundAndCheckTheNickname() {
		Phone phone = new Phone(true);
		Activity title = title(phone);
		shadowOf(title).clickMenuItem(2);
		Activity s = phone.settle();
		assertTrue(s instanceof HelpSetting);
		s.findViewById(R.id.setting_center_guide).performClick();
		s.findViewById(R.id.setting_center_voice).performClick();
		s.findViewById(R.id.setting_center_agree).performClick();

		EditText nick = s.findViewById(R.id.setting_center_edit);
		View change = s.findViewById(R.id.setting_center_btn);
		nick.setText("  ");
		change.performClick();
		assertEquals(s.getString(R.string.setting_nick_change_null), ShadowToast.getTextOfLatestToast());
		nick.setText("abcdefghijklmnopqrstu");
		change.performClick();
		assertEquals(s.getString(R.string.setting_nick_change_long), ShadowToast.getTextOfLatestToast());
		nick.setText("Mina");
		change.performClick();
		assertEquals(s.getString(R.string.setting_nick_change_ok), ShadowToast.getTextOfLatestToast());
		nick.setText("Mina2");
		change.performClick();
		assertEquals(s.getString(R.string.setting_nick_change_no), ShadowToast.getTextOfLatestToast());

		phone.back();
		SharedPreferences p = phone.app.getSharedPreferences("playdoll", 0);
		assertFalse(p.getBoolean("guide", true));
		assertFalse(p.getBoolean("controll", true));
		assertTrue(p.getBoolean("agree2", false));
		assertEquals("Mina", p.getString("nick", null));
		AudioClipManager audio = AudioClipManager.getInstance(phone.app);
		assertFalse(audio.getGuide());
		assertFalse(audio.getControll());
		assertEquals("1", FirstRunTest.agreed().get(FirstRunTest.KEY).get("firflag"));
		assertEquals("y", FirstRunTest.agreed().get(FirstRunTest.KEY).get("agree"));
	}
}
