package kr.co.tk.skt.playdoll.image;

import android.content.Context;
import android.graphics.PointF;
import android.widget.ImageView;

// 옷 갈아입히기 캐러셀의 양옆 이미지. 자리(initPos)에 놓인다.
public class ImageViewFlicking extends ImageView {
	public ImageViewFlicking(Context c) {
		super(c);
	}

	public void setInitPos(PointF p) {
		setX(p.x);
		setY(p.y);
	}
}
