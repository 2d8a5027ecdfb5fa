// Stand-in for the carrier's usage (UV) service: only logs the call.
package com.sktelecom.UVService;

import android.content.Context;
import android.util.Log;

public class UVServiceFactory {
	public static void serviceForApp(Context ctx, String apath, String imsi, String uvId) {
		Log.d("UVService", "serviceForApp " + apath + " " + uvId);
	}
}
