package kr.co.tk.skt.playdoll.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 레이아웃을 그대로 그려 dir + name + ext 에 PNG 로 저장한다.
 */
public class CanvasSave {
	private String dir, file;

	public CanvasSave(Context c, String dir) {
		this.dir = dir;
	}

	public void saveView(RelativeLayout view, String name, String ext) {
		file = dir + name + ext;
		try {
			Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(b));
			new File(dir).mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			b.recycle();
		} catch(Exception e) {
			Log.e("CanvasSave", file + " >> " + e);
		}
	}

	public String getFile() {
		return file;
	}
}
