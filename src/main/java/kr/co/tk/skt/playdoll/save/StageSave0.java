/*
 * Forwards its "file" and "share" extras to StageSave, started for a result. Once that activity
 * returns, it finishes. On an OK result with data it first passes the saved file path back to its
 * own caller. The back key is consumed.
 */
package kr.co.tk.skt.playdoll.save;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;

public class StageSave0 extends BaseActivity {

	/**
	 * Request code that onActivityResult checks to match the StageSave result.
	 */
	private final int SAVE = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Intent newIntent = new Intent(getApplicationContext(), StageSave.class);
		// StageSave is started only when a file path is given.
		if(intent.getStringExtra("file") != null){
			newIntent.putExtra("file", intent.getStringExtra("file"));
			newIntent.putExtra("share", intent.getBooleanExtra("share", false));
			startActivityForResult(newIntent, SAVE);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The caller gets a result only when StageSave returned OK with data, which happens only
		// on the share path.
		if(requestCode == SAVE && resultCode == RESULT_OK && data != null){

			Intent intent = new Intent();
			intent.putExtra("file", data.getStringExtra("file"));
			
			setResult(RESULT_OK, intent);
		}
		// Runs for every result, so this activity closes whether or not a file came back.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK ? true : false;
	}

}
