/*
 * Plays back a saved puppet show: a scene list from data.xml gives one background, one duration
 * and a set of placed doll images for each scene, and the scenes run in time with an audio track.
 * The data comes from a local play folder (flag "m" or "p") or from a data.zip that is downloaded
 * and unpacked (flag "w"). Setup runs in a fixed order: onCreate starts InitThread, which posts
 * MSG_INIT; msgInit builds the views and posts MSG_PARSE after a delay; ParserThread decodes every
 * bitmap and posts MSG_PARSE_END; that handler either calls play() or asks for missing themes to
 * be downloaded. During playback PlayThread posts one MSG_PLAY per scene. The handler shows that
 * scene and advances playCount, and the two sides hand off through the shared isMsgPlay flag. When
 * isEncoding is set, the same playback is also recorded to encodingPath and then shared or
 * returned to the caller.
 */
package kr.co.tk.skt.playdoll.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.dialog.DialogDelete;
import kr.co.tk.skt.playdoll.dialog.DialogShare;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDown;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDownMsg;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.ffmpeg.Recoding;
import kr.co.tk.skt.playdoll.file.BaseFileDownload;
import kr.co.tk.skt.playdoll.file.UnZipFile;
import kr.co.tk.skt.playdoll.file.fileControll;
import kr.co.tk.skt.playdoll.image.ImageViewPlayer;
import kr.co.tk.skt.playdoll.image.ImageViewTouch;
import kr.co.tk.skt.playdoll.server.Ip;
import kr.co.tk.skt.playdoll.sqlite.makeTable;
import kr.co.tk.skt.playdoll.thread.BaseThread;
import kr.co.tk.skt.playdoll.util.DownHtml;
import kr.co.tk.skt.playdoll.util.FileMakeZip;
import kr.co.tk.skt.playdoll.util.MyXmlPullParser;
import kr.co.tk.skt.playdoll.util.WebImgLoad;

/**
 * Activity that shows the player screen and handles clicks on the seven bottom buttons and on the
 * nickname text.
 */
public class ViewPlay extends BaseActivity implements OnClickListener{

	/* member */
	private MyXmlPullParser parser;
	/**
	 * Acquired in onCreate and released in onDestroy, so the screen stays on, dimmed, for as long
	 * as this screen exists.
	 */
	private WakeLock wakeLock;
		
	/**
	 * Runs once at startup; init() and msgInit() return early when it is null or has stopped, so
	 * stopping it with the back key cancels view setup.
	 */
	private InitThread initThread;
	/**
	 * Raw XML text; each place that loads it clears it again right after the parser is built.
	 */
	private String xml;
	/**
	 * flag comes from the intent extra "flag" and picks the mode ("m", "w" or "p"); playdate is
	 * the key DBCheck looks up; phone and myphone are compared to decide ownership of a web item.
	 */
	private String playdate, nick, title, date, audioPath, thumb, seq, 
		phone, myphone, flag, filename;
	/**
	 * Points at the folder that holds data.xml; fromHouse and SetInit set it, and initParser reads
	 * it in web mode.
	 */
	private fileControll fc;
	/**
	 * Working folder for web mode: data.zip is downloaded and unpacked here, and fromWeb and the
	 * back key empty it.
	 */
	private String dirPath = PATH_BASE + "web/";
	/**
	 * Output file of a recording; onDestroy deletes it unless the caller asked for encoding,
	 * because in that case its path is the result handed back.
	 */
	private final String encodingPath = PATH_SHARE + "play.mp4";
	/**
	 * Theme number from the intent; ShareThread passes it on to the share dialog.
	 */
	private int theme;
	/**
	 * Theme numbers whose images could not be read while decoding; when it is not empty,
	 * msgParseEnd opens the theme download dialog instead of starting playback.
	 */
	private ArrayList<Integer> noTheme;
	
	/**
	 * Time of the last accepted click, used by onClick to ignore taps that come within 800 ms of
	 * it.
	 */
	private long click;
		
	/* dimension */
	private float x_ratio, y_ratio;
	
	/* timer */
	private Chronometer timer;
	
	/* image multi touch */
	private ImageViewPlayer imgPlayer;
	/**
	 * Key is the scene index 0..n-1 and the value is that scene's doll views; its size becomes
	 * totalCount when playback starts.
	 */
	private Map<Integer, ArrayList> imgMap;
	/**
	 * isTab is true when the parsed tab value is "1" and selects the 1.25/1.28 divisors; init
	 * stays false until parsing is done, and the player's touch listener ignores events until
	 * then.
	 */
	private boolean isTab, init;
	
	/* audio */
	private MediaPlayer audioPlayer;
	
	/* file parser */
	private ArrayList path, bg, timeList = new ArrayList();
	/**
	 * Map an absolute image path to its decoded bitmap, so a path repeated in the list is decoded
	 * only once.
	 */
	private Map<String, Bitmap> pathMap, bgMap;
	
	/* bottom */
	private RelativeLayout bottomLayout; 
	private TextView lastTime, textId, textDate;
	/**
	 * Time of the last touch on the player or a button; msgBottom hides the bar once 3 s have
	 * passed since then.
	 */
	private long touch;
	/**
	 * Made in onResume and cancelled in onPause, so the bottom bar is only updated while the
	 * screen is in front.
	 */
	private Timer bottomTimer;
	/**
	 * Disabled for user input; initParser sets its maximum to the show length, and imgPlayer gets
	 * it to move during playback.
	 */
	private SeekBar seekBar;
	
	/* loading */
	private LinearLayout layoutWait, layoutLoad;
	/**
	 * Dismissed in onDestroy when set.
	 */
	private ProgressDialog dialog;
	
	
	// for play
	private int[] btnId = {R.id.view_play_btn1, R.id.view_play_btn2, R.id.view_play_btn3,
			R.id.view_play_btn4, R.id.view_play_btn_play, R.id.view_play_btn_stop, R.id.view_play_btn_pause};
	
	/**
	 * Pressed images, at the same index as btnId; btnNor holds the normal images.
	 */
	private int[] btnTouch = {R.drawable.playdoll_view_menu01_touch, R.drawable.playdoll_view_menu02_touch,
			R.drawable.playdoll_view_menu03_touch, R.drawable.playdoll_view_menu04_touch, 
			R.drawable.btn_player_play_touch, R.drawable.btn_player_stop01_touch,
			R.drawable.btn_player_stop02_touch };
	
	private int[] btnNor = { R.drawable.playdoll_view_menu01_nor, R.drawable.playdoll_view_menu02_nor,
			R.drawable.playdoll_view_menu03_nor, R.drawable.playdoll_view_menu04_nor, 
			R.drawable.btn_player_play_nor, R.drawable.btn_player_stop01_nor, R.drawable.btn_player_stop02_nor};
	
	/**
	 * Indices into btn, btnId, btnTouch and btnNor; OK and NO are the 1/0 values stored for scrap
	 * and recommend.
	 */
	private final int RE =0;
	private final int SCRAP = 1;
	private final int SHARE = 2;
	private final int DEL = 3;
	private final int PLAY = 4;
	private final int STOP = 5;
	private final int PAUSE = 6;
	private final int OK = 1;
	private final int NO= 0;	
	
	/**
	 * Filled by init() in the order of btnId.
	 */
	private ImageView[] btn = new ImageView[btnId.length];
	
	/* handler messages */
	private final int MSG_PLAY = 0;
	/**
	 * Codes that handleMessage dispatches.
	 */
	private final int MSG_STOP = 1;
	private final int MSG_PARSE = 2;
	private final int MSG_BOTTOM = 3;
	private final int MSG_PARSE_END = 4;
	private final int MSG_INIT = 5;
	private final int MSG_ENCODING_DIALOG = 6;
	
	/* request codes */
	private final int WEBDELETE = 2500;
	/**
	 * Request codes for startActivityForResult, handled in onActivityResult.
	 */
	private final int DELETE = 1000;
	private final int THEME_DOWN_MSG = 2000;
	private final int THEME_DOWN_COMPLETE = 3000;
	private final int ENCODING = 4000;
	
	// for web
	private makeTable mt;
	/**
	 * Opened by DBCheckWeb in web mode and kept open for the insert, update or delete made when
	 * the screen closes.
	 */
	private SQLiteDatabase db;
	private WebImgLoad load;
	/**
	 * Scrap and recommend state of the current web item, taken from its database row or (0,0) when
	 * there is none.
	 */
	contentFlag Cflag;
	/**
	 * sort and state go back to the caller; selectcount is the number of rows found, which picks
	 * insert or update; oldRecomm is the recommend value at load time and is compared in
	 * NetworkSend.
	 */
	private int sort, state, selectcount, oldRecomm;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Asks the Dalvik VM to aim for a 0.51 heap utilization, since every scene bitmap is
		// decoded up front.
		VMRuntime.getRuntime().setTargetHeapUtilization(0.51f);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.view_play);
		
		// SCREEN_DIM_WAKE_LOCK keeps the screen on (possibly dimmed) while the wake lock is held.
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SECUEYE");
		wakeLock.acquire();
		
		// Must come before InitThread starts, because that thread posts MSG_INIT to this handler.
		initHandler();
		
		imgPlayer = (ImageViewPlayer)findViewById(R.id.view_play_screen);
		Bitmap bg = imgHandler.getResourceBitmap(R.drawable.playdoll_default_bg_h);
		// The default background is scaled to 800x450 and the source is recycled unless it is already that size.
		Bitmap scaledBg = imgHandler.getScaleBitmap(bg, 800, 450);
		if(scaledBg != bg) imgHandler.recycleBitmap(bg);
		imgPlayer.setBackgroundDrawable(imgHandler.getDrawable(scaledBg));
		
		// Start time for the loading screen; msgInit turns it into the delay left before parsing
		// starts.
		initDiff = System.currentTimeMillis();
		initThread = new InitThread();
		initThread.start();
		
		Log.i("d2","@ ViewPlay >> create");
		LogNativeHeepSize();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// pause is true only after pause(), so the first resume does not start playback; playback
		// then starts from msgParseEnd.
		if(pause)
			play();
		
		bottomTimer = new Timer();
		// Sends MSG_BOTTOM first after 5 s and then every 2.5 s; the message is handled on the
		// main thread, so the views can be changed there.
		bottomTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_BOTTOM);
			}
		} , 5000, 2500);
	}
	@Override
	protected void onPause() {
		
		
		super.onPause();
		// Only a running PlayThread is paused; pause() itself returns early when audio or the
		// timer is not set up yet.
		if(playThread.isAlive())
			pause();
		if(bottomTimer != null) {
			bottomTimer.cancel(); bottomTimer = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		if(wakeLock != null) {
			wakeLock.release(); wakeLock = null;
		}
		// From here on handleMessage drops every message, including delayed ones that are already
		// queued.
		isDestroy = true;
		if(recoding != null) recoding.stop();
		if(!getIntent().getBooleanExtra("encoding", false))
			CardImageLoader.delete(encodingPath);
		
		imgHandler.recycleBg(imgPlayer);
		
		// The bitmaps are recycled before the maps are cleared, because recycleBitmap finds them
		// through the map entries.
		recycleBitmap(bg, bgMap);
		recycleBitmap(path, pathMap);
		clearMap(bgMap); clearMap(pathMap);
		if(imgMap != null) {
			// Relies on the keys 0..size-1 that initImg writes.
			for(int i = 0; i < imgMap.size(); i++) {
				ArrayList list = imgMap.get(i);
				list.clear();
			}
		}
		clearMap(imgMap);
		clearList(noTheme); clearList(bg); clearList(path); clearList(timeList);
		// Asks the VM to collect the released bitmaps now, before the closing work below.
		System.gc();
		if(audioPlayer != null) { audioPlayer.stop(); audioPlayer.release(); audioPlayer = null; }
		if(timer != null) { timer.stop(); timer = null; }
		if(dialog != null) { dialog.dismiss(); dialog = null; }
		// Closes web mode's database also when the screen closes other than through runEnd or SortNick.
		if(mt != null) mt.close();
		
		// Outside web mode, the zip that ShareThread may have built in play/ is removed. flag is
		// still null when the screen is closed before init ran.
		if(!"w".equals(flag)) {
			String p = getIntent().getStringExtra("file");
			String path = PATH_BASE +"play/" +p +".zip";
			CardImageLoader.delete(path);
		}
		xml = null; parser = null;
		System.gc();
		
		Log.i("d2","@ ViewPlay >> onDestroy");
		LogNativeHeepSize();
		super.onDestroy();
	}
	
	/**
	 * These helpers accept null because teardown can run before parsing created the lists and
	 * maps.
	 */
	private void clearList(ArrayList list) {
		if(list != null) list.clear();
	}
	
	private void clearMap(Map map) {
		if(map != null) map.clear();
	}
	
	/**
	 * Removes pending messages of the given code so they don't run after the back key.
	 */
	private void clearMessage(int m) {
		if(handler.hasMessages(m))
			handler.removeMessages(m);
	}
	
	/**
	 * Recycles each bitmap in the map that the list names; entries that have no map key are
	 * skipped.
	 */
	private void recycleBitmap(ArrayList<String> list, Map<String, Bitmap> map) {
		if(list == null || map == null) return;
		for(int i = 0; i < list.size(); i++) {
			if (map.containsKey(list.get(i))) {
				imgHandler.recycleBitmap(map.get(list.get(i)));
			}
		}
	}
	
	/**
	 * The threads may not exist yet when the back key is pressed, so null is skipped.
	 */
	private void clearThread(BaseThread t) {
		if(t != null)
			t.stop();
	}
	
	/**
	 * Runs on the main thread from msgInit: it looks up the buttons and other views, adds the
	 * player touch listener and then loads the play data by mode. A flag other than "m", "w" or
	 * "p" loads no data at all.
	 */
	private void init() {
		if(initThread == null || !initThread.isAlive()) return;
		
		for(int i = 0; i < btn.length; i++) {
			btn[i] = (ImageView)findViewById(btnId[i]);
			btn[i].setOnClickListener(this);
			
			
		}
		if(imgPlayer == null)
			imgPlayer = (ImageViewPlayer)findViewById(R.id.view_play_screen);
			
		// A touch-down brings back the bottom bar and the buttons for the current mode. The
		// listener returns false, so ImageViewPlayer still handles the touch itself.
		imgPlayer.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!init || isEncoding) return false;
				
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch = System.currentTimeMillis();
					bottomLayout.setVisibility(View.VISIBLE);
					// Local mode shows delete and share; web mode shows recommend and scrap, and
					// shows delete only for the viewer's own item.
					if(flag.equals("m")) {
						textId.setVisibility(View.GONE);
						textDate.setVisibility(View.VISIBLE);
						btn[DEL].setVisibility(View.VISIBLE);
						btn[SHARE].setVisibility(View.VISIBLE);
					} else if(flag.equalsIgnoreCase("w")) {
						textId.setVisibility(View.VISIBLE);
						textDate.setVisibility(View.VISIBLE);
						btn[RE].setVisibility(View.VISIBLE);
						btn[SCRAP].setVisibility(View.VISIBLE);
						btn[SHARE].setVisibility(View.GONE);
						if(MyContents())
							btn[DEL].setVisibility(View.VISIBLE);
						else
							btn[DEL].setVisibility(View.GONE);
					}
					break;
				case MotionEvent.ACTION_UP:
					touch = System.currentTimeMillis();
					break;
				}
				return false;
			}
		});
		
		layoutWait = (LinearLayout)findViewById(R.id.view_play_layout_loading_wait);
		layoutLoad = (LinearLayout)findViewById(R.id.view_play_layout_loading);
		timer = (Chronometer)findViewById(R.id.view_play_timer);
		
		seekBar = (SeekBar)findViewById(R.id.view_play_seekbar);
		// The bar only follows playback and cannot be dragged.
		seekBar.setEnabled(false);
		bottomLayout = (RelativeLayout)findViewById(R.id.view_play_layout_bottom);
		
		lastTime = (TextView)findViewById(R.id.view_play_last_time);
		lastTime.setText("00:00");
		textId = (TextView)findViewById(R.id.view_play_text_id);
		textDate = (TextView)findViewById(R.id.view_play_text_date);
		
		// Read here, and touch handlers use it before init is true; they can only run after this
		// point because this method adds them.
		flag = getIntent().getStringExtra("flag");
		
		if(flag.equals("m")) {
			fromHouse();
		} else if(flag.equals("w")) {
			fromWeb();
		} else if(flag.equals("p")) {
			// Mode "p" loads like local mode but hides the author text and uses the other loading
			// layout.
			fromHouse();
			textId.setVisibility(View.GONE);
			textDate.setVisibility(View.GONE);
			layoutLoad.setVisibility(View.GONE);
		}
		
		// Fills the loading screen; title and nick were just set by fromHouse or fromWeb.
		TextView t = (TextView)findViewById(R.id.dialog_play_loading_title);
		TextView n = (TextView)findViewById(R.id.dialog_play_loading_nick);
		TextView d = (TextView)findViewById(R.id.dialog_play_loading_date);
		
		t.setText(title);
		t.setEllipsize(TruncateAt.MARQUEE);
		t.setSelected(true);
		n.setText(nick);
		d.setText(date);
	}
	
	/**
	 * Called after setup and after each click. In web mode it resets the button images, and SCRAP
	 * shows the menu05 image while the item is scrapped; in other modes only the touch listeners
	 * are replaced. Each call sets a new touch listener on each button.
	 */
	private void initBtn() {
		for(int i = 0; i < btn.length; i++) {
			if(i==SCRAP &&flag.equals("w") && Cflag.Screp ==OK)
				btn[i].setImageResource(R.drawable.playdoll_view_menu05_nor);
			else if(flag.equals("w") && Cflag.Screp ==NO)
				btn[i].setImageResource(btnNor[i]);
			final int idx = i;
			// Each touch refreshes the bar's hide timer and swaps the pressed or normal image;
			// returning false lets onClick still fire.
			btn[i].setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					touch = System.currentTimeMillis();
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						bottomLayout.setVisibility(View.VISIBLE);
						if(idx==SCRAP &&Cflag.Screp ==OK&& flag.equals("w"))
							btn[idx].setImageResource(R.drawable.playdoll_view_menu05_touch);
						else
							btn[idx].setImageResource(btnTouch[idx]);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						if(idx==SCRAP &&Cflag.Screp ==OK&& flag.equals("w"))
							btn[idx].setImageResource(R.drawable.playdoll_view_menu05_nor);
						else
							btn[idx].setImageResource(btnNor[idx]);
						break;
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Web mode setup on the main thread: empties the web folder, reads the item's extras, loads
	 * its scrap and recommend flags, shows the remote thumbnail, then fetches and unpacks
	 * data.zip. Parsing data.xml waits until initParser.
	 */
	private void fromWeb() {
		Log.i("d1","@ fromWeb");
		CardImageLoader.deleteAll(new File(PATH_BASE+"web/"));
		Intent intent = getIntent();
		seq = intent.getStringExtra("seq");
		// The date extra must have at least 10 characters; only the first 10 are kept.
		date = intent.getStringExtra("date").substring(0, 10);
		filename = intent.getStringExtra("filename");
		phone = intent.getStringExtra("phone");
		myphone = intent.getStringExtra("myphone");
		nick = intent.getStringExtra("nick");
		state = intent.getIntExtra("state", 0);
		sort = intent.getIntExtra("sort", 0);
		title = intent.getStringExtra("title");
		
		thumb = intent.getStringExtra("thumb");
		
		DBCheckWeb();
		load = new WebImgLoad(state,ViewPlay.this);
		Log.i("d1", "@ thumb >> " +thumb +", " +filename);		
		imgHandler.recycleBg(imgPlayer);
		imgPlayer.setBackgroundDrawable(imgHandler.getDrawable(load.getRemoteImage(thumb)));
		unzipFile();
 		SetInit();
	}
	
	/**
	 * Downloads the item file into dirPath as data.zip and unpacks it into dirPath, where
	 * data.xml, audio and images are then expected.
	 */
	private void unzipFile() {
		Log.d("d1", "@unzipFile() >> start  >> " +dirPath);
		BaseFileDownload down = new BaseFileDownload(dirPath, filename, "data.zip");
		down.progressDownload();
		Log.d("d1", "@unzipFile() >> start  >> down + " +filename);
		UnZipFile unzip = new UnZipFile();
		unzip.unpackCard(dirPath + "data.zip", dirPath);
		
		Log.d("d1", "@unzipFile() >> start >> unzip");
	}
	
	/**
	 * Decides whether the viewer may delete this web item; the phone numbers are compared ignoring
	 * case.
	 */
	private boolean MyContents()
	{
		return phone.equalsIgnoreCase(myphone);
	}
	
	/**
	 * Shows the author and date and points fc and audioPath at the unpacked web folder, ready for
	 * initParser.
	 */
	private void SetInit() {
		Log.i("d2","@ before load xml");
 		LogNativeHeepSize();
		textId.setOnClickListener(this);
		textId.setText(nick);
		textDate.setText(date.substring(0,10));
		
		fc = new fileControll(dirPath);
		audioPath = dirPath+ "/" + "audio.3qp";
		
		System.gc();
		Log.i("d2","@ after load xml");
		LogNativeHeepSize();
	}
	
	/**
	 * Local setup: the "file" extra p names both the thumbnail PATH_BASE+p+".jpg" and the folder
	 * play/p/ with data.xml and the audio file. The parser is built here, so initParser only loads
	 * XML itself in web mode.
	 */
	private void fromHouse() {
		String p = getIntent().getStringExtra("file");
		thumb = PATH_BASE+p +".jpg";
		imgHandler.recycleBg(imgPlayer);
		imgPlayer.setBackgroundDrawable(imgHandler.getDrawable(imgHandler.getFileBitmap(thumb)));
		Log.i("d2","@ before load xml");
		LogNativeHeepSize();
		String playDir = PATH_BASE +"play/" +p +"/";
		fc = new fileControll(playDir);
		xml = fc.loadFile("data.xml");
		parser = new MyXmlPullParser(xml);
		xml = null;
		System.gc();
		Log.i("d2","@ after load xml");
		LogNativeHeepSize();
		audioPath = playDir + "audio.3qp";
		
		playdate = p;
		nick = parser.getNick();
		title = parser.getTitle();
 		// When the XML lacks a nick or title, they are taken from the database instead.
 		if(nick == null || title == null)
 			DBCheck();
 		date = CardImageLoader.getDate(thumb);
		textDate.setText(date);
	}
	
	/**
	 * Looks up the title by playdate; when there are several rows the last one wins. With no row,
	 * title and nick become empty strings; otherwise nick comes from GetString("nick").
	 */
	public void DBCheck() {
		makeTable mt = new makeTable(getApplicationContext());
		SQLiteDatabase db = mt.getReadableDatabase();
		
 		Cursor c = db.rawQuery("SELECT subject FROM data WHERE playdate = ?;",
 				new String[] { String.valueOf(playdate) });
		if(c.getCount() != 0) {
			while(c.moveToNext()) {
				title = c.getString(0);
			}
		} else  {
			c.close();
			mt.close();
			title = ""; nick = ""; 
			return;
		}
		c.close();
		mt.close();
		nick = GetString("nick");
	}
	
	/**
	 * handler
	 */
	private void initHandler() {
		// Made on the main thread in onCreate, so every handler method below runs there and may
		// change views. The field d holds the encoding progress dialog.
		handler = new Handler() {
			ProgressDialog d;
			@Override
			public void handleMessage(Message msg) {
				if(isDestroy) return;
				switch(msg.what) {
				case MSG_PLAY:
					msgPlay();
					break;
				case MSG_STOP:
					msgStop();
					break;
				case MSG_PARSE:
					msgParse();
					break;
				case MSG_BOTTOM:
					msgBottom();
					break;
				case MSG_PARSE_END:
					msgParseEnd();
					break;
				case MSG_INIT:
					msgInit();
					break;
				case MSG_ENCODING_DIALOG:
					msgEncodingDialog();
					break;
				}
			}
			
			// Shows a dialog that can't be cancelled while recording starts, and removes it after
			// 2 s.
			private void msgEncodingDialog() {
				d = new ProgressDialog(ViewPlay.this);
				d.setMessage(getResources().getString(R.string.view_play_loading_encoding));
				d.setCancelable(false);
				d.show();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						d.dismiss();
						d = null;
					}
				}, 2000);
			}
			// Builds the views, then keeps the loading screen up for at least 1.5 s in total.
			// Example: if setup took 400 ms, the delay is 1500 - 400 = 1100 ms; if it took 1500 ms
			// or more, the delay is 10 ms.
			private void msgInit() {
				if(initThread == null || !initThread.isAlive()) return;
				
				init();
				initBtn();
				
				initDiff = System.currentTimeMillis() - initDiff;
				initDiff = initDiff < 1500 ? 1500-initDiff : 10;
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// InitThread is stopped only now, because init() and this method check
						// that it is alive.
						initThread.stop();
						initThread = null;
						
						if(flag.equals("p")) {
							layoutWait.setVisibility(View.VISIBLE);
							layoutLoad.setVisibility(View.GONE);
						} else {
							layoutWait.setVisibility(View.GONE);
							layoutLoad.setVisibility(View.VISIBLE);
						}
						// Parsing starts only after the delay, so the loading layout is shown
						// first.
						handler.sendEmptyMessage(MSG_PARSE);
						System.gc();
					}
				}, initDiff);
				
			}
			// Runs on each bottomTimer tick and applies the 3 s hide rule to the bar and to the
			// mode's own buttons; it does nothing while recording.
			private void msgBottom() {
				if(isEncoding) return;
				// No touch for 3 s hides the bottom bar.
				boolean hide = (System.currentTimeMillis() - touch) >= 3000;
				int v = hide ? View.GONE:View.VISIBLE;
				
				bottomLayout.setVisibility(v);
				if(flag.equals("m")) {
					textId.setVisibility(View.GONE);
					textDate.setVisibility(v);
					btn[DEL].setVisibility(v);
					btn[SHARE].setVisibility(v);
				} else if(flag.equalsIgnoreCase("w")) {
					textId.setVisibility(v);
					textDate.setVisibility(v);
					
					btn[RE].setVisibility(v);
					btn[SCRAP].setVisibility(v);
					btn[SHARE].setVisibility(View.GONE);
					if(MyContents())
						btn[DEL].setVisibility(v);
					else
						btn[DEL].setVisibility(View.GONE);
				} else if(flag.equals("p")) {
					textId.setVisibility(View.GONE);
					textDate.setVisibility(View.GONE);
					// In mode "p" the first three buttons (recommend, scrap, share) stay hidden
					// whether the bar is shown or not.
					for(int i = 0; i < 3; i++)
						btn[i].setVisibility(View.GONE);
				}
			}
			
			// Runs once parsing and its minimum display time are over, and picks the next step.
			// When the caller asked for encoding in mode "p", either the existing mp4 is returned
			// at once, or the controls are hidden and playback starts 2.5 s later with recording
			// on. Otherwise playback starts if no theme images are missing; if some are, the theme
			// download dialog opens.
			private void msgParseEnd() {
				System.gc();
				parserThread.stop();
				parserThread = null;
				layoutWait.setVisibility(View.GONE);
				layoutLoad.setVisibility(View.GONE);
				
				if(flag.equals("p") && getIntent().getBooleanExtra("encoding", false)) {
					
					handler.sendEmptyMessage(MSG_ENCODING_DIALOG);
					init = true;
					File f = new File(encodingPath);
					if(!f.exists()) {
						for(int i = 0; i < btn.length; i++)
							btn[i].setVisibility(View.INVISIBLE);
						bottomLayout.setVisibility(View.INVISIBLE);
						textId.setVisibility(View.INVISIBLE);
						textDate.setVisibility(View.INVISIBLE);
						
						isEncoding = true;
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								Log.d("d1", "@@ postDelayed >> play()");
								play();
							}
						}, 2500);
					} else {
					Toast.makeText(getApplicationContext(), R.string.view_play_end_encoding,
								Toast.LENGTH_SHORT).show();
						Intent i = new Intent();
						i.putExtra("file", encodingPath);
						setResult(RESULT_OK, i);
						finish();
					}
				} else {
				System.gc();
					if(noTheme.size() == 0) {
						init = true;
						play();
					} else {
						Intent i =  new Intent(getApplicationContext(), DialogThemeDownMsg.class);
						i.putExtra("flag", "v");
						i.putExtra("screen", "land");
						startActivityForResult(i,  THEME_DOWN_MSG);
						System.gc();
					}
				}
			}
			
			// init goes false so touches are ignored until msgParseEnd, and parserDiff records the
			// start for ParserThread's minimum delay.
			private void msgParse() {
				init = false;
				parserDiff = System.currentTimeMillis();
				parserThread = new ParserThread();
				parserThread.start();
			}
			
			// Returns the screen to its stopped state: pending scene messages are removed, the
			// chronometer is reset to "00:00" (so getTime gives 0 for the seek bar), the pause
			// times are cleared and the thumbnail is shown again. A recording in progress is
			// finished first.
			private synchronized void msgStop() {
				if(handler.hasMessages(MSG_PLAY))
					handler.removeMessages(MSG_PLAY);
				
				Log.i("d2","@ viewPlay >> msgStop");
				LogNativeHeepSize();
				isMsgPlay = false;
				pause = false;
				if(timer != null){
					timer.stop();
					timer.setText("00:00");
				}
				seekBar.setProgress(getTime());
				
				btn[PLAY].setVisibility(View.VISIBLE);
				btn[PAUSE].setVisibility(View.INVISIBLE);
				imgHandler.recycleBg(imgPlayer);
				
				pauseStart = pausedTotal = 0;
				imgPlayer.modeStop(true);
				if(isEncoding)
					msgStopEncoding();
				if(flag.equalsIgnoreCase("w")) {
					imgPlayer.setBackgroundDrawable(imgHandler.getDrawable(load.getRemoteImage(thumb)));
				}
				else {
					imgPlayer.setBackgroundDrawable(imgHandler.getDrawable(imgHandler.getFileBitmap(thumb)));
				}	
			}
				
			// Stops the recorder and shows the mode's controls again. If this screen started the
			// recording, the share chooser opens; if the caller asked for it, the mp4 path is
			// returned with RESULT_OK and the screen closes.
			private void msgStopEncoding() {
				recoding.stop();
				isEncoding = false;
				btn[STOP].setVisibility(View.VISIBLE);
				if(flag.equals("m")) {
					textId.setVisibility(View.GONE);
					textDate.setVisibility(View.VISIBLE);
					btn[DEL].setVisibility(View.VISIBLE);
					btn[SHARE].setVisibility(View.VISIBLE);
				} else if(flag.equalsIgnoreCase("w")) {
					textId.setVisibility(View.VISIBLE);
					textDate.setVisibility(View.VISIBLE);
					btn[RE].setVisibility(View.VISIBLE);
					btn[SCRAP].setVisibility(View.VISIBLE);
					btn[SHARE].setVisibility(View.VISIBLE);
					if(MyContents())
						btn[DEL].setVisibility(View.VISIBLE);
					else
						btn[DEL].setVisibility(View.GONE);
				}
				Log.i("d1","@ encoding end");
				if(!getIntent().getBooleanExtra("encoding", false))
					chooser();
				else {
					Toast.makeText(getApplicationContext(), R.string.view_play_end_encoding,
							Toast.LENGTH_SHORT).show();
					// result
					Intent i = new Intent();
					i.putExtra("file", encodingPath);
					Log.i("d1", "@ msgStopEndcoding >> intent >> " +i);
					setResult(RESULT_OK, i);
					Log.i("d1", "@ setResult");
					finish();
				}
			}
						
			// Shows the next scene for PlayThread: a background from bgMap at index playCount,
			// then playCount goes up by one. Clearing isMsgPlay lets PlayThread schedule the next
			// scene. When the bitmap is missing, neither playCount nor isMsgPlay changes.
			private void msgPlay() {
				isMsgPlay = true;
				drawTime = System.currentTimeMillis();
				
				if(playThread.isAlive() && totalCount > playCount && bg != null) {
					Bitmap b = bgMap.get(bg.get(playCount));
					if(b != null) {						
						imgHandler.imgClear(imgPlayer);
						imgPlayer.setBackgroundDrawable(imgHandler.getDrawable(imgHandler.copyBitmap(b)));
						
						imgPlayer.setCount(playCount++);
						
						drawTime = System.currentTimeMillis() - drawTime;
						
						isMsgPlay = false;
					}
				} else {
					Log.i("d1","@@ handler >> if");
				}
			}
		};
	}
	
	/**
	 * Offers the recorded mp4 to any app that takes ACTION_SEND of video/mp4. The message text
	 * names the author only in web mode, and an extra notice is shown when getLanguage() returns
	 * the Korean language name.
	 */
	private void chooser() {
		Log.i("d1", "@@ chooser >> start");
		Toast.makeText(getApplicationContext(), R.string.view_play_end_encoding,
				Toast.LENGTH_SHORT).show();
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("video/mp4");
		Uri u = Uri.fromFile(new File(encodingPath));
		
		String msg = nick + "님이 꼬지쪼물 인형놀이에서 만든 인형극이에요^^";
		if(!flag.equals("w"))
			msg = "[꼬지쪼물 인형놀이]앱에서 제가 만든 인형극이에요^^";
		i.putExtra(Intent.EXTRA_TITLE, msg);
		i.putExtra(Intent.EXTRA_TEXT, msg);
		i.putExtra(Intent.EXTRA_STREAM, u);
		
		startActivity(Intent.createChooser(i, "video"));
		if(getLanguage().equals("한국어"))
			Toast.makeText(getApplicationContext(), R.string.share_youtube,
				Toast.LENGTH_SHORT).show();
			
	}
	
	/**
	 * Decodes a background at a size no larger than 800x450. Width 0 counts as an unreadable file:
	 * its theme is recorded and the default background is used. Larger images are subsampled by
	 * round(max(w/800, h/450)); for 1600x900 that is 2. The result is scaled to 800x450, and the
	 * source is recycled when the scale gave a new bitmap.
	 */
	private Bitmap getBgBitmap(String p) {
		int w = imgHandler.getBitmapWidth(p);
		Bitmap b;
		if(w == 0) {
			setNoTheme(p);
			b = BitmapFactory.decodeResource(getResources(), R.drawable.playdoll_default_bg_h);
		} else {
			int h = imgHandler.getBitmapHeight(p);
			if(w > 800 || h > 450) {
				int op = Math.round(w / 800f > h/450f ? w/800f : h/450f);
				b = imgHandler.decodeFile(p, op);
			} else 
				b = imgHandler.getFileBitmap(p);
		}
		Bitmap scaled = imgHandler.getScaleBitmap(b, 800, 450);
		if(scaled != b) imgHandler.recycleBitmap(b);
		return scaled;
	}
	
	/**
	 * Decodes a doll, subsampling images larger than 400x762 the same way as backgrounds. An
	 * unreadable file gets a shadow image, which depends on whether the path is inside the app's
	 * playdoll folder. The final size has width 200 and keeps the aspect ratio, then is stretched
	 * by the stage ratios. Example: 400x600 gives h = 600/(400/200) = 300, so the result is
	 * round(200*1.194) = 239 by round(300*1.25) = 375.
	 */
	private Bitmap getDollBitmap(String p) {
		int w = imgHandler.getBitmapWidth(p);
		Bitmap b;
		if(w == 0) {
			setNoTheme(p);
			int i;
			if(p.contains("꼬지쪼물(playdoll)"))
				i = R.drawable.player_screen_shadowdoll;
			else
				i = R.drawable.player_screen_shadowpic;
			b = BitmapFactory.decodeResource(getResources(), i);
		} else {
			int h = imgHandler.getBitmapHeight(p);
			if(w > 400 || h > 762) {
				int op = Math.round(w / 400f > h/762f ? w/400f : h/762f);
				b = imgHandler.decodeFile(p, op);
			} else 
				b = imgHandler.getFileBitmap(p);
		}
		float h =  b.getHeight() / (b.getWidth()/ 200f);
		Bitmap scaled = imgHandler.getScaleBitmap(b, Math.round(200 *x_ratio), Math.round(h *y_ratio));
		imgHandler.recycleBitmap(b);
		return scaled;
	}
	
	/**
	 * Only in web mode, and only for paths inside the playdoll folder that don't contain "web":
	 * the single character after the last "theme" is the theme number, so ".../theme3/a.png"
	 * records 3. A character that is not a digit is logged and ignored, and each number is added
	 * once.
	 */
	private void setNoTheme(String p) {
		if(flag.equals("w") && p.contains("꼬지쪼물(playdoll)") && !p.contains("web")) {
			int idx = p.lastIndexOf("theme");
			String s = p.substring(idx +5, idx +6);
			int t = 0;
			try { t = Integer.parseInt(s); } catch(Exception e) {
				Log.e("d1","@ setNoTheme >> exception >> " +e.toString() +", " +p);
				return;
			}
			if(!noTheme.contains(t)) {
				noTheme.add(t);
			}
		}
	}
	
	/**
	 * Runs on ParserThread. It loads the scene data, sets the seek bar range, then decodes dolls,
	 * builds scene views and decodes backgrounds, in that order, because initImg looks dolls up in
	 * pathMap. Any exception closes the screen.
	 */
	private void initParser() {
		System.gc();
		try {
			if(flag.equals("w")) {
				xml = fc.loadFile("data.xml");
				parser = new MyXmlPullParser(xml);
				xml = null;
			}
			Log.i("d2","@ initParser1 >> alloc parser");
			System.gc();
			LogNativeHeepSize();
			
			// 파서 스레드에서 돌므로 글자는 화면 스레드에서 바꾼다
			final String lt = parser.getLastTime();
			lastTime.post(new Runnable() { public void run() { lastTime.setText(lt); } });
			// The last time is "mm:ss"; for "02:30" the maximum is 2*60000 + 30*1000 = 150000 ms.
			String last[] = lt.split(":");
			seekBar.setMax(Integer.parseInt(last[0]) * 60 * 1000 + Integer.parseInt(last[1]) * 1000);
			
			noTheme = new ArrayList<Integer>();
			path = parser.getPath();
			bg = parser.getBg();
			timeList = parser.getTimeList();
			// The sum of the scene durations is only used in the log line below.
			long t = 0;
			for(int i = 0; i < timeList.size(); i++) {
				t = t + Long.parseLong((String)timeList.get(i));
			}
			Log.i("d1","@ initParser >> last >> " + lastTime.getText().toString() +", " +t);
			System.gc();
			
			initPathMap();
			initImg();
			
			// The parser is released after initImg, which is its last reader.
			parser = null;
			System.gc();
			Log.i("d2","@ initParser3 >> initImg");
			LogNativeHeepSize();
			initBgMap();
		} catch(Exception e) {
			Log.e("d1","@ ViewPlay >> initParser >> " + e.toString());
			finish();
		}
	}
	
	
	/**
	 * Builds bgMap and turns each bg entry into an absolute path in place. The loop ends early
	 * when ParserThread is stopped. In web mode, a background that sits directly in PATH_BASE or
	 * outside the playdoll folder is read from the unpacked web folder by file name; for example
	 * ".../x/bg1.jpg" is read as PATH_BASE+"web/bg1.jpg". It is still stored under its original
	 * absolute key.
	 */
	private void initBgMap() {
		bgMap = new HashMap<String, Bitmap>();
		for(int i = 0; i < bg.size() && parserThread.isAlive(); i++) {
			String s = Environment.getExternalStorageDirectory().getAbsolutePath();
			String p = s + (String)bg.get(i);
			bg.set(i, p);
			if(!bgMap.containsKey(bg.get(i))) {
				String parent = PATH_BASE.substring(0, PATH_BASE.length() -1);
				File f = new File(p);
				if(			flag.equals("w") && 
							(f.getParent().equals(parent)  || !p.contains("꼬지쪼물(playdoll)"))
				) {
					String webPath = PATH_BASE+"web/"+ p.substring(p.lastIndexOf("/")+1);
					bgMap.put(p, getBgBitmap(webPath));
					if(i % 25 == 0)
						System.gc();
				} else
					bgMap.put(p, getBgBitmap(p));
			} 
		}
		System.gc();
		Log.i("d2","@ initParser4 >> setBgMap");
		LogNativeHeepSize();
	}
	
	/**
	 * Same as initBgMap but for doll images. In web mode, files directly in the doll temp folder
	 * are also read from the web folder by file name.
	 */
	private void initPathMap() {
		pathMap = new HashMap<String, Bitmap>();
		for(int i = 0; i < path.size() && parserThread.isAlive(); i++) {
			String s = Environment.getExternalStorageDirectory().getAbsolutePath();
			String p = s + (String)path.get(i);
			path.set(i, p);
			if(!pathMap.containsKey(path.get(i))) {
				String parent = PATH_BASE.substring(0, PATH_BASE.length() -1 ); // 맨 끝에 '/' 지운다.
				String tempParent = PATH_DOLL_TEMP.substring(0, PATH_DOLL_TEMP.length() - 1);
				File f = new File(p);
				if(			flag.equals("w") && 
							(f.getParent().equals(parent)  || f.getParent().equals(tempParent) || !p.contains("꼬지쪼물(playdoll)"))
				) {
					String webPath = PATH_BASE+"web/"+ p.substring(p.lastIndexOf("/")+1);
					pathMap.put(p, getDollBitmap(webPath));
				} else { 
					pathMap.put(p, getDollBitmap(p));
					if(i % 25 == 0)
						System.gc();
					
				} 
			} 
		}
		System.gc();
		Log.i("d2","@ initParser2 >> setPathMap");
		LogNativeHeepSize();
	}
	
	/**
	 * Reads the scrap and recommend flags of this seq and state; when there are several rows the
	 * last one wins. mt and db stay open for the write made when the screen closes.
	 */
	public void DBCheckWeb() {
		mt = new makeTable(ViewPlay.this);
		db = mt.getWritableDatabase();
		String sql = "SELECT screp, recommend" +
				" FROM data WHERE seq = ? AND state = ?;";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(seq), String.valueOf(state) });
		selectcount = c.getCount();
		if (selectcount != 0){
			while(c.moveToNext())
			{
				Cflag = new contentFlag(c.getInt(0), c.getInt(1));
				oldRecomm = c.getInt(1);
			}
		} else {
			Cflag = new contentFlag(0,0);
		}
		c.close();
	}


	/**
	 * Saves the flags as a new row; used when DBCheckWeb found none.
	 */
	private void DBInsert(){
		String sql = "INSERT INTO data(seq, state, screp, recommend)" +
				"VALUES(?,?,?,?);";
		db.execSQL(sql, new Object[] { String.valueOf(seq), String.valueOf(state),
				String.valueOf(Cflag.Screp), String.valueOf(Cflag.Recomm) });
	}
	
	/**
	 * Updates the existing row for this seq and state.
	 */
	private void DBUpdate(){
		String sql = "UPDATE data SET screp=?, " +
				"recommend=? " +
				"where seq=? AND state=?;";
		db.execSQL(sql, new Object[] { String.valueOf(Cflag.Screp), String.valueOf(Cflag.Recomm),
				String.valueOf(seq), String.valueOf(state) });
	}
	
	/**
	 * Deletes every row for this seq, whatever its state.
	 */
	private void DBDelete() {
		String sql = "DELETE FROM data WHERE seq=?;";
		db.execSQL(sql, new Object[] { String.valueOf(seq) });
	}
	
	/**
	 * Reports to the server through Ip().click() with seq and a flag: 0 by default, 1 when the
	 * item was newly recommended during this visit, 2 when mode is OK (after a delete). The back
	 * key sends it with NO, and a web delete sends it with OK.
	 */
	private void NetworkSend(int mode) {
		int netFlag = RE;
		if(oldRecomm == NO && Cflag.Recomm == OK)
			netFlag = SCRAP;
		if(mode ==OK)
			netFlag = 2;		
		
		DownHtml html = new DownHtml();
		String s = html.AddParam("seq", seq) +"&";
		s += html.AddParam("flag", makeString(netFlag));
		html.DownloadHtml(new Ip().click(), s);
	}
	
	
	private int makeInt(String data)
	{
		return Integer.parseInt(data);
	}
	
	private String makeString(int value)
	{
		return Integer.toString(value);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The back key cancels queued setup and playback messages, stops all three threads and empties
	 * the web folder. Outside web mode it then closes the screen; in web mode it reports to the
	 * server, saves the flags and returns through runEnd. Any exception, such as flag still being
	 * null before init, just closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try
		{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			
			clearMessage(MSG_INIT); clearMessage(MSG_PARSE); clearMessage(MSG_PARSE_END); 
			clearMessage(MSG_PLAY); clearMessage(MSG_STOP);
			clearThread(initThread); clearThread(parserThread); clearThread(playThread);
			CardImageLoader.deleteAll(new File(PATH_BASE + "web/"));
			if(!flag.equals("w")) { System.gc(); finish(); return true; }
			
			NetworkSend(NO);
			if(selectcount == 0)
				DBInsert();
			else
				DBUpdate();
			runEnd();
			System.gc();
			return true;
		}
		} catch(Exception e) { System.gc(); finish(); return true; }
		return false;
	}	
		
	/**
	 * Closes the database and returns sort and state to the caller in the original intent.
	 */
	private void runEnd()
	{
			db.close();
			mt.close();
			Intent intent = getIntent();
			intent.putExtra("sort", sort);
			intent.putExtra("state", state);
			setResult(RESULT_OK, intent);
			finish();
	}
	
	/**
	 * Turns the chronometer's "mm:ss" text into ms; "01:05" gives 65000.
	 */
	private int getTime() {
		String t[] = timer.getText().toString().split(":");
		return Integer.parseInt(t[0])* 60 * 1000 + Integer.parseInt(t[1]) * 1000;
	}
	
	/**
	 * init
	 */
	private void initImg() {
		if(!parserThread.isAlive() || parser == null) return;
		String t = parser.getTab();
		isTab = t != null ? t.equals("1") : false;
		imgMap = new HashMap<Integer, ArrayList>();
		ArrayList scenes = parser.getList(); 
		
		for(int i = 0, count = 0; i < scenes.size() && parserThread.isAlive(); i++) {
			ArrayList<ImageViewTouch> imgList = new ArrayList<ImageViewTouch>();
			ArrayList list = (ArrayList)scenes.get(i);
			for(int j = 0; j < list.size() && parserThread.isAlive(); j++) {
				Map<String, String> m = (Map<String, String>)list.get(j);
				
				String s = Environment.getExternalStorageDirectory().getAbsolutePath();
				String p = s + m.get("p");
				
				float x = Float.parseFloat(m.get("x"));
				float y = Float.parseFloat(m.get("y"));
				float sx = Float.parseFloat(m.get("sx"));
				float sy = Float.parseFloat(m.get("sy"));
				float deg = Float.parseFloat(m.get("d"));
				
	
				ImageViewTouch img = new ImageViewTouch(getApplicationContext());
				img.setImageBitmap(pathMap.get(p));
				// 태블릿이면 1.28
				img.setSaveDeg(deg);
				float[] f = new float[9];
				img.getMatrixActionMove().getValues(f);
 				f[Matrix.MTRANS_X] = (x_ratio * x) / checkDisplayX();
				f[Matrix.MTRANS_Y] = (y_ratio * y) / checkDisplayY();
				f[Matrix.MSCALE_X] = sx / checkDisplayX();
				f[Matrix.MSCALE_Y] = sy / checkDisplayY();
				img.getMatrixActionMove().setValues(f);
				img.getMatrixActionMove().getValues(f);
				Drawable d = img.getDrawable();
				float w = d.getIntrinsicWidth() * f[Matrix.MSCALE_X];
				float h = d.getIntrinsicHeight() * f[Matrix.MSCALE_Y];
				PointF cp = img.centerPoint(new PointF(f[Matrix.MTRANS_X], f[Matrix.MTRANS_Y]), w, h);
				img.getMatrixActionMove().postRotate(img.getSaveDeg(), cp.x, cp.y);
				img.setImageMatrix(img.getMatrixActionMove());
				
 				imgList.add(img);
			}
			imgMap.put(count++, imgList);
			if(i % 35 == 0)
				System.gc();
		}
		System.gc();
	}
	
	
	/**
	 * Tablet scenes are divided by 1.25 horizontally and 1.28 vertically; on other devices the
	 * factor is 1.
	 */
	private float checkDisplayX() {
		return isTab ? 1.25f : 1f;
	}
	
	private float checkDisplayY() {
		return isTab ? 1.28f : 1f;
	}
	
	/**
	 * Each holds a start time first, then is reused as the delay that remains.
	 */
	private long initDiff, parserDiff;
	/**
	 * init thread
	 */
	private class InitThread extends BaseThread {
		
		public void run() {
			
			try { Thread.sleep(120); } catch(Exception e) { }
			
			Log.i("d1","@ InitThread");
				x_ratio =	800f/670f;
				y_ratio = 450f/360f;
				theme = getIntent().getIntExtra("theme", 0);
				for(int i = 0; i < 5; i++) {
					int t = i +1;
					if(GetInt("theme" +t) == 0) {
						CardImageLoader.delete(PATH_THEME +t +"_theme.zip");
						CardImageLoader.deleteAll(new File(PATH_THEME + "theme" +t +"/"));
					}
				}
			handler.sendEmptyMessage(MSG_INIT);
		}
	}
	
	/**
	 * Stopped and set to null in msgParseEnd; the decode loops check isAlive so a back key press
	 * can end them early.
	 */
	private ParserThread parserThread;
	/**
	 * Keeps the loading screen up for at least 2.5 s from MSG_PARSE; if parsing took 1000 ms,
	 * MSG_PARSE_END is posted 1500 ms later, and after 2500 ms or more the delay is 10 ms.
	 */
	private class ParserThread extends BaseThread {
		public void run() {
			initParser();
			parserDiff = System.currentTimeMillis() - parserDiff;
			parserDiff = parserDiff < 2500 ? 2500 - parserDiff : 10;
			handler.sendEmptyMessageDelayed(MSG_PARSE_END, parserDiff);
		};
	}
	
	/**
	 * Set while play() runs so a second call returns at once.
	 */
	private boolean isPlay;
	/**
	 * Ignores clicks that come within 800 ms of the last accepted one, plays the select sound,
	 * runs the action, then refreshes the button images with initBtn.
	 */
	@Override
	public void onClick(View v) {
		if(System.currentTimeMillis() - click > 800) {
			click = System.currentTimeMillis();
			audio.startSound("e_select");
			switch(v.getId()) {
			case R.id.view_play_text_id:
				SortNick();
				break;
			case R.id.view_play_btn1:
				recommAdd();
				break;
			case R.id.view_play_btn2:
				screpAdd();
				break;	
			case R.id.view_play_btn3:
				share();
				break;
			case R.id.view_play_btn4:
				delete();
				break;
			case R.id.view_play_btn_stop:
				stop();
				break;
			case R.id.view_play_btn_play:
				play();
				break;
			case R.id.view_play_btn_pause:
				pause();
				break;
			default:
				break;
			}
			initBtn();
		}
	}
	
	/**
	 * Closes the database and returns sort plus 4, the state and the author's phone to the caller.
	 */
	private void SortNick() {
		db.close();
		mt.close();
		Intent intent = getIntent();
		intent.putExtra("sort", sort + 4);
		intent.putExtra("state", state);
		intent.putExtra("phone", phone);
		setResult(RESULT_OK, intent);
		finish();		
	}
	
	/**
	 * Only sets recommend; a second tap just shows the other message. The value is saved when
	 * leaving with the back key.
	 */
	private void recommAdd() {	
		String s;
		if(Cflag.Recomm ==OK)
			s = getString(R.string.madang_view_recomm_old);
		else{
			s = getString(R.string.madang_view_recomm_new);
			Cflag.SetRecomm(OK);
		}
			Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Switches scrap on or off; the SCRAP image follows on the next initBtn call.
	 */
	private void screpAdd()
	{
		String s;
		if(Cflag.Screp ==OK)
		{
			s = getString(R.string.madang_view_screp_old);
			Cflag.SetScrep(NO);
		}
		else{
			s = getString(R.string.madang_view_screp_new);
			Cflag.SetScrep(OK);
		}
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Opens the delete dialog for the web item's file name; an OK result arrives as WEBDELETE.
	 */
	private void contentDel()
	{
		Intent i = new Intent(getApplicationContext(), DialogDelete.class);
		i.putExtra("path", getFileName());
		i.putExtra("screen", "land");
		startActivityForResult(i, WEBDELETE);
	}
	
	private void share()
	{
		// Playback is stopped before the share dialog opens.
		stop();
		if(flag.equals("m")) {
			myShare();
		} else if(flag.equalsIgnoreCase("w")) {
			contentShare();
		}		
	}
	
	private void contentShare()
	{
		
		Intent i = new Intent(getApplicationContext(), DialogShare.class);
		i.putExtra("screen", "land");
		i.putExtra("type", "2");
		i.putExtra("flag", "w");
		i.putExtra("nick", nick);
		i.putExtra("file", getFileName());		
		startActivityForResult(i, ENCODING);
	}
	
	/**
	 * Strips the folder and the last extension from filename and puts load.getPath() in front;
	 * "a/b/clip.zip" gives load.getPath()+"clip". filename must contain a dot.
	 */
	private String getFileName()
	{
		String name = filename.substring(filename.lastIndexOf("/")+1);
		int num = name.lastIndexOf(".");
		return load.getPath()+ name.substring(0, num);
	}
	
	/**
	 * Time of the last share start; myShare ignores a second tap within 2 s.
	 */
	private long clickShare;
	/**
	 * Needs a network connection; it shows a wait dialog and lets ShareThread zip the data and
	 * open the share dialog.
	 */
	private void myShare() 
	{
		
		if(nwState() == null) {
			Toast.makeText(getApplicationContext(), R.string.network_msg_disconnect2,
					Toast.LENGTH_SHORT).show();
		} else {
			if(System.currentTimeMillis() - clickShare > 2000) {
				clickShare = System.currentTimeMillis();
				ProgressDialog dialog = new ProgressDialog(ViewPlay.this);
				dialog.setMessage(getResources().getString(R.string.wait_msg));
				dialog.setCancelable(false);
				dialog.show();
				
				long diff = System.currentTimeMillis();
				ShareThread t = new ShareThread();
				t.setDialog(dialog);
				t.setDiff(diff);
				t.start();
			}
		}
		
	}
	
	/**
	 * Zips the show data, keeps the wait dialog up for at least 1.5 s (started 300 ms ago means a
	 * 1200 ms sleep), then opens DialogShare; its result comes back as ENCODING.
	 */
	private class ShareThread extends BaseThread {
		private ProgressDialog d;
		private long diff;
		
		@Override
		public void run() {
			
			try { Thread.sleep(100); } catch(Exception e) { }
			
			Intent intent = new Intent(getApplicationContext(), DialogShare.class);
			intent.putExtra("screen", "land");
			intent.putExtra("type", "2");
			intent.putExtra("theme", theme +"");
			intent.putExtra("flag", "m");
			ArrayList<String> list = new ArrayList<String>();
			list.add(audioPath);
			// data.xml is in the same folder as the audio file, so its path is made by swapping
			// the file name.
			list.add(audioPath.replace("audio.3qp", "data.xml"));
			
			intent.putExtra("file1", thumb);
			intent.putExtra("file2", zipFile(list));
			
			intent.putExtra("title", title);
			diff = System.currentTimeMillis() - diff;
			diff = diff < 1500 ? 1500 - diff : 10;
			
			try { Thread.sleep(diff); } catch(Exception e) { }
			
			if(d != null) { d.dismiss(); d = null; }
			startActivityForResult(intent, ENCODING);
			stop();
		}
		
		private String zipFile(ArrayList<String> list) {
			String parent = PATH_BASE.substring(0, PATH_BASE.length() -1 );
			String tempParent = PATH_DOLL_TEMP.substring(0, PATH_DOLL_TEMP.length() - 1);
			for(int i = 0; i < path.size(); i++) {
				String p = (String)path.get(i);
				File f = new File(p);
				if(	(f.getParent().equals(parent) || f.getParent().equals(tempParent) || !p.contains("꼬지쪼물(playdoll)"))
					&& !list.contains(p)
				)
					list.add(p);
			}
			for(int i = 0; i < bg.size(); i++) {
				String p = (String)bg.get(i);
				File f = new File(p);
				if((	f.getParent().equals(parent) 
						|| !p.contains("꼬지쪼물(playdoll)")) && !list.contains(p)
				)
					list.add(p);
			}
			for(int i = 0; i < list.size(); i++) {
				Log.i("d1", "@ ViewPlay >> share >> list >> " +list.get(i));
			}
			String p = getIntent().getStringExtra("file");
			String path = PATH_BASE+ "play/" +p +".zip";
			
			File f = new File(PATH_BASE +"play/");
			if(!f.exists()) f.mkdirs();
			FileMakeZip zip = new FileMakeZip(list, path); 
			zip.pZip();
			return path;
		}
		
		public void setDialog(ProgressDialog d) {
			this.d = d;
		}
		public void setDiff(long diff) {
			this.diff = diff;
		}
	}

	
	/**
	 * Local items go to the local delete dialog and web items to the web one; mode "p" does
	 * nothing.
	 */
	private void delete()
	{
		if(flag.equals("m")) {
			myDelete();
		} else if(flag.equalsIgnoreCase("w")) {
			contentDel();
		}
	}
	
	/**
	 * Passes the play folder and thumbnail to the delete dialog; an OK result closes this screen
	 * with RESULT_OK.
	 */
	public void myDelete()
	{
		Intent i = getIntent();
		String p = i.getStringExtra("file");
		Intent deleteIntent = new Intent(getApplicationContext(), DialogDelete.class);
		deleteIntent.putExtra("path", PATH_BASE +"play/" +p +"/");
		deleteIntent.putExtra("thumb", thumb);
		deleteIntent.putExtra("screen", "land");
		startActivityForResult(deleteIntent, DELETE);
	}
	
	/**
	 * Any result other than RESULT_OK closes the screen, except for DELETE, ENCODING and
	 * WEBDELETE; so declining the theme download ends the player.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
						
		switch(resultCode) {
		case RESULT_OK:
			switch(requestCode) {
			case DELETE:
				setResult(RESULT_OK);
				finish();
				break;
			// After a web delete, the server gets flag 2 and the local row is removed when one
			// existed.
			case WEBDELETE:
				setResult(RESULT_OK);
				NetworkSend(OK);
				if(selectcount !=0)
					DBDelete();
				runEnd();
				break;
			case THEME_DOWN_MSG:
				themeDown();
				break;
			// After the themes are downloaded, each new theme version is stored. Then every
			// decoded bitmap, scene and list is released and MSG_PARSE runs parsing again, so the
			// images are read from the new theme files.
			case THEME_DOWN_COMPLETE:
				for(int i = 0; i < noTheme.size(); i++) {
					int t = noTheme.get(i); 
					Map<String, String> map = themeData.getServData(t); 
					// The server data must give a numeric "themeversion" for each theme that was
					// missing.
					SaveInt("theme"+t, Integer.parseInt(map.get("themeversion")));
				}
				
				recycleBitmap(bg, bgMap); recycleBitmap(path, pathMap);
				clearMap(bgMap); clearMap(pathMap);
				if(imgMap != null) {
					for(int i = 0; i < imgMap.size(); i++) {
						ArrayList list = imgMap.get(i);
						list.clear();
					}
				}
				clearMap(imgMap);
				clearList(noTheme); clearList(bg); clearList(path); clearList(timeList);
				System.gc();
				LogNativeHeepSize();
				layoutLoad.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(MSG_PARSE);
				break;
			// A recording that already exists goes straight to the chooser. Otherwise the controls
			// are hidden and playback restarts after 2.5 s with recording on; msgStopEncoding then
			// opens the chooser.
			case ENCODING:
				File f = new File(encodingPath);
				if(f.exists()) {
					chooser();
					return;
				}
				
				handler.sendEmptyMessage(MSG_ENCODING_DIALOG);
				for(int i = 0; i < btn.length; i++)
					btn[i].setVisibility(View.INVISIBLE);
				bottomLayout.setVisibility(View.INVISIBLE);
				textId.setVisibility(View.INVISIBLE);
				textDate.setVisibility(View.INVISIBLE);
				
				isEncoding = true;
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						play();
					}
				}, 2500);
				break;
			}
			break;
		default:
			if(requestCode != DELETE && requestCode != ENCODING && requestCode != WEBDELETE)
				finish();
		}
	}
	
	/**
	 * Passes the missing theme numbers to the download dialog; success returns as
	 * THEME_DOWN_COMPLETE.
	 */
	private void themeDown() {
		Intent i = new Intent(getApplicationContext() , DialogThemeDown.class);
		i.putExtra("screen", "land");
		i.putIntegerArrayListExtra("theme", noTheme);
		startActivityForResult(i, THEME_DOWN_COMPLETE);
	}
	
	private long pauseStart, pausedTotal, startTime;
	private long clickPlay, clickPause;
	
	/**
	 * Ignored while a call is running or within 800 ms of the last start. After a pause it resumes
	 * the thread, audio and chronometer. Otherwise it starts fresh: totalCount takes the scene
	 * count, the player gets the scenes, ratios, timer and seek bar, audio is loaded, and
	 * PlayThread starts.
	 */
	private void play() {
		Log.i("d1","@ play >> start");
		if(isPlay || System.currentTimeMillis() - clickPlay <= 800) return;
		isPlay = true;
		clickPlay = System.currentTimeMillis();
		if(isEncoding) {
			File f = new File(PATH_SHARE);
			if(!f.exists()) f.mkdirs();
			Log.i("d1","@ Play >> isEncoding");
		}
		btn[PLAY].setVisibility(View.INVISIBLE);
		btn[PAUSE].setVisibility(View.VISIBLE);
		imgPlayer.modeStop(false);
		
		if(pause) {
			isMsgPlay = false;
			long curr = System.currentTimeMillis();
			// pausedTotal adds up over every pause in one run. msgStop sets it back to 0.
			pausedTotal += curr - pauseStart;
			
			// Elapsed play time with all pauses removed. Example: start at 0, pause at 10 s,
			// resume at 15 s. pausedTotal becomes 5000 and t = 15000 - 5000 = 10000, so the
			// chronometer resumes at 00:10.
			long t = (curr - startTime) - pausedTotal;  
			
			playThread.resume();
			timer.setBase(SystemClock.elapsedRealtime() -t);
			timer.start();

			imgPlayer.modePlay(true);
			
			// Resumes the same MediaPlayer that pause() paused.
			audioPlayer.start();
			pause = false;
			isPlay = false;
		} else {
			totalCount = imgMap.size();
			

			imgPlayer.modePlay(true);
			imgPlayer.setMap(imgMap);
			imgPlayer.setRatioX(x_ratio);
			imgPlayer.setRatioY(y_ratio);
			imgPlayer.setTimer(timer);
			imgPlayer.setSeekBar(seekBar);
			
			// The time origin for the pause arithmetic above.
			startTime = System.currentTimeMillis();
			
			if(audioPlayer == null)
				audioPlayer = new MediaPlayer();

			// If the audio can't be loaded, the error is only logged and the scenes play without
			// sound.
			try {
				audioPlayer.setDataSource(audioPath);
				audioPlayer.prepare();
				audioPlayer.start();
			} catch(Exception e) {
				Log.e("d1","@ AudioPlayer >> exception >> " +e.toString());
			}

			playThread.start();
			// Sets the chronometer base from the time it shows, which msgStop reset to "00:00".
			setTimeBase();
			timer.start();
			// 동영상 만들기: 재생 화면을 encodingPath 에 녹화한다 (msgStopEncoding 에서 멈춘다)
			if(isEncoding) {
				recoding = new Recoding(encodingPath);
				recoding.init(imgPlayer);
				recoding.start();
			}
			isPlay = false;
			Log.i("d1","@ play >> end");
		}
	}
	
	private boolean isPause;
	/**
	 * Freezes the chronometer, audio and PlayThread; play() picks up from pauseStart.
	 */
	private synchronized void pause() {
		if(timer == null || audioPlayer == null || playThread == null || isPause
			|| System.currentTimeMillis() - clickPause <= 800) return;
		// isPause plus the 800 ms gap keep a double tap from pausing twice. pauseStart records
		// when this pause began, for play() to subtract later.
		isPause = true;
		clickPause = System.currentTimeMillis();
		pause = true;
		pauseStart = System.currentTimeMillis();
		timer.stop();
		audioPlayer.pause();
		// PlayThread sees the suspended state in checkSuspend and waits there.
		playThread.suspend();
		imgPlayer.modePlay(false);
		btn[PLAY].setVisibility(View.VISIBLE);
		btn[PAUSE].setVisibility(View.INVISIBLE);
		isPause = false;
	}
	
		
	/**
	 * Sets the chronometer base so its count goes on from the "mm:ss" it shows; "00:07" gives a
	 * base 7000 ms before now.
	 */
	private void setTimeBase() {
		String t[] = timer.getText().toString().split(":");
		int time = Integer.parseInt(t[0])* 60 * 1000 + Integer.parseInt(t[1]) * 1000;			
		timer.setBase(SystemClock.elapsedRealtime() - time); 
	}
	
	/**
	 * MSG_STOP resets the screen on the main thread, and stopping the thread resets counters and
	 * releases the audio.
	 */
	private void stop() {
		handler.sendEmptyMessage(MSG_STOP);
		playThread.stop();
	}
	
	/**
	 * Resets the scene counters so the next play() starts from scene 0.
	 */
	private void stopScreen() {
		imgPlayer.modePlay(false);
		imgPlayer.setCount(0);
		totalCount = 0;
		playCount = 0;
	}
	/**
	 * thread
	 */
	private boolean pause;
	/**
	 * Shared by PlayThread and the handler: playCount is the index of the next scene to show, and
	 * reaching totalCount ends playback.
	 */
	private int totalCount, playCount;
	/**
	 * isMsgPlay is true while a scene message is pending; PlayThread waits until msgPlay clears
	 * it. isEncoding marks a run that is being recorded.
	 */
	private boolean isDestroy, isMsgPlay, isEncoding;
	private Recoding recoding;
	private Handler handler;
	/* thread */
	private PlayThread playThread = new PlayThread();
	
	/**
	 * threadTime is when PlayThread last scheduled a scene, used for drift correction.
	 */
	private long drawTime, threadTime;
	
	/**
	 * Loops over the scenes, scheduling one MSG_PLAY at a time and waiting for the handler to show
	 * it before it schedules the next.
	 */
	class PlayThread extends BaseThread {
		private long sumSleep = 0;
		private long realSleep = 0;
		/**
		 * For a running thread it resets the drift totals and scene counters, stops the
		 * chronometer and releases the audio before the base stop.
		 */
		public void stop() {
			if(!this.isAlive())  super.stop();
			else {
				sumSleep = 0; realSleep = 0;
				stopScreen();			
				timer.stop();
				if(audioPlayer != null){ audioPlayer.stop(); audioPlayer.release(); audioPlayer = null; }
				
				super.stop();
			}
		}
		
		/**
		 * Once every scene has been scheduled and shown, it posts MSG_STOP and stops the thread.
		 */
		private boolean checkEnd() {
			if(totalCount > playCount)
				return false;
			else {
				handler.sendEmptyMessage(MSG_STOP);
				stop();
				return true;
			}
		}
		
		private void checkSuspend() {
			// wait while suspended (state 2)
			while(getState() == 2) {
				try {
					// Sleeps a day at a time; the wait ends only through an exception. If the
					// thread is still suspended it sleeps again, otherwise it returns to the loop.
					Thread.sleep(86400000);
				} catch(Exception e) {
					Log.e("d1","@@ thread >> run >> suspend >> " +e.toString());
					if(getState() == 2)
						continue;
					return;
				}
			}
		}
		
		/**
		 * Schedules scene playCount after its duration from timeList, corrected by the drift
		 * between planned time (sumSleep) and measured time between schedules (realSleep). Drift
		 * within 100 ms is ignored. A delay of -200 ms or less skips the scene: playCount advances
		 * without a message. A delay of 20 ms or less is posted at once.
		 */
		private void sendMsg() {
			isMsgPlay = true;
			long sleepTime = Long.parseLong((String)timeList.get(playCount));
			
			sumSleep += sleepTime;
			realSleep += playCount == 0 ? 0 : (System.currentTimeMillis() - threadTime);
			long diff = playCount == 0 ? 0 : sumSleep - realSleep;
			sleepTime += Math.abs(diff) <= 100 ? 0 : diff;
			
			if(sleepTime <= -200L) {
				threadTime = System.currentTimeMillis();
				playCount++;
				isMsgPlay = false;
			} else {
				if(sleepTime > 20)
					handler.sendEmptyMessageDelayed(MSG_PLAY, sleepTime);
				else
					handler.sendEmptyMessage(MSG_PLAY);
				threadTime = System.currentTimeMillis();
			}
		}
		
		/**
		 * Each pass waits while suspended, leaves when stopped, waits while a scene message is
		 * pending, ends after the last scene, and otherwise schedules the next scene.
		 */
		public void run() { 
			while(true) {
				checkSuspend();
				if(!this.isAlive()) {
					break;
				} else if(isMsgPlay)
					continue;
				else if(checkEnd())
					break;
				
				sendMsg();
			}
		}
	}
	
}
