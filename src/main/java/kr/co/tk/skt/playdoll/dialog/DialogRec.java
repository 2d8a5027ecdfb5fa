/*
 * Runs the panel shown after a recording, with play, save, share and delete buttons. A dim-screen
 * wake lock is held from creation until exit. The title field is prefilled from the caller's
 * "name" extra, a story label and a count from CardImageLoader. Save and share each run on a
 * worker thread that keeps a progress dialog up for at least 1.5 seconds. Share zips the recording
 * and opens DialogShare for ENCODING; on success ViewPlay is run with encoding for PLAY, and the
 * returned video is offered through a send chooser. Back and delete return "save", plus nick and
 * title once saved.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.thread.BaseThread;
import kr.co.tk.skt.playdoll.util.FileMakeZip;
import kr.co.tk.skt.playdoll.view.ViewPlay;

public class DialogRec extends BaseActivity implements View.OnClickListener{
	private PowerManager.WakeLock wakeLock;
	/**
	 * btnId, btnTouch and btnNor are parallel: entry i of each gives the view id, pressed image
	 * and normal image of the same button, so their order must match.
	 */
	private int [] btnId = {
		R.id.dialog_rec_play,
		R.id.dialog_rec_save,
		R.id.dialog_rec_share,
		R.id.dialog_rec_del
	};
	private int [] btnTouch = {
		R.drawable.btn_playdoll_popup_play_touch,
		R.drawable.btn_playdoll_popup_save_touch,
		R.drawable.btn_playdoll_popup_share_touch,
		R.drawable.btn_del_touch
	};
	private int [] btnNor = {
		R.drawable.btn_playdoll_popup_play_nor,
		R.drawable.btn_playdoll_popup_save_nor,
		R.drawable.btn_playdoll_popup_share_nor,
		R.drawable.btn_del_nor
	};
	/**
	 * This array is sized from btnId when the object is built, and init fills it.
	 */
	private ImageView [] btn = new ImageView[btnId.length];
	/**
	 * isShare blocks a second share until the ENCODING result comes back.
	 */
	private boolean isShare;
	private boolean saved;
	/**
	 * These request codes tell the two results apart in onActivityResult.
	 */
	private final int ENCODING = 1000;
	private final int PLAY = 2000;
	private Intent intent;
	private TextView nick;
	private EditText subject;
	private ImageView icon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_rec);
		
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// Held from creation. Back and delete release it and null it, so a second exit path never
		// releases it twice; onDestroy releases it when the screen closes any other way.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SECUEYE");
		wakeLock.acquire();
		
		init();

		icon = (ImageView)findViewById(R.id.dialog_rec_icon);
		icon.setImageDrawable(getIcon());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The sound started at the end of a save is stopped when the panel leaves the front.
		audio.stopSound("apk_stage_save_icon");
	}
	
	@Override
	protected void onDestroy() {
		if(wakeLock != null) {
			wakeLock.release();
			wakeLock=null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(wakeLock != null) {
				wakeLock.release();
				wakeLock=null;
			}
			
			ret = true;
			CardImageLoader.deleteAll(new File(PATH_SHARE));
			Intent i = new Intent();
			// The result always carries "save"; checkSave adds nick and title only after a save.
			i.putExtra("save", saved);
			checkSave(i);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		return ret ; 
	}
	
	/**
	 * The title is read from the field when the panel exits, so it includes the placeholder
	 * SaveThread puts in for an empty title.
	 */
	private void checkSave(Intent i) {
		if(saved){
			i.putExtra("nick", nick.getText().toString());
			i.putExtra("title", subject.getText().toString());
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		theme.applyStyle(android.R.style.Theme_Panel,true );
	}
	
	public void init() {
		for(int i=0; i<btn.length; i++) {
			btn[i] = (ImageView)findViewById(btnId[i]);
			btn[i].setOnClickListener(this);
			final int id = i;
			btn[i].setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View view, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						btn[id].setImageResource(btnTouch[id]);
						break;
					case MotionEvent.ACTION_UP:
						btn[id].setImageResource(btnNor[id]);
						break;
					}
					// Returning false lets the click listener still run after the image swap.
					return false;
				}
			});
		}
		
		subject = (EditText)findViewById(R.id.dialog_rec_subject);
		subject.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					subject.setBackgroundResource(R.drawable.playdoll_setting_input_touch);
					break;
				case MotionEvent.ACTION_UP:
					// On release the normal background is set first, then the release background,
					// which is the one that remains.
					edtReset();
					subject.setBackgroundResource(R.drawable.playdoll_setting_input_release);
					break;
				}
				return false;
			}
		});
		nick = (TextView)findViewById(R.id.dialog_rec_nick);
		intent = getIntent();
		CardImageLoader loader = new CardImageLoader();
		// name is read without a null check, so the caller must supply it; only the exact string
		// "나" is replaced with a localized label.
		String name = intent.getStringExtra("name");
		if(name.equals("나"))
			name = getString(R.string.dialog_rec_my);
		// With name "Kim" and three entries from getHousePlay, the title becomes "Kim", then the
		// story label, then "3".
		subject.setText(name + getString(R.string.dialog_rec_story) + loader.getHousePlay().size());
		// The title is capped at 20 characters for edits made in the field.
		subject.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		nick.setText(GetString("nick"));
	}
	
	public void edtReset() {
		subject.setBackgroundResource(R.drawable.playdoll_setting_input_nor);
	}

	/**
	 * One timestamp covers all four buttons, so pressing save 500 ms after play is ignored.
	 */
	private long lastClickTime;
	public void onClick(View view) {
		long now = System.currentTimeMillis();
		// Clicks within 800 ms of the last accepted one are ignored. lastClickTime starts at 0, so
		// the first click always passes.
		if(now - lastClickTime > 800){
			lastClickTime = System.currentTimeMillis();
			audio.startSound("e_select");
			switch(view.getId()) {
			case R.id.dialog_rec_play: // PLAY
				play();
				break;
			case R.id.dialog_rec_save: // save
				save();
				break;
			case R.id.dialog_rec_share: // share
				share();
				break;
			case R.id.dialog_rec_del: // del
				del();
				break;
			}
		}
	}
	
	/**
	 * This takes the same exit steps as Back, including releasing and nulling the wake lock.
	 */
	private void del() {
		if(wakeLock != null) {
			wakeLock.release();
			wakeLock=null;
		}
		
		CardImageLoader.deleteAll(new File(PATH_SHARE));
		Intent i = new Intent();
		i.putExtra("save", saved);
		checkSave(i);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private void play() {
		// theme defaults to 0 when the caller gave none; ViewPlay is started without a request
		// code, so no result comes back here.
		int theme = intent.getIntExtra("theme", 0);
		Intent i = new Intent(getApplicationContext(), ViewPlay.class);
		i.putExtra("file", intent.getStringExtra("file"));
		i.putExtra("flag", "p");
		i.putExtra("theme", theme);
		startActivity(i);
	}
	
	private void share() {
		if(!isShare){
			isShare = true;
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getResources().getString(R.string.wait_msg));
			d.setCancelable(false);
			d.show();
			long diff = System.currentTimeMillis();
			ShareThread t = new ShareThread();
			t.setDialog(d);
			t.setDiff(diff);
			t.start();
		}
	}
	
	/**
	 * Runs off the main thread. It waits 100 ms, builds the DialogShare intent with the theme as a
	 * String, zips the recording, pads the wait, closes the dialog and then opens DialogShare for
	 * ENCODING.
	 */
	private class ShareThread extends BaseThread{
		private ProgressDialog d;
		private long diff;
		public void run() {
			try{
				Thread.sleep(100);
			}catch(Exception e){}
			Intent i = new Intent(getApplicationContext(), DialogShare.class);
			i.putExtra("screen", "land");
			i.putExtra("type", "2");
			i.putExtra("flag", "m");
			int theme = intent.getIntExtra("theme", 0);
			i.putExtra("theme", theme+"");
			String f = intent.getStringExtra("file");
			// The recording folder PATH_BASE + "play/" + f holds audio.3qp and data.xml, and the
			// thumbnail sits at PATH_BASE + f + ".jpg".
			String path = PATH_BASE+"play/"+f;
			Log.i("d1", "@ DialogRec >> share >> path >> "+path);
			ArrayList<String> list = new ArrayList<String>();
			list.add(path+"/audio.3qp");
			list.add(path+"/data.xml");
			i.putExtra("file1", PATH_BASE+f+".jpg");
			i.putExtra("file2", zipFile(list,f));
			i.putExtra("title", subject.getText().toString());
			// keep the progress dialog up for at least 1.5 seconds
			diff = System.currentTimeMillis() - diff;
			// diff was stamped in share(), so it includes the 100 ms sleep: 400 ms elapsed gives a
			// 1100 ms sleep, and 2000 ms elapsed gives 10 ms.
			if(diff < 1500) diff = 1500 - diff; else diff = 10;
			try{
				Thread.sleep(diff);
			}catch(Exception e){}
			if(d!=null){
				d.dismiss();
				d = null;
			}
			startActivityForResult(i, ENCODING);
			stop();
			Log.i("d1", "@ ViewPlay >> shareThread >> run >> "+d);
		}
		
		/**
		 * Adds each path from the caller's "list" extra that is not already in list, creates the
		 * play folder if needed, and zips everything into PATH_BASE + "play/" + f + ".zip", which
		 * it returns; the "list" extra must be present.
		 */
		private String zipFile(ArrayList<String> list, String f) {
			ArrayList<String> pathList = intent.getStringArrayListExtra("list");
			for(int i=0; i<pathList.size(); i++){
				String p = pathList.get(i);
				if(!list.contains(p))
					list.add(p);
			}
			String p = PATH_BASE+"play/"+f+".zip";
			File file = new File(PATH_BASE+"play/");
			if(!file.exists())
				file.mkdirs();
			for(int i=0; i<list.size(); i++)
				Log.i("d1", "@ DialogRec >> list >> "+list.get(i));
			FileMakeZip zip = new FileMakeZip(list, p);
			zip.pZip();
			return p;
		}

		public void setDialog(ProgressDialog d) {
			this.d = d;
		}

		public void setDiff(long diff) {
			this.diff = diff;
		}
	}
	
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// isShare is cleared on any ENCODING result, cancelled ones included, so sharing can be
		// tried again.
		if(req == ENCODING)
			isShare = false;
		if(res == Activity.RESULT_OK){
			switch(req){
			case ENCODING:
				// On a successful share, the recording is replayed in ViewPlay with encoding set,
				// and its result comes back as PLAY.
				int theme = intent.getIntExtra("theme", 0);
				Intent i = new Intent(getApplicationContext(), ViewPlay.class);
				i.putExtra("file", intent.getStringExtra("file"));
				i.putExtra("flag", "p");
				i.putExtra("theme", theme);
				i.putExtra("encoding", true);
				startActivityForResult(i, PLAY);
				break;
			case PLAY:
				// The YouTube toast appears only when getLanguage returns "한국어".
				if(getLanguage().equals("한국어"))
					Toast.makeText(getApplicationContext(), R.string.share_youtube, Toast.LENGTH_SHORT).show();
				// This local intent hides the field of the same name inside this case; the PLAY
				// result's "file" extra must hold the video path sent as video/mp4.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("video/mp4");
				Uri u = Uri.fromFile(new File(data.getStringExtra("file")));
				String msg = getString(R.string.dialog_rec_make_play);
				intent.putExtra(Intent.EXTRA_TITLE, msg);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.putExtra(Intent.EXTRA_STREAM, u);
				startActivity(Intent.createChooser (intent, "video"));
				break;
			}
		}
	}

	public void save() {
		// A second press only shows a toast, because saved stays true.
		if(!saved){
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getResources().getString(R.string.wait_msg));
			d.setCancelable(false);
			d.show();
			long diff = System.currentTimeMillis();
			SaveThread t = new SaveThread();
			t.setDiff(diff);
			t.setDialog(d);
			t.start();
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.dialog_rec_save), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes no files itself: it sets saved so the exit result carries nick and title, pads the
	 * wait to 1.5 seconds, then shows a toast and plays a sound.
	 */
	private class SaveThread extends BaseThread{
		private ProgressDialog d;
		private long diff;
		/**
		 * This Handler is built while save() runs on the main thread, so its posted runnables run
		 * there.
		 */
		private Handler h = new Handler();
		public void run() {
			String t = subject.getText().toString();
			// An empty title is replaced with a placeholder on the main thread through h, so a
			// returned title is never blank.
			if(t == null || t.equals(""))
				h.post(new Runnable(){
					public void run() {
						subject.setText(getString(R.string.dialog_rec_notitle));
					}
				});
			// saved is set before the wait, so a later save press only shows the toast.
			saved = true;
			diff = System.currentTimeMillis() - diff;
			if(diff < 1500) diff = 1500 - diff; else diff = 10;
			try{
				Thread.sleep(diff);
			}catch(InterruptedException e){}
			d.dismiss();
			d = null;
			h.post(new Runnable(){
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.play_play_save, Toast.LENGTH_SHORT).show();
				}
			});
			audio.startSound("apk_stage_save_icon", "guide");
			stop();
		}

		public void setDiff(long diff) {
			this.diff = diff;
		}

		public void setDialog(ProgressDialog d) {
			this.d = d;
		}
	}
}
