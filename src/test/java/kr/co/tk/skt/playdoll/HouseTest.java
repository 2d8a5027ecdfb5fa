/*
 * Opens the doll house from the title with nothing saved and checks that the doll, stage and play
 * tabs each toast their own empty message. After going back, it counts live threads named Timer-
 * to show that the house leaves no timer running once the title is on top again.
 */
package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.co.tk.skt.playdoll.activity.eng.HouseActivity;
import kr.co.tk.skt.playdoll.eng.R;

/** My doll house, opened from the title screen while nothing has been saved. */
@RunWith(RobolectricTestRunner.class)
public class HouseTest {
	@Test
	public void emptyHouseSaysSoOnEachTab() {
		Phone phone = new Phone(true);
		Activity t = phone.title();
		// Counted before the house opens, while the title's own timer runs.
		long before = timers();
		t.findViewById(R.id.title_img_bottom_left).performClick();
		Activity h = phone.waitForActivity(HouseActivity.class, 3000);
		assertEquals(h.getString(R.string.house_no_doll), ShadowToast.getTextOfLatestToast());
		h.findViewById(R.id.house_top_menu_stage).performClick();
		assertEquals(h.getString(R.string.house_no_stage), ShadowToast.getTextOfLatestToast());
		h.findViewById(R.id.house_top_menu_action).performClick();
		assertEquals(h.getString(R.string.house_no_play), ShadowToast.getTextOfLatestToast());

		// 닫힌 인형집의 흔들기 타이머는 남지 않는다 (타이틀은 제 타이머를 다시 건다)
		phone.back();
		assertTrue(phone.waitFor(() -> phone.top() == t && timers() <= before, 3000));
	}

	private static long timers() {
		// java.util.Timer names its threads Timer-<n> by default, so this count follows the live
		// timers.
		return Thread.getAllStackTraces().keySet().stream().filter(th -> th.getName().startsWith("Timer-")).count();
	}
}
