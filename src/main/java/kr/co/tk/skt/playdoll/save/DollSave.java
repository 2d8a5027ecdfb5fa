/*
 * Shows a saved doll image, loaded from the file path in the "file" extra. It then closes itself
 * on a timer. Without the "share" extra it plays a guide sound and finishes after 2.5 seconds.
 * With "share" it shows the QR and title views and captures the whole layout as a PNG under
 * PATH_SHARE after 350 ms. That file's path goes back through setResult. The back key is
 * swallowed, so the timer is the only way this screen closes. The sound is stopped on pause and
 * the image is cleared on destroy.
 */
package kr.co.tk.skt.playdoll.save;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.util.CanvasSave;

/**
 * 인형 저장 결과 화면
 */
public class DollSave extends BaseActivity {
	
	private Intent intent;
	private ImageView img = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dollsave);
		
		intent = getIntent();

		img = (ImageView)findViewById(R.id.dollsave_img_save);
		// With no "file" extra the image view keeps its layout content and the timers still run.
		if(intent.getStringExtra("file") != null){
			img.setImageBitmap(imgHandler.getFileBitmap(intent.getStringExtra("file")));
		}
		
		// Each branch ends with finish called from a timer task, which then ends the timer.
		final Timer timer = new Timer();
		
		// The "share" extra defaults to false, so a caller that omits it gets the save-only path.
		if(!intent.getBooleanExtra("share", false)){
			audio.startSound("apk_custom_save", "guide");
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					finish();
					timer.cancel();
				}
			}, 2500L);	
		}else{
			
			ImageView qr = (ImageView)findViewById(R.id.dollsave_img_qr);
			ImageView title = (ImageView)findViewById(R.id.dollsave_img_title);
			qr.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			
			final RelativeLayout layout = (RelativeLayout)findViewById(R.id.dollsave_layout);
			// The 350 ms delay lets the QR and title views, just made visible, be drawn before the
			// layout is captured.
			timer.schedule(
					new TimerTask(){
						@Override
						public void run() {
							// Any earlier share image with the same name is deleted first, so each
							// capture writes fresh.
							File f = new File(PATH_SHARE + "인형" + ".png");
							if(f.exists()) f.delete();
							CanvasSave s = new CanvasSave(getApplicationContext(), PATH_SHARE);
							s.saveView(layout, "인형", ".png");
							
							// Replaces the launch intent with a new one that carries only the
							// saved file path for the caller.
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
		audio.stopSound("apk_custom_save");
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key and passes every other key through as unhandled.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : false;
	}
	
	@Override
	protected void onDestroy() {
		
		// Frees the displayed bitmap before the view reference is dropped.
		imgHandler.imgClear(img);
		img = null;
		System.gc();
		
		super.onDestroy();
	}

}
