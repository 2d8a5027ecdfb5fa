package kr.co.tk.skt.playdoll;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import kr.co.tk.skt.playdoll.activity.eng.TitleActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.help.HelpService;
import standin.server.GameServer;

/**
 * The host's part of a phone, for the start and the tests: network, telephony, media playback and
 * permissions, external storage, the game server stand-in on loopback, an activity stack that starts
 * what the app asks for by intent and hands results back, the back key and the screen refresh, as the
 * system would.
 */
public class Phone {
	public static final String NUMBER = "01012345678";
	/** The phone's external storage (/sdcard), one place for the whole JVM. */
	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	private static GameServer server;
	private Bitmap screen;
	private View drawn;
	private long clock = System.currentTimeMillis();
	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> codes = new ArrayList<>();

	/** The phone's MediaStore reads the picture file itself (Robolectric's gives a blank 100x100). */
	@Implements(MediaStore.Images.Media.class)
	public static class Media {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) {
			return BitmapFactory.decodeFile(uri.getPath());
		}
	}

	/** A phone just switched on: empty storage, a new app process. Make it before the test touches an app class. */
	public Phone(boolean online) {
		// 전화기의 /sdcard: 앱 클래스가 올라오기 전에 정한다 (BaseActivity.PATH_BASE 는 그때 한 번 정해진다)
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		delete(SDCARD);
		SDCARD.mkdirs();
		if(server == null) {
			File data = new File("target/server-data");
			delete(data);
			copy(new File("stubs/server-data"), data);
			server = GameServer.start(0, data);
		}
		System.setProperty("playdoll.server", server.base());
		// 새 프로세스 대신: 테스트들은 클래스로더(프로세스)를 함께 쓰므로 앱의 싱글턴을 비워 둔다
		for(String c : new String[]{"kr.co.belvetro.audio.AudioClipManager", "kr.co.tk.skt.playdoll.image.ImageHandler", "kr.co.tk.skt.playdoll.data.ThemeData"})
			resetSingleton(c);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(NUMBER);
		shadowOf(tm).setSimCountryIso("kr");
		shadowOf(tm).setSubscriberId("450050123456789");
		setOnline(online);
	}

	public static GameServer server() {
		return server;
	}

	public void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Taps the launcher icon: starts the manifest's MAIN/LAUNCHER activity and lets the app run. */
	public Activity launch() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(i, -1);
		return settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper and real time for about ms, starting and finishing activities as asked. */
	public Activity idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
		} while(System.currentTimeMillis() < end);
		return top();
	}

	/** Lets the app run until nothing has changed for a while. */
	public Activity settle() {
		return idle(600);
	}

	public boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while(System.currentTimeMillis() < end) {
			step();
			if(done.getAsBoolean()) return true;
		}
		return false;
	}

	/** Waits until an activity of cls is on top and gives it; fails the test if none comes in ms. */
	public <T extends Activity> T waitForActivity(Class<T> cls, long ms) {
		if(!waitFor(() -> cls.isInstance(top()), ms)) throw new AssertionError(cls.getSimpleName() + " not on top but " + top());
		return cls.cast(top());
	}

	/** The back key: the phone sends DOWN then UP to the top activity. */
	public void back() {
		Activity a = top();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	// 테스트들이 함께 쓰는 걸음

	/** Taps the launcher icon, agrees to the terms on a first run, and gives the title screen once it has loaded. */
	public TitleActivity title() {
		if(launch() instanceof HelpService) {
			assertTrue(waitFor(() -> top().findViewById(R.id.help_service_bg).getVisibility() == View.GONE, 20000));
			top().findViewById(R.id.help_service_center_check1).performClick();
			top().findViewById(R.id.help_service_center_agree_btn).performClick();
		}
		TitleActivity t = waitForActivity(TitleActivity.class, 20000);
		assertTrue(waitFor(() -> t.findViewById(R.id.title_load_bg).getVisibility() == View.GONE, 20000));
		return t;
	}

	/** A finger put down at fromX and lifted at toX (a tap when they are equal). */
	public static void swipe(View v, float fromX, float toX) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 20, 0));
	}

	public static void tap(View v) {
		swipe(v, 20, 20);
	}

	/** The bitmap an ImageView of a shows. */
	public static Bitmap shown(Activity a, int id) {
		return ((BitmapDrawable)((ImageView)a.findViewById(id)).getDrawable()).getBitmap();
	}

	// 메인 루퍼의 시계 (SystemClock) 를 실제 흐른 시간만큼 돌린다: 앱의 스레드와 Handler 가 같은 시간을 산다
	private void step() {
		long now = System.currentTimeMillis();
		ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
		clock = now;
		Activity a = top();
		if(a != null) {
			ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			if(next != null) {
				open(next.intent, next.requestCode);
			}
		}
		for(int i = stack.size() - 1; i >= 0; i--) {
			Activity f = stack.get(i).get();
			if(f.isFinishing() || f.isDestroyed()) {
				closeAt(i);
			}
		}
		refresh();
		try { Thread.sleep(10); } catch(InterruptedException e) { }
	}

	@SuppressWarnings("unchecked")
	private void open(Intent i, int requestCode) {
		if(i.getComponent() == null) return; // 바깥 앱(브라우저, 공유 등)을 부르는 인텐트는 기록만 남는다.
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(i.getComponent().getClassName());
			if(!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			stack.add(Robolectric.buildActivity(cls, i).setup());
			codes.add(requestCode);
		} catch(ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void closeAt(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		int code = codes.remove(i);
		Activity a = c.get();
		boolean wasTop = i == stack.size();
		if(!a.isDestroyed()) c.pause().stop().destroy();
		if(wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> p = stack.get(stack.size() - 1);
			p.restart();
			if(code >= 0) shadowOf(p.get()).callOnActivityResult(code, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			p.resume();
		}
	}

	public boolean finished() {
		return stack.isEmpty();
	}

	/** Every visible text of the top screen, one per line. */
	public String texts() {
		StringBuilder b = new StringBuilder();
		if(top() != null) collect(top().getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if(!v.isShown()) return;
		if(v instanceof TextView && ((TextView)v).getText().length() > 0) b.append(((TextView)v).getText()).append('\n');
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++) collect(((ViewGroup)v).getChildAt(i), b);
	}

	// 화면 새로 고침: 위 창이 바뀌었거나 다시 그릴 것이 있으면 그린다 (ImageViewBg 는 그릴 때마다 한 장면을 적는다)
	private void refresh() {
		if(top() == null) return;
		View d = top().getWindow().getDecorView();
		if(d == drawn && !d.isDirty() || d.getWidth() == 0) return;
		if(screen == null || screen.getWidth() != d.getWidth() || screen.getHeight() != d.getHeight())
			screen = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(screen));
		drawn = d;
	}

	/** The colour the screen shows at (x, y) of the view v of the top screen. */
	public int pixel(View v, int x, int y) {
		refresh();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return screen.getPixel(at[0] + x, at[1] + y);
	}

	/** Saves what the screen shows as a PNG. */
	public void screenshot(File png) throws Exception {
		refresh();
		png.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void resetSingleton(String cls) {
		try {
			for(java.lang.reflect.Field f : Class.forName(cls).getDeclaredFields()) {
				if(java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(cls)) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		} catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void delete(File f) {
		File[] l = f.listFiles();
		if(l != null) for(File c : l) delete(c);
		f.delete();
	}

	private static void copy(File from, File to) {
		if(from.isDirectory()) {
			to.mkdirs();
			for(File f : from.listFiles()) copy(f, new File(to, f.getName()));
		} else {
			try {
				java.nio.file.Files.copy(from.toPath(), to.toPath());
			} catch(java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
	}
}
