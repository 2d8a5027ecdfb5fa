package kr.co.tk.skt.playdoll.file;

import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * zip 을 dest 폴더에 하위 경로 그대로 푼다. dest 밖으로 나가는 항목은 건너뛰고, 실패는 로그만 남긴다.
 */
public class UnZipFile {

	public void unpackCard(String zip, String dest) {
		try {
			unpack(new FileInputStream(zip), dest);
		} catch(Exception e) {
			Log.e("UnZipFile", zip + " >> " + e);
		}
	}

	public void unpackAsset(Resources res, String dest, int rawId) {
		try {
			unpack(res.openRawResource(rawId), dest);
		} catch(Exception e) {
			Log.e("UnZipFile", rawId + " >> " + e);
		}
	}

	private void unpack(InputStream in, String dest) throws Exception {
		ZipInputStream zis = new ZipInputStream(in);
		try {
			String root = new File(dest).getCanonicalPath() + File.separator;
			byte[] buf = new byte[4096];
			for(ZipEntry e; (e = zis.getNextEntry()) != null;) {
				File f = new File(dest, e.getName());
				if(!f.getCanonicalPath().startsWith(root)) {
					Log.w("UnZipFile", "skip " + e.getName());
				} else if(e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(f);
					for(int n; (n = zis.read(buf)) != -1;) fos.write(buf, 0, n);
					fos.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
