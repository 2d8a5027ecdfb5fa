// Stand-in for the face detection library: a face is the bounding box of the skin-coloured
// pixels (simple RGB skin rule), none when fewer than 2% of the pixels are skin.
package com.bc.object.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bc.object.face.common.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class FaceDetectManager {
	private static final int SIZE = 480;	// 작업 크기 (긴 변)
	private static final FaceDetectManager INSTANCE = new FaceDetectManager();

	public static FaceDetectManager getInstance() {
		return INSTANCE;
	}

	public Bitmap scaleImageFile(String path) {
		Bitmap b = BitmapFactory.decodeFile(path);
		int max = Math.max(b.getWidth(), b.getHeight());
		if (max <= SIZE)
			return b;
		Bitmap s = Bitmap.createScaledBitmap(b, b.getWidth() * SIZE / max, b.getHeight() * SIZE / max, true);
		b.recycle();
		return s;
	}

	public List<Rectangle> detectFaces(int[] argb, int w, int h) {
		List<Rectangle> list = new ArrayList<Rectangle>();
		int n = 0, x0 = w, y0 = h, x1 = -1, y1 = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x], r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
				if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
						&& r - Math.min(g, b) > 15) {
					n++;
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
			}
		}
		if (n * 50 >= w * h && n > 0)
			list.add(new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1));
		return list;
	}

	public int[] getClipFace(int[] argb, int w, int h, Rectangle r) {
		int rw = r.getWidth(), rh = r.getHeight();
		int[] out = new int[rw * rh];
		for (int y = 0; y < rh; y++) {
			for (int x = 0; x < rw; x++) {
				int sx = r.getX() + x, sy = r.getY() + y;
				if (sx >= 0 && sy >= 0 && sx < w && sy < h)
					out[y * rw + x] = argb[sy * w + sx];
			}
		}
		return out;
	}
}
