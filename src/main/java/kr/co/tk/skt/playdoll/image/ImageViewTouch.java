package kr.co.tk.skt.playdoll.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 무대 위 인형. 한 손가락은 옮기고, 두 손가락은 크기를 바꾸고 돌린다.
 * 이동·확대는 getMatrixActionMove() 에, 회전은 saveDeg 에 따로 두고, 그릴 때 그림 가운데를 축으로 돌린다
 * (ImageViewBg 가 그 둘을 저장하고 ViewPlay 가 같은 방식으로 되살린다).
 */
public class ImageViewTouch extends ImageView {
	private Matrix matrix = new Matrix(), saved = new Matrix();
	private float saveDeg, startDeg, startAngle, dist;
	private PointF start = new PointF(), mid = new PointF();
	private String res2;
	private int mode;	// 0 없음, 1 옮기기, 2 크기·회전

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

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch(e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 그림 밖을 누르면 아래 인형이 받게 한다
			Matrix inv = new Matrix();
			getImageMatrix().invert(inv);
			float[] p = {e.getX(), e.getY()};
			inv.mapPoints(p);
			Drawable d = getDrawable();
			if(p[0] < 0 || p[1] < 0 || p[0] > d.getIntrinsicWidth() || p[1] > d.getIntrinsicHeight()) return false;
			saved.set(matrix);
			start.set(e.getX(), e.getY());
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			saved.set(matrix);
			dist = spacing(e);
			mid.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
			startAngle = angle(e);
			startDeg = saveDeg;
			mode = 2;
			break;
		case MotionEvent.ACTION_MOVE:
			if(mode == 0) break;
			matrix.set(saved);
			if(mode == 1) matrix.postTranslate(e.getX() - start.x, e.getY() - start.y);
			else {
				float s = spacing(e) / dist;
				matrix.postScale(s, s, mid.x, mid.y);
				saveDeg = startDeg + angle(e) - startAngle;
			}
			float[] f = new float[9];
			matrix.getValues(f);
			PointF c = centerPoint(new PointF(f[Matrix.MTRANS_X], f[Matrix.MTRANS_Y]),
					getDrawable().getIntrinsicWidth() * f[Matrix.MSCALE_X], getDrawable().getIntrinsicHeight() * f[Matrix.MSCALE_Y]);
			Matrix m = new Matrix(matrix);
			m.postRotate(saveDeg, c.x, c.y);
			setImageMatrix(m);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			break;
		}
		return true;
	}

	private float spacing(MotionEvent e) {
		return (float)Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	private float angle(MotionEvent e) {
		return (float)Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}
}
