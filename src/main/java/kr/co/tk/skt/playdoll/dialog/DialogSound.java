/*
 * Activity shown as a titleless panel dialog that asks about sound, with yes and no image buttons.
 * onCreate sets the layout and wires both buttons through init. It then runs imgHandler.recycleBg
 * on the icon view before setting the icon from getIcon. A click on either button finishes the
 * activity, and only yes first sets the music volume through volumeControl.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

public class DialogSound extends BaseActivity implements View.OnClickListener {
	private ImageView icon;
	private ImageView yes;
	private ImageView no;
	
	/**
	 * Sets the music stream to half its maximum using integer division, so a maximum of 15 gives
	 * 7. FLAG_SHOW_UI makes the system volume panel appear.
	 */
	private void volumeControl() {
		AudioManager aMgr = (AudioManager)getBaseContext().getSystemService(AUDIO_SERVICE);
		int volValue = aMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
		aMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volValue, AudioManager.FLAG_SHOW_UI);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sound);
		// init must come after setContentView because it looks up the button views in that layout.
		init();
		
		icon = (ImageView) findViewById(R.id.dialog_sound_icon);
		imgHandler.recycleBg(icon);
		icon.setImageDrawable(getIcon());
	}
	
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Applying Theme_Panel with force set to true overrides matching attributes of the
		// activity theme, so the window takes the panel style.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
	/**
	 * dialog_sound 화면을 초기화한다.
	 */
	public void init() {
		yes = (ImageView)findViewById(R.id.dialog_sound_yes);
		yes.setOnClickListener(this);
		yes.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:		//  눌렸을때
						yes.setImageResource(R.drawable.btn_playdoll_popup_yes_touch);
						break;
					case MotionEvent.ACTION_UP:			//  놓였을때
						yes.setImageResource(R.drawable.btn_playdoll_popup_yes_nor);
						break;
				}
				// Returning false leaves the event unconsumed, so the click listener still
				// receives the tap after the image is swapped.
				return false;
			}
		});
		
		no = (ImageView)findViewById(R.id.dialog_sound_no);
		no.setOnClickListener(this);
		no.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:		//  눌렸을때
						no.setImageResource(R.drawable.btn_playdoll_popup_no_touch);
						break;
					case MotionEvent.ACTION_UP:			//  놓였을때
						no.setImageResource(R.drawable.btn_playdoll_popup_no_nor);
						break;
				}
				return false;
			}
		});
	}

	/**
	 * 클릭을 했을때 작업을 정의하는 곳
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.dialog_sound_yes:
			volumeControl();
			break;
		}
		// Runs for every click, so no closes the dialog without changing the volume.
		finish();
	}
	
	/**
	 * 메세지를 토스트 형식으로 화면에 출력한다.
	 * @param msg 화면에 토스트형식으로 출력할 메세지
	 */
	public void toastMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
