package kr.co.tk.skt.playdoll.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.widget.ImageView;

// 다음 이슈에서 채울 무대 위 인형.
public class ImageViewTouch extends ImageView {
	private Matrix matrix = new Matrix();
	private float saveDeg;
	private String res2;

	public ImageViewTouch(Context c) {
		super(c);
		setScaleType(ScaleType.MATRIX);
	}

	public Matrix getMatrixActionMove() { return matrix; }
	public void setSaveDeg(float d) { saveDeg = d; }
	public float getSaveDeg() { return saveDeg; }
	public void setResource2(String p) { res2 = p; }
	public String getRes2() { return res2; }
	public PointF centerPoint(PointF p, float w, float h) { return new PointF(p.x + w / 2, p.y + h / 2); }
}
