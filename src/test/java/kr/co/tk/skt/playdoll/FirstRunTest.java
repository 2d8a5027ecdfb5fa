/*
 * Runs the first launch through the terms screen. The installed helper launches the app, checks
 * the unzip progress dialog while the default theme is installed, and waits until the help
 * background is hidden and the dialog closed. One test refuses the agree button until both boxes
 * are checked, then checks the saved preferences, the agree_mark folders, the nickname, the
 * server's record for this phone, and that the next launch goes straight to the title. The other
 * test cancels and checks that the app finishes without an agreement mark.
 */
package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.activity.eng.TitleActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.help.HelpService;

/** The first run: the terms screen installs the default theme, takes the agreement and opens the title. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	/**
	 * The key the server files this phone's agreement and plaza posts under: the phone number with
	 * _kr appended.
	 */
	static final String KEY = Phone.NUMBER + "_kr";

	/** What the stand-in server holds from the agreement address, by phone key. */
	static Map<String, Map<String, String>> agreed() {
		// Reads the server's private agree field by reflection, so tests can clear or inspect one
		// phone's entry.
		return ReflectionHelpers.getField(Phone.server(), "agree");
	}

	private static Activity installed(Phone phone) {
		Activity a = phone.launch();
		assertTrue(a instanceof HelpService);
		ProgressDialog d = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.unzip_msg), shadowOf(d).getMessage());
		// The help background turns GONE once unpacking ends, and by then the progress dialog must
		// be closed.
		assertTrue(phone.waitFor(() -> a.findViewById(R.id.help_service_bg).getVisibility() == View.GONE, 15000));
		assertFalse(d.isShowing());
		return a;
	}

	@Test
	public void agreeInstallsThemeSendsAgreementAndOpensTitle() {
		Phone phone = new Phone(true);
		// Removes any earlier record for this phone, so the checks on what was sent can only pass
		// through this run's request.
		agreed().remove(KEY);
		Activity a = installed(phone);
		SharedPreferences p = phone.app.getSharedPreferences("playdoll", 0);
		assertTrue(new File(BaseActivity.PATH_THEME + "theme1/data.xml").isFile());
		assertTrue(new File(BaseActivity.PATH_THEME + "theme1/doll").isDirectory());
		assertEquals(1, p.getInt("theme1", 0));

		a.findViewById(R.id.help_service_center_agree_btn).performClick();
		assertEquals("You need to agree to terms of Service", ShadowToast.getTextOfLatestToast());
		// Without the two boxes checked, the same activity must still be on top after 300 ms.
		assertSame(a, phone.idle(300));

		a.findViewById(R.id.help_service_center_check1).performClick();
		a.findViewById(R.id.help_service_center_check2).performClick();
		a.findViewById(R.id.help_service_center_agree_btn).performClick();
		Activity title = phone.waitForActivity(TitleActivity.class, 15000);
		assertTrue(a.isFinishing());
		assertTrue(p.getBoolean("agree1", false));
		assertTrue(p.getBoolean("agree2", false));
		assertTrue(new File(BaseActivity.PATH_BASE + "agree_mark1").isDirectory());
		assertTrue(new File(BaseActivity.PATH_BASE + "agree_mark2").isDirectory());
		assertEquals("567*", p.getString("nick", null));
		Map<String, String> sent = agreed().get(KEY);
		assertEquals("y", sent.get("agree"));
		// The first run sends firflag 0; HelpTest expects 1 after the settings screen sends the
		// agreement.
		assertEquals("0", sent.get("firflag"));

		// 다음 실행은 약관 없이 바로 타이틀로 간다.
		Activity next = phone.launch();
		assertTrue(next instanceof TitleActivity);
		assertNotSame(title, next);
	}

	@Test
	public void cancelCloses() {
		Phone phone = new Phone(true);
		Activity a = installed(phone);
		a.findViewById(R.id.help_service_center_cancel_btn).performClick();
		// Lets the pending finish go through before phone.finished() is checked.
		phone.settle();
		assertTrue(phone.finished());
		assertFalse(new File(BaseActivity.PATH_BASE + "agree_mark1").exists());
	}
}
