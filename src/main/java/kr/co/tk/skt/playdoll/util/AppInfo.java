package kr.co.tk.skt.playdoll.util;

import android.content.Context;

public class AppInfo {

	// 설치된 앱의 versionName
	public String Version(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch(Exception e) {
			return "";
		}
	}
}
