package kr.co.tk.skt.playdoll.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.file.BaseFileDownload;

/**
 * 웹 이미지를 받아 getPath() + (URL 파일명에서 확장자를 뺀 이름) 으로 저장하고 Bitmap 으로 돌려준다.
 */
public class WebImgLoad {
	private String path;

	public WebImgLoad(String path, Context c) {
		this.path = path;
	}

	// 광장 항목(state 0 인형, 1 무대, 2 놀이)은 모두 PATH_BASE/web/ 에 둔다.
	public WebImgLoad(int state, Context c) {
		this(BaseActivity.PATH_BASE + "web/", c);
	}

	public String getPath() {
		return path;
	}

	// 실패하면 null
	public Bitmap getRemoteImage(String url) {
		try {
			String name = url.substring(url.lastIndexOf("/") + 1);
			if(name.lastIndexOf(".") > 0) name = name.substring(0, name.lastIndexOf("."));
			new BaseFileDownload(path, url, name).progressDownload();
			return BitmapFactory.decodeFile(path + name);
		} catch(Exception e) {
			Log.e("WebImgLoad", url + " >> " + e);
			return null;
		}
	}
}
