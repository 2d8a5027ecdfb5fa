package kr.co.tk.skt.playdoll.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Map;

/**
 * 재생 화면. ViewPlay 가 배경을 장면마다 바꾸고, 이 뷰는 장면 count 의 인형들을 그 위에 그린다.
 * PlayThread 가 멈출 때 다른 스레드에서도 부르므로 다시 그리기는 postInvalidate 로 한다.
 */
public class ImageViewPlayer extends ImageView {
	private Map<Integer, ArrayList> map;
	private int count;
	private boolean play, stop;
	private float rx = 1, ry = 1;
	private SeekBar seekBar;

	public ImageViewPlayer(Context c, AttributeSet a) { super(c, a); }

	public void setMap(Map<Integer, ArrayList> m) { map = m; }
	public void setCount(int i) { count = i; postInvalidate(); }
	public void modePlay(boolean b) { play = b; }
	public void modeStop(boolean b) { stop = b; postInvalidate(); }
	public void setRatioX(float f) { rx = f; }
	public void setRatioY(float f) { ry = f; }
	public void setSeekBar(SeekBar s) { seekBar = s; }

	// 재생 중에는 시계가 갈 때마다 탐색 막대를 시계 글자("mm:ss")만큼 옮긴다
	public void setTimer(Chronometer c) {
		c.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			public void onChronometerTick(Chronometer c) {
				String[] t = c.getText().toString().split(":");
				if(play) seekBar.setProgress(Integer.parseInt(t[0]) * 60000 + Integer.parseInt(t[1]) * 1000);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(stop || map == null || map.get(count) == null) return;
		// 인형은 이미 재생 공간(녹화 공간 670x360 에 비율을 곱한 800x450)에 놓여 있으니, 그 공간을 뷰 크기에 맞춘다.
		// ViewPlay 는 회전까지 getMatrixActionMove() 에 넣는다.
		canvas.scale(getWidth() / (670 * rx), getHeight() / (360 * ry));
		for(Object o : map.get(count)) {
			ImageViewTouch img = (ImageViewTouch)o;
			canvas.drawBitmap(((BitmapDrawable)img.getDrawable()).getBitmap(), img.getMatrixActionMove(), null);
		}
	}
}
