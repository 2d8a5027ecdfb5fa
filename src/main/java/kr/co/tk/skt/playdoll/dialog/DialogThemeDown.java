/*
 * Downloads one or more themes, one at a time, while a dialog shows progress. The intent supplies
 * the screen orientation and a list of theme numbers. A fileDownload object receives the server
 * data for each theme, the progress bar and a Handler. Reports come back through that Handler:
 * progress in bytes, a switch to the next theme, completion, or failure. numList is shared state
 * that holds the themes not yet finished. Back or failure deletes the files and saved versions of
 * those themes and closes the dialog.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.file.fileDownload;

public class DialogThemeDown  extends BaseActivity {
	private ProgressBar bar;
	private Handler handler;
	private fileDownload download;
	private TextView wait;
	private ImageView icon;
	
	private ArrayList<Integer> numList;
	private int theme;
	private ArrayList<Map<String, String>> themeList;
	
	/**
	 * Codes read from msg.what in handleMessage: all done, progress bytes in obj, next theme
	 * number in obj, and failure.
	 */
	private final int MSG_FINISH = 0;
	private final int MSG_PROG = 1;
	private final int MSG_THEME = 2;
	private final int MSG_FAIL = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(getIntent().getStringExtra("screen").equals("port")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.dialog_themedown);
		
		icon = (ImageView) findViewById(R.id.dialog_themedown_icon);
		icon.setImageDrawable(getIcon());
		
		// The order matters. The handler must exist before initBar passes it on, and initTitle
		// fills numList and wait, which initBar then reads.
		initHandler();
		initTitle();
		initBar();
	}
	
	protected void onDestroy() {
		if(download.getThread() != null)
			download.getThread().stop();
		
		System.gc();
		super.onDestroy();
	}
	
protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
	
	private void initBar() {
		bar = (ProgressBar)findViewById(R.id.dialog_themedown_prog);
		
		themeList = new ArrayList<Map<String,String>>();
		for(int i=0;i<numList.size();i++) {
			themeList.add(themeData.getServData(numList.get(i)));
		}
		
		theme = numList.get(0);
		download = new fileDownload(getApplicationContext());
		download.setPath(PATH_THEME, this, themeList, bar, handler);
		download.setMsg(wait);
		download.setDefProg((ProgressBar)findViewById(R.id.dialog_themedown_def_prog));
		download.createDialog();
	}

	public void initTitle() {
		numList = getIntent().getIntegerArrayListExtra("theme");
		theme = numList.get(0);
		
		TextView tTitle = (TextView)findViewById(R.id.dialog_themedown_text_title);
		String msg = tTitle.getText().toString();
		// The "WIFI" placeholder in the title is replaced with the string returned by nwState().
		tTitle.setText(msg.replace("WIFI", nwState()));
		
		setThemeText();
		
		TextView tot = (TextView) findViewById(R.id.dialog_themedown_text_down_max);
		// themesize holds bytes, and dividing by 1024 twice gives MB with one decimal kept. For
		// example, 1300000 gives 1.2398, times 10 rounds to 12, and the text reads "MB / 1.2MB".
		float size = Float.parseFloat(themeData.getServData(theme).get("themesize"));
		size = size/1024/1024;
		size = Math.round(size*10)/(float)10;
		
		tot.setText("MB / "+size+"MB");
		TextView prog = (TextView) findViewById(R.id.dialog_themedown_text_down_prog);
		prog.setText("0");
		
		wait = (TextView) findViewById(R.id.dialog_themedown_text_msg_wait);
	}
	
	private void setThemeText() {
		TextView tTheme = (TextView) findViewById(R.id.dialog_themedown_text_msg_theme);
		int id = 0;
		// Each theme number from 1 to 5 selects its own message string.
		switch(theme) {
			case 1:
				id = R.string.dialog_othertheme_text3;
				break;
			case 2:
				id = R.string.dialog_othertheme_text5;
				break;
			case 3:
				id = R.string.dialog_othertheme_text6;
				break;
			case 4:
				id = R.string.dialog_othertheme_text4;
				break;
			case 5:
				id = R.string.dialog_othertheme_text2;
				break;
		}
		tTheme.setText(getResources().getString(id));
	}

	private void initHandler() {
		handler = new Handler() {
			float size;
			TextView prog = (TextView)findViewById(R.id.dialog_themedown_text_down_prog);
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case MSG_FINISH :
					// RESULT_OK tells the caller that every theme finished.
					setResult(RESULT_OK);
					finish();
					break;
				case MSG_PROG:
					// Progress arrives in bytes as a Float and is shown in MB, rounded to one
					// decimal like the total.
					size = (Float)msg.obj;
					size = size/1024/1024;
					size = Math.round(size*10)/(float)10;
					prog.setText(""+size);
					break;
				case MSG_THEME:
					// Saves the finished theme's server version under "theme" plus its number,
					// then removes it from numList so the back cleanup leaves it alone.
					int i = numList.get(numList.indexOf(theme));
					
					Map<String, String> map = themeData.getServData(i);
					SaveInt("theme"+i,Integer.parseInt(map.get("themeversion")));
					
					numList.remove(numList.indexOf(theme));
					// msg.obj carries the next theme number, whose message, zeroed progress and
					// total size are shown next.
					theme = (Integer)msg.obj;
					setThemeText();
					prog.setText("0");
					
					TextView tot = (TextView) findViewById(R.id.dialog_themedown_text_down_max);
					size = Float.parseFloat(themeData.getServData(theme).get("themesize"));
					size = size/1024/1024;
					size = Math.round(size*10)/(float)10;
					
					tot.setText("MB / "+size+"MB");

					Log.i("d1","@ MSG_THEME");
					break;
				// A theme could not be downloaded: the unfinished themes are dropped as on back.
				case MSG_FAIL:
					onKeyDown(KeyEvent.KEYCODE_BACK, null);
					break;
				}
			}
		};
	}

	

	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ProgressBar def_bar = (ProgressBar)findViewById(R.id.dialog_themedown_def_prog);
			if(def_bar.getVisibility() == View.VISIBLE) {
				def_bar.setVisibility(View.GONE);
			}
			if(download != null) {
				download.cancel();
			}
			if(download.getThread() != null) {
				download.getThread().stop();
			}
			
			int i;
			// Only themes still in numList, meaning not reported finished, lose their theme
			// resources, zip file and folder, and have their saved version reset to 0.
			for(int j=0;j<numList.size();j++) {
				i = numList.get(j);
				themeData.removeThemeRes("theme"+i+"_data");
				themeData.removeThemeRes("theme"+i+"_change");
				themeData.removeThemeRes("theme"+i+"_doll");
				themeData.removeThemeRes("theme"+i+"_thumb");
				themeData.removeThemeRes("theme"+i+"_stage");
				
				CardImageLoader.delete(PATH_THEME+i+"_theme.zip");
				CardImageLoader.deleteAll(new File(PATH_THEME+"theme"+i+"/"));
				SaveInt("theme"+i, 0);
			}
			finish();
			System.gc();
			// Returning true consumes the back key, and any other key returns false.
			return true;
		} else {
			return false;
		}
	}
}
