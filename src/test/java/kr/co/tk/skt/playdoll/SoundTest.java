package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kr.co.belvetro.audio.AudioClipManager;
import kr.co.tk.skt.playdoll.eng.R;

/** The app's sound manager: mapped keys play, guide and control sounds follow their settings. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private final Phone phone = new Phone(true);
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	// 그 raw 소리를 재생 중인 MediaPlayer 가 있는지
	private boolean playing(int raw) {
		DataSource d = DataSource.toDataSource("android.resource://" + phone.app.getPackageName() + "/" + raw);
		return players.stream().anyMatch(s -> d.equals(s.getDataSource()) && s.getState() == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void playsMappedKeysAndSilencesGuideAndControlWhenOff() {
		ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
		AudioClipManager audio = AudioClipManager.getInstance(phone.app);
		audio.startSound("e_select");
		assertTrue(playing(R.raw.effect_select_start));
		audio.startSound("e_touch", "controll");
		assertTrue(playing(R.raw.effect_touch_re));

		audio.guide(false);
		audio.controll(false);
		audio.startSound("apk_mydoll", "guide");
		audio.startSound("e_color", "controll");
		assertFalse(playing(R.raw.apk_mydoll));
		assertFalse(playing(R.raw.effect_color_change));

		// 모두 멈추기: 재생 중인 소리가 멈추고 놓인다
		audio.stopSound();
		assertTrue(players.stream().allMatch(s -> s.getState() == ShadowMediaPlayer.State.END));
	}
}
