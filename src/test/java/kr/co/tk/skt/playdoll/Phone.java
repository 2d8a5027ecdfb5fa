package kr.co.tk.skt.playdoll;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import standin.server.GameServer;

/**
 * The host's part of a phone, for the start and the tests: network, telephony, media playback and
 * permissions, the game server stand-in on loopback, and an activity stack that starts what the app
 * asks for by intent and hands results back, as the system would.
 */
public class Phone {
	public static final String NUMBER = "01012345678";
	private static GameServer server;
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

	public Phone(boolean online) {
		if(server == null) {
			File data = new File("target/server-data");
			CardImageLoader.deleteAll(data);
			copy(new File("stubs/server-data"), data);
			server = GameServer.start(0, data);
		}
		System.setProperty("playdoll.server", server.base());
		// PATH_BASE 는 JVM 의 첫 테스트에서 정해지므로, 테스트마다 바뀌는 저장소 위치를 그 자리로 돌려 둔다.
		ShadowEnvironment.setExternalStorageDirectory(new File(BaseActivity.PATH_BASE).getParentFile().toPath());
		CardImageLoader.deleteAll(new File(BaseActivity.PATH_BASE));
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

	public Activity waitForActivity(Class<? extends Activity> cls, long ms) {
		waitFor(() -> cls.isInstance(top()), ms);
		return top();
	}

	public void back() {
		top().onBackPressed();
		settle();
	}

	private void step() {
		ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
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
			if(code >= 0) shadowOf(p.get()).callOnActivityResult(code, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			p.restart().resume();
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

	/** Draws the top screen into a PNG. */
	public void screenshot(File png) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		png.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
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
