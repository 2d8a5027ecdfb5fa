package kr.co.belvetro.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * raw 리소스 하나를 MediaPlayer 로 재생한다. 만들지 못했으면 (create 가 null) 아무것도 하지 않는다.
 */
public class AudioClip {
	private MediaPlayer mp;

	public AudioClip(Context c, int rawId) {
		mp = MediaPlayer.create(c, rawId);
	}

	// 재생 중이거나 끝났어도 처음부터 다시
	public void play() {
		if(mp == null) return;
		mp.seekTo(0);
		mp.start();
	}

	public void stop() {
		if(mp != null) mp.stop();
	}

	public void release() {
		if(mp != null) mp.release();
		mp = null;
	}
}
