/*
 * Confirmation popup that deletes the file named by the "path" extra when yes is tapped, and
 * reports RESULT_OK only when every delete step ran. With the "play" extra set, it also removes a
 * folder under PATH_BASE/play named after the file's base name, and the "data" table rows whose
 * playdate equals that name. A "thumb" extra names one more file to delete. No, or any exception,
 * closes the dialog without RESULT_OK.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.sqlite.makeTable;

/**
 *  [ClassName] : DialogDelete.java
 *  [함수설명]
 *	 dialog 삭제 확인 팝업
 */

public class DialogDelete extends BaseActivity implements View.OnClickListener{
	private ImageView icon;
	private ImageView yes,no;
	private TextView text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//screen정보 받아옴
		String screen = getIntent().getStringExtra("screen");
		// Any value other than "port" gives landscape.
		if(screen.equals("port")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Uses the theme download message layout; init replaces its text with the delete message.
		setContentView(R.layout.dialog_themedown_msg);
		
		init();
		icon = (ImageView)findViewById(R.id.dialog_themedown_msg_icon);
		imgHandler.recycleBg(icon);
		icon.setImageDrawable(getIcon());
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
        theme.applyStyle( android.R.style.Theme_Panel, true );
	}

	/**
	 * dialog init
	 * */
	public void init(){
		yes = (ImageView)findViewById(R.id.dialog_themedown_msg_yes);
		yes.setOnClickListener(this);
		// Only swaps the pressed and normal images; returning false keeps onClick firing.
		yes.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					yes.setImageResource(R.drawable.btn_playdoll_popup_yes_touch);
					break;
					
				case MotionEvent.ACTION_UP:
					yes.setImageResource(R.drawable.btn_playdoll_popup_yes_nor);
					break;

				default:
					break;
				}				
				return false;
			}
		});
		no = (ImageView)findViewById(R.id.dialog_themedown_msg_no);
		no.setOnClickListener(this);
		no.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					no.setImageResource(R.drawable.btn_playdoll_popup_no_touch);
					break;
					
				case MotionEvent.ACTION_UP:
					no.setImageResource(R.drawable.btn_playdoll_popup_no_nor);
					break;

				default:
					break;
				}				
				return false;
			}
		});
		
		text = (TextView)findViewById(R.id.dialog_themedown_msg_text);
		text.setText(getResources().getString(R.string.dialog_delete));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_themedown_msg_yes:
			try{
				Intent intent = getIntent();
				String path = intent.getStringExtra("path");
				CardImageLoader.deleteAll(new File(path));
				if(intent.getBooleanExtra("play",false)){
					// For example, "/a/b/abc.png" becomes "abc", the name used for the play folder
					// and the playdate rows.
					path = path.substring(path.lastIndexOf("/") + 1);
					path = path.substring(0, path.lastIndexOf("."));
					CardImageLoader.deleteAll(new File(PATH_BASE+"play/"+path+"/"));
					makeTable mt = new makeTable(getApplicationContext());
					SQLiteDatabase db = mt.getReadableDatabase();
					db = mt.getWritableDatabase();
					// Removes every row whose playdate equals the base name.
					db.delete("data", "playdate=?", new String[]{path});
					db.close();
					mt.close();
				}
				if(intent.getStringExtra("thumb") != null){
					CardImageLoader.deleteAll(new File(intent.getStringExtra("thumb")));
				}
			}catch(Exception e){
				// A failed delete closes without RESULT_OK, so the caller does not take it as done.
				finish();
				return;
			}
			// Reached only when all deletes above finished without an exception.
			setResult(RESULT_OK);

			break;

		default:
			// The no button falls through to finish without setting a result.
			break;
		}
		finish();
	}


}
