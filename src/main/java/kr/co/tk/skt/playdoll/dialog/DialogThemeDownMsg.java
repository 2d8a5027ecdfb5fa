/*
 * Titleless panel dialog that asks about a theme download and returns RESULT_OK to its caller when
 * yes is tapped. The intent's "screen" extra fixes portrait or landscape, and its "flag" extra
 * picks the message. Either button closes the dialog. Without yes, the result stays at the
 * Activity default of RESULT_CANCELED.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

public class DialogThemeDownMsg extends BaseActivity implements View.OnClickListener {
	private ImageView icon;
	private ImageView yes;
	private ImageView no;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Any "screen" value other than "port" gives landscape.
		if(getIntent().getStringExtra("screen").equals("port")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.dialog_themedown_msg);
		// init runs after setContentView because it finds its views in that layout.
		init();
		
		icon = (ImageView) findViewById(R.id.dialog_themedown_msg_icon);
		imgHandler.recycleBg(icon);
		icon.setImageDrawable(getIcon());
	}
	
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Applies Theme_Panel on top of the activity theme so the window takes the panel style.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}

	public void init() {
		yes = (ImageView)findViewById(R.id.dialog_themedown_msg_yes);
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
				// Returning false lets the click listener run after the pressed image is set.
				return false;
			}
		});
		
		no = (ImageView)findViewById(R.id.dialog_themedown_msg_no);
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
		
		TextView text = (TextView)findViewById(R.id.dialog_themedown_msg_text);
		int id = 0;
		// "t" selects the first notice text, and any other flag value selects the second.
		if(getIntent().getStringExtra("flag").equals("t")) {
			id = R.string.dialog_themedown_noti1;
		} else {
			id = R.string.dialog_themedown_noti2;
		}
		
		text.setText(getResources().getString(id));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.dialog_themedown_msg_yes:
			// Only yes sets a result, and the finish below runs for both buttons.
			setResult(RESULT_OK);
			break;
		}
		finish();
	}
}
