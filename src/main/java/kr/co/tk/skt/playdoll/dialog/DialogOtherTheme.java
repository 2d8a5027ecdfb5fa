/*
 * Shows six tappable rows as a floating panel and returns the chosen theme number to the caller.
 * init pairs each row layout with its text view, tints the pressed row on touch, and makes the
 * activity the click handler for every row. onClick maps the tapped row to a theme number, puts it
 * in the result extra "theme" with RESULT_OK and closes the panel.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

public class DialogOtherTheme extends BaseActivity implements View.OnClickListener{
	private int theme;
	private ImageView icon;
	/**
	 * textids and layoutids are paired by index, so entry i of each belongs to the same row; init
	 * sizes both view arrays but loops only to layout.length, so the two id arrays must stay the
	 * same length.
	 */
	private int [] textids = {
				R.id.dialog_othertheme_text1,
				R.id.dialog_othertheme_text2,
				R.id.dialog_othertheme_text3,
				R.id.dialog_othertheme_text4,
				R.id.dialog_othertheme_text5,
				R.id.dialog_othertheme_text6
				};
    private int [] layoutids = {
				R.id.dialog_othertheme_layout1,
				R.id.dialog_othertheme_layout2,
				R.id.dialog_othertheme_layout3,
				R.id.dialog_othertheme_layout4,
				R.id.dialog_othertheme_layout5,
				R.id.dialog_othertheme_layout6
				};
    private RelativeLayout [] layout;
	private TextView [] text;
	/**
	 * These values only record the last touch phase in mode.
	 */
	private final int NONE = 0;
	private final int DOWN = 1;
	private final int UP = 2;
	private int mode = NONE;
	/**
	 * The default of 3 is the same value the sixth row returns.
	 */
	public DialogOtherTheme() {
		theme = 3;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_othertheme);
		init();
		icon = (ImageView)findViewById(R.id.dialog_othertheme_icon);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only at creation, so the icon is reloaded each time the
		// panel returns to the front; it relies on onCreate having already found icon.
		imgHandler.recycleBg(icon);
		icon.setImageDrawable(getIcon());
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Forcing Theme_Panel on top of the theme being applied overrides its attributes, so the
		// activity is drawn as a floating panel.
		theme.applyStyle(android.R.style.Theme_Panel,true );
	}
	
	public void init() {
		text = new TextView[textids.length];
		layout = new RelativeLayout[layoutids.length];
		for(int i=0; i<layout.length; i++){
			text[i] = (TextView)findViewById(textids[i]);
			layout[i] = (RelativeLayout)findViewById(layoutids[i]);
			layout[i].setOnClickListener(this);

			// The anonymous listener needs a final copy of the loop index to know which row it
			// belongs to.
			final int id = i;
			layout[i].setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View view, MotionEvent event) {
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							layout[id].setBackgroundResource(R.drawable.playdoll_popup_list_touch);
							text[id].setTextColor(0xff141414);
							mode = DOWN;
							break;
						case MotionEvent.ACTION_UP:
							layout[id].setBackgroundResource(0);
							text[id].setTextColor(0xff3c0f05);
							mode = UP;
							break;
						}
					// Returning false leaves the event unconsumed, so the row's click listener
					// still fires after ACTION_UP.
					return false;
				}
			});
		}
	}

	/**
	 * Rows do not map to themes in order: rows 1 to 6 give 0, 5, 1, 4, 2, 3. An unknown id keeps
	 * the current theme, which starts at 3, and the result is RESULT_OK in every case.
	 */
	public void onClick(View view) {
		int id = view.getId();
		switch(id) {
		case R.id.dialog_othertheme_layout1:
			theme = 0;
			break;
		case R.id.dialog_othertheme_layout2:
			theme = 5;
			break;
		case R.id.dialog_othertheme_layout3:
			theme = 1;
			break;
		case R.id.dialog_othertheme_layout4:
			theme = 4;
			break;
		case R.id.dialog_othertheme_layout5:
			theme = 2;
			break;
		case R.id.dialog_othertheme_layout6:
			theme = 3;
			break;
		}
		Intent i = new Intent();
		i.putExtra("theme", theme);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
	private void touch(int id, int state) {
		RelativeLayout l = null;
		switch(id){
		case R.id.dialog_othertheme_text1:l = layout[0];break;
		case R.id.dialog_othertheme_text2:l = layout[1];break;
		case R.id.dialog_othertheme_text3:l = layout[2];break;
		case R.id.dialog_othertheme_text4:l = layout[3];break;
		case R.id.dialog_othertheme_text5:l = layout[4];break;
		case R.id.dialog_othertheme_text6:l = layout[5];break;
		}
		l.setBackgroundResource(0);
		if(state==1)
			l.setBackgroundResource(R.drawable.playdoll_popup_list_touch);
	}
	
	public void toastMessage(String msg) {
		Toast.makeText(this, "list"+msg, Toast.LENGTH_SHORT).show();
	}
}
