package kr.co.tk.skt.playdoll.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Map;

// 다음 이슈에서 채울 재생 화면.
public class ImageViewPlayer extends ImageView {
	public ImageViewPlayer(Context c, AttributeSet a) { super(c, a); }
	public void setMap(Map<Integer, ArrayList> m) { }
	public void setCount(int i) { }
	public void modePlay(boolean b) { }
	public void modeStop(boolean b) { }
	public void setRatioX(float f) { }
	public void setRatioY(float f) { }
	public void setTimer(Chronometer c) { }
	public void setSeekBar(SeekBar s) { }
}
