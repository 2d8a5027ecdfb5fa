/*
 * Shows a captured stage image read from the "file" extra, scaled to 747 by 412. It then closes on
 * a timer. Without "share" it plays a capture sound and finishes after 2.6 seconds. With "share"
 * it makes the QR and title views visible. After 350 ms it saves the whole layout as a PNG under
 * PATH_SHARE and returns that path through setResult. The back key is consumed, so only the timer
 * ends the screen. The sound stops in onPause, and the image is cleared in onStop rather than
 * onDestroy.
 */
package kr.co.tk.skt.playdoll.save;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.util.CanvasSave;

public class StageSave extends BaseActivity {

	private Intent intent;
	private ImageView img;
	/**
	 * Holds the full-size bitmap only until the scaled copy is made.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.stagesave);
		
		img = (ImageView)findViewById(R.id.stagesave_img_save);

		intent = getIntent();
		
		// Without the "file" extra nothing is loaded and the image view keeps its layout content.
		if(intent.getStringExtra("file") != null){
			bitmap = imgHandler.getFileBitmap(intent.getStringExtra("file"));
			// Draws a fixed 747 by 412 scaled copy, which lets the loaded bitmap be recycled right
			// after, unless it already had that size and is itself shown.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 747, 412, true);
			img.setImageBitmap(scaled);
			if(scaled != bitmap) imgHandler.recycleBitmap(bitmap);
		}
		
		// Used inside the tasks without being declared final, which compiles because it is never
		// reassigned.
		Timer timer = new Timer();
		
		// A missing "share" extra counts as false and selects the timed-close path.
		if(!intent.getBooleanExtra("share", false)){
			audio.startSound("apk_stage_capture", "controll");
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					finish();
					timer.cancel();
				}
			}, 2600L);
		}else{
			
			ImageView qr = (ImageView)findViewById(R.id.stagesave_img_qr);
			qr.setVisibility(View.VISIBLE);
			ImageView title = (ImageView)findViewById(R.id.stagesave_img_title);
			title.setVisibility(View.VISIBLE);
			
			final RelativeLayout layout = (RelativeLayout)findViewById(R.id.stagesave_layout);
			// Delayed so the newly visible QR and title are drawn before the layout is captured.
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					// Any previous stage share file is removed first, so the capture writes fresh.
					File f = new File(PATH_SHARE + "무대" + ".png");
					if(f.exists()) f.delete();
					
					CanvasSave s = new CanvasSave(getApplicationContext(), PATH_SHARE);
					s.saveView(layout, "무대", ".png");
					
					// The result intent carries only the saved path, not the original extras.
					intent = new Intent();
					intent.putExtra("file", s.getFile());
					setResult(RESULT_OK, intent);
					
					finish();
					timer.cancel();
				}
			}, 350L);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		audio.stopSound("apk_stage_capture");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true only for back, which blocks it; every other key returns false.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : false;
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Clearing in onStop frees the image as soon as the screen is hidden.
		imgHandler.imgClear(img);
		img = null;
		System.gc();
	}
}
