package kr.co.tk.skt.playdoll.util;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 서버에 form 인자를 POST 로 보내고 응답 본문을 받는다. 실패하면 null.
 */
public class DownHtml {

	// name=value 한 조각. 조각은 호출하는 쪽에서 "&" 로 잇는다.
	public String AddParam(String key, String value) {
		return key + "=" + Uri.encode(value == null ? "" : value);
	}

	public String DownloadHtml(String url, String params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes("UTF-8"));
			os.close();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for(int n; (n = is.read(buf)) != -1;) bos.write(buf, 0, n);
			is.close();
			return bos.toString("UTF-8");
		} catch(Exception e) {
			Log.e("DownHtml", url + " >> " + e);
			return null;
		}
	}
}
