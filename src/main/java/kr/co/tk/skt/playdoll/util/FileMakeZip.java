package kr.co.tk.skt.playdoll.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 파일들을 폴더 없이 파일 이름만으로 zip 하나에 담는다. 없는 파일은 건너뛴다.
 */
public class FileMakeZip {
	private ArrayList<String> files;
	private String zip;

	public FileMakeZip(ArrayList<String> files, String zip) {
		this.files = files;
		this.zip = zip;
	}

	public void pZip() {
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			byte[] buf = new byte[4096];
			for(String p : files) {
				File f = new File(p);
				if(!f.isFile()) continue;
				out.putNextEntry(new ZipEntry(f.getName()));
				FileInputStream in = new FileInputStream(f);
				for(int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
				in.close();
				out.closeEntry();
			}
			out.close();
		} catch(Exception e) {
			Log.e("FileMakeZip", zip + " >> " + e);
		}
	}
}
