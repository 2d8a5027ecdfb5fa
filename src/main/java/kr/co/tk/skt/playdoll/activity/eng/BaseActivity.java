/*
 * Common parent of every screen, supplying fixed storage paths, shared singletons, typed wrappers
 * over one private preferences file, network state, launch helpers and a press-image button
 * helper. The protected fields imgHandler, audio, themeData and telMgrInfo stay null until
 * onCreate runs, so subclasses must call super.onCreate before touching them. Only ip is ready at
 * construction. Preference writes use commit, so a value saved by one screen can be read back
 * right away by the next.
 */
package kr.co.tk.skt.playdoll.activity.eng;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

import kr.co.belvetro.audio.AudioClipManager;
import kr.co.tk.skt.playdoll.data.ThemeData;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.image.ImageHandler;
import kr.co.tk.skt.playdoll.server.Ip;
import kr.co.tk.skt.playdoll.util.TelephoneNumber;

/**
 * 모든 화면의 공통 부모. 경로, 환경설정, 네트워크 상태, 공용 핸들러를 제공한다.
 * AudioClipManager 도 이 클래스를 상속해 new 로 만들어지므로, 생성자와 필드 초기화에서는 Context 를 쓰지 않는다.
 */
public class BaseActivity extends Activity {
	/**
	 * Every app file lives in one folder at the external storage root. Each derived path ends with
	 * a slash, so callers append file names directly.
	 */
	public static final String PATH_BASE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/꼬지쪼물(playdoll)/";
	public static final String PATH_THEME = PATH_BASE + "theme/";
	public static final String PATH_SHARE = PATH_BASE + "share/";
	public static final String PATH_DOLL_TEMP = PATH_BASE + "house/temp/";

	protected ImageHandler imgHandler;
	protected AudioClipManager audio;
	protected ThemeData themeData;
	protected Ip ip = new Ip();
	protected TelephoneNumber telMgrInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imgHandler = ImageHandler.getInstance(getApplicationContext());
		audio = AudioClipManager.getInstance(getApplicationContext());
		themeData = ThemeData.getInstance(getApplicationContext());
		telMgrInfo = new TelephoneNumber((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
	}

	/**
	 * Every getter and setter reopens the same private preferences file. A missing key gives 0, an
	 * empty string or false.
	 */
	private SharedPreferences pref() {
		return getSharedPreferences("playdoll", MODE_PRIVATE);
	}

	public void SaveInt(String key, int value) {
		// commit writes synchronously and blocks the caller until the value is stored.
		pref().edit().putInt(key, value).commit();
	}

	public int GetInt(String key) {
		return pref().getInt(key, 0);
	}

	public void SaveString(String key, String value) {
		pref().edit().putString(key, value).commit();
	}

	public String GetString(String key) {
		return pref().getString(key, "");
	}

	public void SaveBoolean(String key, boolean value) {
		pref().edit().putBoolean(key, value).commit();
	}

	public boolean GetBoolean(String key) {
		return pref().getBoolean(key, false);
	}

	/**
	 * 연결이 없으면 null, 와이파이면 "WIFI", 그 밖에는 "3G".
	 */
	public String nwState() {
		NetworkInfo info = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that exists but is not connected counts the same as no network at all.
		if(info == null || !info.isConnected()) return null;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "3G";
	}

	public void run(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	// 홈 메뉴: 이미 떠 있는 타이틀 화면으로 돌아간다.
	public void runHome() {
		// CLEAR_TOP finishes every activity above an existing TitleActivity, and SINGLE_TOP reuses
		// that instance instead of creating another. If none is in the task, a new one is started.
		startActivity(new Intent(this, TitleActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	public void runTstore(String productId) {
		// Builds a product page address from the id and opens it through the same ACTION_VIEW path
		// as any other URL.
		runGoogleMarket("http://m.tstore.co.kr/userpoc/mp.jsp?pid=" + productId);
	}

	public void runGoogleMarket(String url) {
		try {
			// If no app can handle the URL, the exception is only logged and the user sees
			// nothing.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.d("BaseActivity", "no market: " + url);
		}
	}

	// 팝업 머리의 아이콘. ImageHandler 가 비트맵을 recycle 하므로 매번 새로 만든다.
	public Drawable getIcon() {
		return new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.icon));
	}

	// 누르는 동안 touch 이미지를 보이는 버튼
	protected void btn(int id, final int nor, final int touch, View.OnClickListener l) {
		final ImageView v = (ImageView)findViewById(id);
		v.setOnClickListener(l);
		// Returning false leaves the touch unconsumed, so the click listener set above still fires
		// after the image swap.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_DOWN) v.setImageResource(touch);
				else if(e.getAction() == MotionEvent.ACTION_UP) v.setImageResource(nor);
				return false;
			}
		});
	}

	public String getRealImgPath(Uri uri) {
		if(uri == null) return null;
		// A file: URI already carries the path. Any other URI is resolved by querying the media
		// DATA column.
		if("file".equals(uri.getScheme())) return uri.getPath();
		Cursor c = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if(c == null) return null;
		try {
			// Only the first row is read, and an empty result gives null. The finally block closes
			// the cursor on every path.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public String getLanguage() {
		// Returns the language name shown in the default locale, such as English, not a code such
		// as en.
		return Locale.getDefault().getDisplayLanguage();
	}

	public static void LogNativeHeepSize() {
		// Logs the allocated, total and free native heap sizes in bytes.
		Log.d("heap", "native " + Debug.getNativeHeapAllocatedSize() + "/" + Debug.getNativeHeapSize() + ", free " + Debug.getNativeHeapFreeSize());
	}
}
