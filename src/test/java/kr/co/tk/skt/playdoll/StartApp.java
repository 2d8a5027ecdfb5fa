package kr.co.tk.skt.playdoll;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the host taps the launcher icon, lets the app run, then prints the screen it
 * reached with its visible texts and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone(true);
		phone.launch();
		Activity a = phone.idle(Long.getLong("seconds", 5) * 1000);
		System.out.println("Reached: " + a.getClass().getName());
		System.out.println(phone.texts());
		phone.screenshot(new File("target/screen.png"));
		System.out.println("Screen saved to target/screen.png");
	}
}
