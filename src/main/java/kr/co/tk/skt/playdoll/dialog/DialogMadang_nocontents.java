package kr.co.tk.skt.playdoll.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

public class DialogMadang_nocontents extends BaseActivity{
	
private ImageView icon;
	private Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//screen정보 받아옴
		String screen = getIntent().getStringExtra("screen");
		if(screen.equals("port")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		setContentView(R.layout.dialog_madnag_nocontents);
		icon = (ImageView)findViewById(R.id.dialog_madang_nocontents_icon);
		initTexT();
		
		// The dialog closes itself with RESULT_OK 1500 ms after it is created. onDestroy ends the
		// timer, so a closed or recreated dialog is not finished by it.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				setResult(Activity.RESULT_OK);
				finish();
			}
		},1500);
	}

	/**
	 * [Func] 텍스트 셋팅 인텐트에서 받아온 텍스트를 셋팅
	 * */
	private void initTexT(){
		Intent intent = getIntent();
		
		TextView text = (TextView)findViewById(R.id.dialog_madang_nocontents_text);
		
		/**
		 * 전달받은 빈화면 텍스트  있으면 그 텍스트로 셋팅
		 * */
		String t = intent.getStringExtra("text");
		if(t != null){
			text.setText(t);
		/**
		 * 없으면 기본 텍스트 셋팅
		 * */
		}else{
			text.setText(getResources().getString(R.string.dialog_madang_nocontents_msg));
		}
		
	}
	
	/**
	 * [Func] 백버튼 다이얼로그 종료안되게
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so only the timer can close the dialog; other keys are returned as not
		// handled.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The icon is set again on every resume, not only once in onCreate.
		imgHandler.recycleBg(icon);
		icon.setImageDrawable(getIcon());
	}
	
	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
        // Panel style is applied on top of the activity theme so the screen shows as a popup.
        theme.applyStyle( android.R.style.Theme_Panel, true );
	}
	
	
	
}
