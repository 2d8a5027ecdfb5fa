package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import kr.co.belvetro.audio.AudioClipManager;

/** The app's sound manager: mapped keys play, guide and control sounds follow their settings. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	// 그 키의 AudioClip 이 만든 MediaPlayer 가 재생 중인지
	private static boolean playing(AudioClipManager audio, String key) {
		Map<String, Object> sounds = ReflectionHelpers.getField(audio, "mSounds");
		if(!sounds.containsKey(key)) return false;
		MediaPlayer mp = ReflectionHelpers.getField(sounds.get(key), "mp");
		return shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void playsMappedKeysAndSilencesGuideAndControlWhenOff() {
		Phone phone = new Phone(true);
		AudioClipManager audio = AudioClipManager.getInstance(phone.app);
		audio.startSound("e_select");
		assertTrue(playing(audio, "e_select"));
		audio.startSound("e_touch", "controll");
		assertTrue(playing(audio, "e_touch"));

		audio.guide(false);
		audio.controll(false);
		audio.startSound("apk_mydoll", "guide");
		audio.startSound("e_color", "controll");
		assertFalse(playing(audio, "apk_mydoll"));
		assertFalse(playing(audio, "e_color"));
		audio.guide(true);
		audio.startSound("apk_mydoll", "guide");
		assertTrue(playing(audio, "apk_mydoll"));
	}
}
