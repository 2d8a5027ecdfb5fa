package kr.co.tk.skt.playdoll.file;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * url 을 destDir + fileName 으로 받는다. 끝날 때까지 돌아오지 않으며, 실패는 로그만 남긴다.
 */
public class BaseFileDownload {
	private String dir, url, name;

	public BaseFileDownload(String dir, String url, String name) {
		this.dir = dir;
		this.url = url;
		this.name = name;
	}

	public void progressDownload() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// 폴더는 서버가 응답한 뒤에 만든다 (thumb/ 폴더가 있으면 캐시가 있다고 본다)
			new File(dir).mkdirs();
			FileOutputStream fos = new FileOutputStream(dir + name);
			byte[] buf = new byte[4096];
			for(int n; (n = is.read(buf)) != -1;) fos.write(buf, 0, n);
			fos.close();
			is.close();
		} catch(Exception e) {
			Log.e("BaseFileDownload", url + " >> " + e);
		}
	}
}
