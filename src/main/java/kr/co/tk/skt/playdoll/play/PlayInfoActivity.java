/*
 * Shows a help screen with two image buttons that act as a dismiss control. Each button's image
 * switches between a normal and a touched drawable as it is pressed and released. A click plays a
 * select sound, stores a true "playInfo" flag and finishes with RESULT_OK. Clicks less than 800 ms
 * apart are ignored. Any button closes the screen the same way.
 */
package kr.co.tk.skt.playdoll.play;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

public class PlayInfoActivity extends BaseActivity implements OnClickListener {

	/**
	 * Row 0 holds the view ids, row 1 the normal drawables and row 2 the touched drawables, with
	 * one column per button.
	 */
	private int[][] btnRes = {
			{ R.id.playinfo_btn_top, R.id.playinfo_btn_bottom },
			{ R.drawable.playdoll_help_btn06_nor, R.drawable.playdoll_help_btn07_nor },
			{ R.drawable.playdoll_help_btn06_touch, R.drawable.playdoll_help_btn07_touch } };

	/**
	 * Sized from the number of view ids, so adding a column to btnRes adds a button.
	 */
	private ImageView[] btn = new ImageView[btnRes[0].length];
	
	/**
	 * Time in milliseconds of the last accepted click; it starts at 0, so the first click always
	 * passes.
	 */
	private long click;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_info);

		init();
	}

	/**
	 * 화면 초기화
	 */
	private void init() {
		for (int i = 0; i < btn.length; i++) {
			btn[i] = (ImageView) findViewById(btnRes[0][i]);
			btn[i].setOnClickListener(this);

			// Copied to a final local so each listener keeps its own button index.
			final int idx = i;
			btn[i].setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						btn[idx].setImageResource(btnRes[1][idx]);
						break;
					case MotionEvent.ACTION_DOWN:
						btn[idx].setImageResource(btnRes[2][idx]);
						break;
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// receives the tap.
					return false;
				}
			});
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// For example, if the last click was at 10,000 ms, a click at 10,500 ms is ignored and one
		// at 10,801 ms is accepted.
		if((System.currentTimeMillis() - click) > 800){
			click = System.currentTimeMillis();
			audio.startSound("e_select");
			SaveBoolean("playInfo", true);
			setResult(RESULT_OK);
			finish();
		}
		
	}
}
