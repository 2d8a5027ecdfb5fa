package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertEquals;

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
		phone.title().findViewById(R.id.title_img_bottom_left).performClick();
		Activity h = phone.waitForActivity(HouseActivity.class, 3000);
		assertEquals(h.getString(R.string.house_no_doll), ShadowToast.getTextOfLatestToast());
		h.findViewById(R.id.house_top_menu_stage).performClick();
		assertEquals(h.getString(R.string.house_no_stage), ShadowToast.getTextOfLatestToast());
		h.findViewById(R.id.house_top_menu_action).performClick();
		assertEquals(h.getString(R.string.house_no_play), ShadowToast.getTextOfLatestToast());
	}
}
