/*
 * Runs the title screen: a five-slot theme carousel with download, doll-choice and menu entry
 * points. onCreate starts InitThread, which resets each stored theme version to 0, re-reads
 * versions from downloaded theme folders, deletes themes left at 0, clears shared images, starts a
 * UvThread and posts MSG_INIT to the UI-thread handler. msgInit then queries the version server
 * (filling themeMap and the csoon/new/up flag maps), shows an event button, loads theme XML into
 * themeData, loads thumbnails and builds the carousel, then delays MSG_INIT_END so loading lasts
 * at least 1.5 s. MSG_INIT_END sets init, which enables touches, the timer-driven shake animation
 * and the refresh in onStart. imgRes and theme are kept as parallel arrays whose index 2 is the
 * centre theme, and swipes or side taps rotate both together.
 */
package kr.co.tk.skt.playdoll.activity.eng;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sktelecom.UVService.UVServiceFactory;
import com.sktelecom.acpp.AcppClient;
import com.sktelecom.acpp.ResourceException;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.about.AboutActivity;
import kr.co.tk.skt.playdoll.dialog.DialogEvent;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDown;
import kr.co.tk.skt.playdoll.dialog.DialogThemeDownMsg;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.file.fileControll;
import kr.co.tk.skt.playdoll.help.HelpActivity;
import kr.co.tk.skt.playdoll.help.HelpSetting;
import kr.co.tk.skt.playdoll.madang.MadangActivity;
import kr.co.tk.skt.playdoll.thread.BaseThread;
import kr.co.tk.skt.playdoll.util.AppInfo;
import kr.co.tk.skt.playdoll.util.DownHtml;
import kr.co.tk.skt.playdoll.util.JsonParser;
import kr.co.tk.skt.playdoll.util.WebImgLoad;
import kr.co.tk.skt.playdoll.util.XmlParse;

public class TitleActivity extends BaseActivity implements OnTouchListener, OnClickListener{
	/**
	 * Containers of the four side slots; msgAnimation picks one at random to shake, so the centre
	 * slot never shakes.
	 */
	private int[] layoutId	= {R.id.title_layout_left1, R.id.title_layout_left2, R.id.title_layout_right1, R.id.title_layout_right2};
	/**
	 * Slot order is left1, left2, centre, right1, right2; theme, newId, upId and imgRes use the
	 * same order, so index 2 is the centre everywhere.
	 */
	private int[] imgIds	= {R.id.title_img_left1, R.id.title_img_left2, R.id.title_img_center, R.id.title_img_right1, R.id.title_img_right2};
	/**
	 * Filled by initImg and emptied in onStop, so initImg must run again before the views are used
	 * after a stop.
	 */
	private ImageView[] img = new ImageView[imgIds.length];
	
	/**
	 * 지정 테마 이미지 리소스
	 */
	private ArrayList<Bitmap> imgRes = new ArrayList<Bitmap>();
	
	/**
	 * Overlay on the centre image, made visible when csoonMap is true for the centre theme.
	 */
	private ImageView csoon;
	
	private int[] newId 	= {R.id.title_img_left1_new, R.id.title_img_left2_new, R.id.title_img_center_new, R.id.title_img_right1_new, R.id.title_img_right2_new};
	/**
	 * 신규 이미지
	 */
	private ImageView[] newImg = new ImageView[newId.length];
	/**
	 * 리소스 재정의
	 */
	private Map<Integer, Map<String, String>> themeMap;
	/**
	 * Flag maps keyed by theme number, written by initFlag, initServData, setFlag and
	 * setThemeData, and read through checkFlag.
	 */
	private Map<Integer, Boolean> csoonMap;
	private Map<Integer, Boolean> newMap;
	private Map<Integer, Boolean> upMap;
	
	/**
	 * Update badges per slot, made visible when upMap is true for the theme in that slot.
	 */
	private int[] upId 	= {R.id.title_img_left1_up, R.id.title_img_left2_up, R.id.title_img_center_up, R.id.title_img_right1_up, R.id.title_img_right2_up};
	private ImageView[] upImg = new ImageView[upId.length];
	
	/**
	 * Theme number shown in each slot; starts with theme 1 in the centre and is rotated together
	 * with imgRes by imgSwapLeft and imgSwapRight.
	 */
	private int[] theme = {4, 2, 1, 3, 5};

	/**
	 * 테마 사이즈 이미지
	 */
	private Map<Integer, Bitmap> thumb;
	
	/**
	 * 테마 스테이지 이미지
	 */
	private Map<Integer, Bitmap> thumbMain;
	
	/**
	 * Horizontal touch positions that onTouch compares to tell a tap from a swipe.
	 */
	private float downX, upX;
	
	private ImageView left, right;
	
	/**
	 * Message codes for the UI-thread handler; MSG_ANI comes from the timer and MSG_INIT and
	 * MSG_THUMB_FINISH come from worker threads.
	 */
	private final int MSG_ANI= 0, MSG_INIT = 1, MSG_INIT_END = 2, MSG_THUMB_FINISH = 3;
	/**
	 * Request codes; a confirmed THEME_DOWN_MSG result opens the download dialog, whose THEME_DOWN
	 * result records the new version.
	 */
	private final int THEME_DOWN_MSG = 1000, THEME_DOWN = 2000;
	
	/**
	 * Created in onStart and cancelled and nulled in onPause, so at most one timer is scheduled at
	 * a time.
	 */
	private Timer timer;
	private Handler handler;

	/**
	 * init stays false until MSG_INIT_END; isClick stops onClick from running again while a click
	 * is still being handled.
	 */
	private boolean init = false, isClick;

	private ProgressBar progLoad;

	/**
	 * Sound key of the current centre theme ("t" plus its number), stopped before the next one
	 * starts and on pause or destroy.
	 */
	private String themeSound;

	/**
	 * Worker that runs the storage scan; stopped and dropped in msgInitEnd.
	 */
	private InitThread thread;
	
	/**
	 * Holds the start time from onCreate, then is reused in msgInit as the remaining delay before
	 * MSG_INIT_END.
	 */
	private long diff;
	
	/**
	 * Parsed version-check response; stays null when the request returned null, which checkEvent
	 * and getUrl test for.
	 */
	private JsonParser jp;
	
	/**
	 * Shared between setThemeData and setThemeImgRes: setThemeImgRes reads the data.xml that
	 * setThemeData parsed just before it, so the two calls must stay paired.
	 */
	private XmlParse parser;
	
	private final String TSTORE_URL = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=TSTORE_PRODUCT_ID";
	
	// SKT
	private final String F_KEY = "ACPP_SECRET_KEY";
	
	/**
	 * 음성
	 */
	private MediaPlayer mPlayer1, mPlayer2;
	
	/**
	 * Window feature and heap target are set before setContentView; an ACPP init failure is only
	 * logged and startup continues.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks the VM to keep heap usage near 51% of its size, which matters for the many bitmaps
		// loaded here.
		VMRuntime.getRuntime().setTargetHeapUtilization(0.51f);
		// Must come before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try {
			AcppClient.instance().init(getApplicationContext(), "TSTORE_PRODUCT_ID", F_KEY);
		} catch (ResourceException e) {
			Log.e("d1", "@ ACPP init >> " + e.toString());
		}
		
		setContentView(R.layout.title);
		
		LogNativeHeepSize();
		
		// test 용 toast message
		String netState = nwState();
		// nwState returns null with no connection; otherwise its text is prefixed to the connected
		// message.
		String netMsg = (netState == null) ? getString(R.string.network_msg_disconnect3) : (netState + getString(R.string.network_msg_connect));
		Toast.makeText(getApplicationContext(), netMsg, Toast.LENGTH_SHORT).show();
		
		// Must come before thread.start, because InitThread posts MSG_INIT through the handler
		// field.
		initHandler();

		//화면 로딩
		progLoad = (ProgressBar)findViewById(R.id.title_prog);
		progLoad.setVisibility(View.VISIBLE);
		
		// Start time of the loading phase; msgInit subtracts it to enforce the minimum loading
		// time.
		diff = System.currentTimeMillis();
		
		//init
		thread = new InitThread();
		// Storage work runs off the UI thread while the progress bar shows.
		thread.start();
		LogNativeHeepSize();
	}
	
	/**
	 * 네트워크가 연결되어 있으면 UV 서비스 호출
	 */
	private void uvCheck() {
		// Leaves when there is no network; runs on UvThread, so the telephony lookup and UV call
		// never block the UI thread.
		if(nwState() == null) {
			return;
		}
		
		final TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		String apath = "1";
		// The subscriber ID from the telephony service is passed to the UV service together with
		// the fixed apath and service ID.
		String imsi = mTelephonyMgr.getSubscriberId();
		String pdfuvid = "UV_SERVICE_ID";
		UVServiceFactory.serviceForApp(this, apath, imsi, pdfuvid);
	}
	
	/**
	 * 음성 실행
	 * @param resId1 먼저 재생할 음성
	 * @param resId2 resId1 재생이 끝난 뒤 재생할 음성
	 */
	public void setPlayer(final int resId1, final int resId2) {
		try {
		// Only prepares the first clip, so the caller must call mPlayer1.start(); any exception
		// while creating it is logged and leaves no second clip scheduled.
		mPlayer1 = MediaPlayer.create(getApplicationContext(), resId1);
		mPlayer1.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The second clip is created only when the first completes, so it plays straight
				// after it; onPause and onDestroy release whichever players exist.
				mPlayer2 = MediaPlayer.create(getApplicationContext(), resId2);
				mPlayer2.start();
			}
		});
		} catch (Exception e) {
			Log.e("d1", "@error : AudioClip create error " + e.getMessage());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// On the first start init is false and msgInit does this setup; on later starts the flags
		// are rebuilt from the server data saved in themeData, but only when the network and that
		// data exist.
		if(init) {
			if(nwState() != null && themeData != null && themeData.getServData() != null) {	// 서버에서 데이터를 받아 왔을때만 사용
				csoonMap = new HashMap<Integer, Boolean>();
				newMap = new HashMap<Integer, Boolean>();
				upMap = new HashMap<Integer, Boolean>();
				// Server entries are fetched by theme number 1 through size, so the saved map is
				// expected to use consecutive numbers from 1.
				for(int i = 0; i < themeData.getServData().size(); i++) {
					setFlag(themeData.getServData(i + 1));
				}
			}

			// onStop cleared and nulled the slot views, so they are looked up and given bitmaps
			// again here.
			initImg();
			
			audio.startSound("start2", "guide");
		}

		// The first tick comes after 1000 ms and then every 600 ms, posting MSG_ANI to the UI
		// thread; msgAnimation ignores ticks until init is true.
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(MSG_ANI);
				}
			}, 1000, 600);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		Log.i("d0", "@ title >> pause");
		
		// Both the title sound and the current theme sound are stopped so nothing keeps playing
		// behind the next screen.
		audio.stopSound("start2");
		audio.stopSound(themeSound);
		
		// Players are stopped, released and dropped on pause so the voice does not keep playing
		// behind other screens.
		if(mPlayer1 != null) {
			mPlayer1.stop();
			mPlayer1.release();
			mPlayer1 = null;
		}
		
		if(mPlayer2 != null) {
			mPlayer2.stop();
			mPlayer2.release();
			mPlayer2 = null;
		}
		
		// The timer is cancelled and nulled so that onStart schedules a fresh one when the screen
		// returns.
		if(timer == null) {
			System.gc();
		} else {
			timer.cancel();
			timer = null;
			System.gc();
		}
	}

	@Override
	protected void onDestroy() {
		// Same cleanup as onPause, done again in case the activity is destroyed with players or
		// sounds still active.
		audio.stopSound("start2");
		audio.stopSound(themeSound);
		
		if(mPlayer1 != null) {
			mPlayer1.stop();
			mPlayer1.release();
			mPlayer1 = null;
		}
		
		if(mPlayer2 != null) {
			mPlayer2.stop();
			mPlayer2.release();
			mPlayer2 = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Bitmaps of all five slots are cleared to free memory while hidden; onStart refills them
		// through initImg once init is true.
		for(int i = 0; i < img.length; i ++) {
			imgHandler.imgClear(img[i]);
			img[i] = null;
		}

		System.gc();
	}
	
	/**
	 * Storage scan on a worker thread; ends by posting MSG_INIT, which moves all further setup to
	 * the UI thread.
	 */
	private class InitThread extends BaseThread {
		public void run() {
			try { Thread.sleep(50); } catch(Exception e) { }
			
		    // 단말에 저장 되어있는 테마 1 ~ 5 의 버전을 0으로 바꾼다(정상다운로드 체크를 위해)
			fileControll fc = new fileControll();
		    
			// 버전 초기화
			String theme = "theme";
			// Versions theme1 to theme5 are zeroed first, so any theme whose folder is incomplete
			// or unreadable below stays at 0.
			for(int i = 0; i < 5; i++) {
				SaveInt(theme + (i + 1), 0);
			}
	    	
            try { Thread.sleep(50); } catch(Exception e) { }
            
				/**
				 * 단말에 받아진 각 테마 폴더의 파일이 5개 이상이면
				 * 해당 테마의 data.xml 에서 버전번호를 가져와 저장한다.
				 * 실패하면 0으로 저장한다.
				 */
				CardImageLoader loader = new CardImageLoader();
				// Lists the theme root; each entry name, such as "theme3", doubles as the stored
				// version key passed to SaveInt.
				loader.setPath(PATH_THEME);
				
				//theme array
				for(int i = 0; i < loader.length(); i++) {
					String t = loader.getPath(i);
			
					try {
						CardImageLoader l = new CardImageLoader();
						l.setPath(loader.getPath() + t + "/");
						
						// Only folders with at least five entries are read; the version comes from
						// the "version" field of data.xml, and any load or parse failure stores 0.
						if(l.length() >= 5) { // 리스트가 5개 이상일때
							fc.setPath(loader.getPath() + t + "/");
							XmlParse parser = new XmlParse(fc.loadFile("data.xml"));
							SaveInt(t, Integer.parseInt(parser.getDataString("version")));
						}
					} catch(Exception e) {
						SaveInt(t, 0);
					}
				}
				
				try { Thread.sleep(50); } catch(Exception e) { }
				
				/**
				 * 버전번호를 가져오지 못해 0인 테마는
				 * theme.zip 파일과 테마 폴더를 삭제한다.
				 */
				for(int i = 0; i < 5; i++) {
					// Example: a theme3 folder with four files keeps version 0, so 3_theme.zip and
					// the theme3 folder are both deleted and the theme shows as new.
					if(GetInt(theme + (i + 1)) == 0) {
						CardImageLoader.delete(PATH_THEME + (i + 1) + "_theme.zip");
						CardImageLoader.deleteAll(new File(PATH_THEME + theme + (i + 1) + "/"));
					}
				}
				
				// 공유 이미지 삭제
				CardImageLoader.deleteAll(new File(PATH_SHARE));
				System.gc();
			
				// uv service call
				UvThread uv = new UvThread();
				// The UV call runs on its own thread so it does not hold back MSG_INIT.
				uv.start();

				// Hands control to msgInit on the UI thread.
				handler.sendEmptyMessage(MSG_INIT);
			}
	}
	
	private class UvThread extends BaseThread {
		public void run() {
			try { Thread.sleep(50); } catch(Exception e) { }
			uvCheck();
			
			stop();
		}
	}
	
	//서버에 파라메터와 함께 서버에 전송 할 준비를 한다.
	private String requestVersionCheck(){
		// Sends the app version and flag "e" as parameters joined by "&" to the version-check
		// address and returns the response text; checkVersion treats null as no answer. Called
		// from msgInit, so the UI thread waits for the reply.
		DownHtml html = new DownHtml();
		
		//버전번호 설정
		AppInfo appInfo = new AppInfo();
		String version = appInfo.Version(getApplicationContext());

		String params = html.AddParam("version", version) + "&";
		params += html.AddParam("flag", "e");

		// json String
		return html.DownloadHtml(ip.versionCheck(), params);
	}
	
	private void checkVersion() {
		String json = requestVersionCheck();
		
		// With no answer every flag is false and themeMap stays null, which initThumb then handles
		// as missing network.
		if(json == null) {
			initFlag();
			return;
		}
		
		jp = new JsonParser(json);
		// urls 정보 저장
		if("skt".equalsIgnoreCase("google") && jp.GetJsonString("urls") != null) {
			saveUrl();
		}
		Log.i("d1", "@ checkVersion > urls : " + jp.GetJsonString("urls"));
		// A server version of 1 means a newer app exists, which opens the update dialog.
		int version = Integer.parseInt(jp.GetJsonString("version"));
		if(version == 1) {
			newVersion();
		}
		
		// version_date 저장
		SaveString("version_date", jp.GetJsonString("dt").replace("-", "."));
		
		// 서버에서 받은 각 테마별 정보 설정
		initServData();
	}
	
	/**
	 * Stores the second comma-separated URL under OTHER_URL, or an empty value when there are
	 * fewer than two; for "x,y" it stores "y".
	 */
	private void saveUrl() {
		String[] arr = getUrl();
		SaveString("OTHER_URL", (arr.length < 2) ? "" : arr[1]);
	}
	
	private String[] getUrl() {
		// Splits the "urls" field on commas; returns null when there is no response or no such
		// field.
		if(jp != null && jp.GetJsonString("urls") != null) {
			return jp.GetJsonString("urls").split(",");
		} else {
			return null;
		}
	}
	
	/**
	 * 앱 신규 버전
	 */
	private void newVersion() {
		// coercion 0 gives an optional update with choice texts; any other value gives the forced
		// texts, and with 1 both buttons finish the activity. coercion is read inside the
		// listeners, so it must stay effectively final.
		int coercion = Integer.parseInt(jp.GetJsonString("coercion"));
		int msg = (coercion == 0) ? R.string.title_versioncheck_choice_msg : R.string.title_versioncheck_coer_msg;
		int yes = (coercion == 0) ? R.string.title_versioncheck_choice_yes : R.string.title_versioncheck_coer_yes;
		int no = (coercion == 0) ? R.string.title_versioncheck_choice_no : R.string.title_versioncheck_coer_no;
		
		new AlertDialog.Builder(this)
			.setMessage(getResources().getString(msg))
			.setPositiveButton(getResources().getString(yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 구글 마켓 링크, 티스토어 링크 구분
					if("skt".equalsIgnoreCase("skt")){
						runTstore("TSTORE_PRODUCT_ID");
					}else{
						runGoogleMarket(getUrl()[0]);
					}
					
					if(coercion == 1) {
						finish();
					}
				}
			})
			.setNegativeButton(getResources().getString(no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(coercion == 1) {
						finish();
					}
				}
			}).show();
	}

	private void initFlag() {
		// Without server data themes 1 to 5 get all-false flags, so checkFlag finds an entry for
		// every theme number in the carousel.
		csoonMap = new HashMap<Integer, Boolean>();
		newMap = new HashMap<Integer, Boolean>();
		upMap = new HashMap<Integer, Boolean>();
		
		for(int i = 1; i < 6; i++) {
			csoonMap.put(i, false);
			newMap.put(i, false);
			upMap.put(i, false);
		}
	}
	
	/**
	 * 서버에서 테마 받은 데이터를 세팅해준다.
	 */
	private void initServData() {
		// Field names copied from each element of the server's "list" array into one map per
		// theme.
		ArrayList<String> list = new ArrayList<String>();
		list.add("themenum");
		list.add("themeversion");
		list.add("thumb1");
		list.add("thumb2");
		list.add("theme");
		list.add("themesize");
		
		list.add("data");
		list.add("clothes");
		
		List<Map> themeList = jp.GetJsonArray("list", list);
		themeMap = new HashMap<Integer, Map<String,String>>();
		
		csoonMap = new HashMap<Integer, Boolean>();
		newMap = new HashMap<Integer, Boolean>();
		upMap = new HashMap<Integer, Boolean>();
		for(int i = 0; i < themeList.size(); i++) {
			Map<String, String> map = themeList.get(i);
			
			// map 에 theme string 에서 파일명만 잘라 추가
			String zipFile = map.get("theme");
			// Keeps the part after the last slash as "file", for example ".../3_theme.zip" gives
			// "3_theme.zip"; a value without a slash is kept whole.
			zipFile = zipFile.substring((zipFile.lastIndexOf("/") + 1));
			map.put("file", zipFile);
			
			int themeNum = Integer.parseInt(map.get("themenum"));
			
			// Keyed by "themenum", so later lookups by theme number work in initThumb and
			// onActivityResult.
			themeMap.put(themeNum, map);
			
			setFlag(map);
		}
		
		// Saved in themeData so that onStart can rebuild the flags on later starts without a new
		// request.
		themeData.setServData(themeMap);
	}
	
	/**
	 * 이벤트 있으면 설정
	 */
	private void checkEvent(){
		// The event button needs both a network connection and a server response; a "painting"
		// value of "0" or no value shows no button.
		if(nwState() == null) {
			return;
		}
		// 웹 URL 이 있는 경우 이벤트 버튼을 보여준다.
		if(jp == null)
			return;
		
		final String url = jp.GetJsonString("painting");
		
		if(url != null && !url.equals("0")) {
			final ImageView iv = (ImageView)findViewById(R.id.title_img_event);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					audio.startSound("e_select");
					Intent i = new Intent(getApplicationContext(), DialogEvent.class);
					i.putExtra("url", url);
					startActivity(i);
				}
			});
			
			iv.setOnTouchListener(new OnTouchListener() {
				// Returns false so the press image changes while the click listener still fires.
				@Override public boolean onTouch(View v, MotionEvent e) {
					switch(e.getAction()) {
						case MotionEvent.ACTION_DOWN:
							iv.setImageResource(R.drawable.btn_open_event_touch);
							break;
						case MotionEvent.ACTION_UP:
							iv.setImageResource(R.drawable.btn_open_event_nor);
							break;
					}
					
					return false;
				}
			});
		}
	}
	
	/**
	 * Flag rules: an empty "theme" value sets csoon and clears new and up; otherwise a stored
	 * version of 0 means new, else up is set when the stored version is below "themeversion".
	 * Example: stored 2 and server 3 gives up true, stored 3 and server 3 gives false.
	 */
	private void setFlag(Map<String, String> map) {
		int themeNum = Integer.parseInt(map.get("themenum"));
		
		boolean csoonFlag = map.get("theme").equals("");
		csoonMap.put(themeNum, csoonFlag);
		
		if(csoonFlag) {
			newMap.put(themeNum, false);
			upMap.put(themeNum, false);
		} else {
			// 현재 버전 가져오기
			int currVer = GetInt("theme" + themeNum);
			// 해당 테마가 없을 경우 신규
			boolean newFlag = (currVer == 0) ? true : false;
			newMap.put(themeNum, newFlag); // 신규 판별
			
			if(newFlag) { // 신규이면
				upMap.put(themeNum, false); // 업그레이드는 false
			} else { // 신규가 아니면
				boolean upFlag = (currVer < Integer.parseInt( map.get("themeversion") )) ? true : false; // 업그레이드 판별
				upMap.put(themeNum, upFlag); // 업그레이드 판별
			}
		}
	}
	
	/**
	 * thumbMain holds each theme's centre image (suffix thumb1) and thumb its side image (suffix
	 * thumb2); with a thumb folder present both come from storage for themes 1 to 5, otherwise
	 * they are fetched from the server URLs.
	 */
	private void initThumb() {
		thumbMain = new HashMap<Integer, Bitmap>();
		thumb = new HashMap<Integer, Bitmap>();
		
		String p = PATH_BASE + "thumb/";
		
		// 테마 이미지를 저장할 디렉토리가 있으면 디렉토리의 이미지 파일을 가져온다. (기존 유저)
		File f = new File(p);
		
		if(f.exists()) {
			for(int i = 1; i < 6; i++) {
				thumbMain.put(i, imgHandler.getFileBitmap(p + i + "_thumb1"));
				thumb.put(i, imgHandler.getFileBitmap(p + i + "_thumb2"));
			}
		} else { // 없을 경우 (신규 유저 또는 초기 다운로드 실패한 유저)
			LogNativeHeepSize();
			// themeMap is null when the version server gave nothing; that is handled like no network.
			if(nwState() != null && themeMap != null) {
				WebImgLoad webLoader = new WebImgLoad(p, getApplicationContext());
				for(int i = 0; i < themeMap.size(); i++) {
					
					try {
						// Themes are fetched by number 1 through size; a missing number gives a
						// null map and a NullPointerException, which is caught and handled like a
						// network failure.
						Map<String, String> map = themeMap.get(i + 1);
						int t = Integer.parseInt(map.get("themenum"));
						thumbMain.put(t, webLoader.getRemoteImage(map.get("thumb1")));
						thumb.put(t, webLoader.getRemoteImage(map.get("thumb2")));
					} catch(Exception e) {
						netDisconnectFinish();
						return;
					}
				}
			} else {
				netDisconnectFinish();
				return;
			}
		}
	}

	private void netDisconnectFinish() {
		// Posts MSG_THUMB_FINISH from a new thread; the handler runs it on the UI thread, so the
		// dialog appears only after the running msgInit returns.
		BaseThread t = new BaseThread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_THUMB_FINISH);
			}
		};
		t.start();
	}
	
	private void initHandler() {
		// Created on the UI thread in onCreate, so messages from the timer and worker threads are
		// handled on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case MSG_ANI:
						msgAnimation();
						break;
					case MSG_INIT:
						msgInit();
						break;
					case MSG_INIT_END:	
						msgInitEnd();
						break;
					case MSG_THUMB_FINISH: // 네트워크 오류
						msgThumbFinish();
						break;
				}
			}
			
			private void msgThumbFinish() {
				// The dialog's only button finishes the activity, because the carousel cannot work
				// without thumbnails.
				new AlertDialog.Builder(TitleActivity.this)
					.setMessage(R.string.network_msg_disconnect5)
					.setPositiveButton(R.string.network_msg_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			}
			
			private void msgInitEnd() {
				// Hides the load screen, plays the two guide voices in order when the "guide"
				// setting is on, then sets init to enable touches and animation.
				findViewById(R.id.title_load_bg).setVisibility(View.GONE);
				
				progLoad.setVisibility(View.GONE);
				
				thread.stop();
				thread = null;
				
				if(GetBoolean("guide")) {
					setPlayer(R.raw.apk_main_1, R.raw.apk_main_2);
					mPlayer1.start();
				}
				
				audio.startSound("start2", "guide");
				
				// From here on onStart refreshes the carousel, msgAnimation shakes slots and
				// onTouch handles gestures.
				init = true;
				
				System.gc();
			}

			private void msgInit() {
				// Order matters: checkVersion fills themeMap and the flags, setThemeData may
				// overwrite flags of broken themes, initThumb needs themeMap, and initImageTheme
				// must fill imgRes before initImg reads it.
				checkVersion();
				checkEvent();
				setThemeData();
				initImageTheme();
				initImageBtn();
				initImg();
				
				// Ensures at least 1.5 s of loading: setup taking 600 ms gives a 900 ms delay, and
				// setup taking 2000 ms gives 10 ms.
				diff = System.currentTimeMillis() - diff;
				diff = (diff < 1500) ? (1500 - diff) : 10;
				handler.sendEmptyMessageDelayed(MSG_INIT_END, diff);
			}

			private void msgAnimation() {
				if(init) {
					// Picks 0 to 3, one of the four side containers.
					int t = (int)(Math.random() * 4);
					Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.title_shake);
					findViewById(layoutId[t]).startAnimation(a);
				}
			}
		};
	}

	private void setThemeData() {
		// Runs only while themeData holds no XML, so returning to this screen does not reload it;
		// each theme folder's data.xml, and change.xml when "change" is "1", is stored under the
		// folder name with a suffix.
		if(themeData.getXmlDataSize() == 0) {
			// 테마 개수
			CardImageLoader loader = new CardImageLoader();
			loader.setPath(PATH_THEME);
			
			fileControll fc = new fileControll();
			
			//theme array
			for(int i = 0; i < loader.length(); i++) {
				String t = loader.getPath(i);
				
				try {
					fc.setPath(loader.getPath() + t + "/");
					
					String xml = fc.loadFile("data.xml");
					// xml data
					themeData.setXmlData(t + "_data", xml);
					parser = new XmlParse(xml);
					boolean change = parser.getDataString("change").equals("1");
					
					// 각 테마 안에 스테이지 경로 저장
					setThemeImgRes(t);
					
					if(change) {
						xml = fc.loadFile("change.xml");
						themeData.setXmlData(t + "_change", xml);
					}
				} catch(Exception e) {
					// 테마 리소스 삭제 //
					themeData.removeThemeRes(t + "_data");
					themeData.removeThemeRes(t + "_change");
					
					// 현재 테마 파일 삭제
					CardImageLoader.delete(PATH_THEME + t.substring(t.length() - 1) + "_theme.zip");
					CardImageLoader.deleteAll(new File(PATH_THEME + t + "/"));
					
					// 버전도 0으로 설정
					SaveInt(t, 0);
					
					// A broken theme is marked new and not csoon or up, so the carousel offers it
					// for download again.
					int n = Integer.parseInt(t.substring(t.length() - 1));
					newMap.put(n, true);
					csoonMap.put(n, false);
					upMap.put(n, false);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param p 테마 저장 폴더
	 */
	private void setThemeImgRes(String p) {
		// Builds comma-terminated lists: every file in the stage folder, then doll and thumbnail
		// paths from data.xml items, all items for type "1" and only items with "main" equal to
		// "1" otherwise. Example: item img "a.png" appends "<path>/doll/a.png,".
		String path = PATH_THEME + p;
		
		String type = parser.getDataString("type");
		
		CardImageLoader l = new CardImageLoader();
		l.setPath(path + "/stage/");
		
		StringBuilder sbStage = new StringBuilder(), sbDoll = new StringBuilder(), sbThumb = new StringBuilder();
		
		for(int j = 0; j < l.length(); j++) {
			// Each entry ends with a comma, so the stored string also ends with one.
			sbStage.append(l.getPath() + l.getPath(j) + ",");
		}
		
		themeData.setThemeRes(p + "_stage", sbStage.toString());
		
		ArrayList<ArrayList> list = parser.getDataList("list", "item");
		
		for(int i = 0; i < list.size(); i++) {
			ArrayList subList = list.get(i);
			
			for(int j = 0; j < subList.size(); j++) {
				Map<String, String> m = (Map)subList.get(j);
				String t = path + "/thumb/" + m.get("thumnail");
				
				if(type.equals("1")) {// 클래식 테마
					sbDoll.append(path + "/doll/" + m.get("img") + ",");
					sbThumb.append(t + ",");
					// Each thumbnail path is mapped to that item's "em" value.
					themeData.setEmRes(t, m.get("em"));
				} else { // 클래식 테마 외 테마
					if(m.get("main").equals("1")) {
						sbDoll.append(path + "/doll/" + m.get("img") + ",");
						sbThumb.append(t + ",");
						themeData.setEmRes(t, m.get("em"));
					}
				}
			}
		}
		
		themeData.setThemeRes(p + "_doll", sbDoll.toString());
		themeData.setThemeRes(p + "_thumb", sbThumb.toString());
	}

	public void initImageBtn() {
		// 인형집 들어가기
		left = (ImageView)findViewById(R.id.title_img_bottom_left);
		left.setOnClickListener(this);
		left.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				switch(motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					left.setImageResource(R.drawable.btn_my_dollhouse_touch);
					break;
				case MotionEvent.ACTION_UP:
					left.setImageResource(R.drawable.btn_my_dollhouse_nor);
					break;
				}
				
				return false;
			}
		});
				
		// 광장 들어가기
		right = (ImageView)findViewById(R.id.title_img_bottom_right);
		right.setOnClickListener(this);
		
		right.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				switch(motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					right.setImageResource(R.drawable.btn_open_ground_touch);
					break;
				case MotionEvent.ACTION_UP:
					right.setImageResource(R.drawable.btn_open_ground_nor);
					break;
				}
				
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// isClick is set and cleared within this call, so it only blocks a re-entrant click.
		if(!isClick) {
			isClick = true;
			audio.startSound("e_select");
			
			switch(v.getId()) {
				case R.id.title_img_bottom_left:
					run(HouseActivity.class);
					break;
				case R.id.title_img_bottom_right:
					// The square screen needs a connection; without one only a toast is shown.
					if(nwState() == null) {
						Toast.makeText(getApplicationContext(), R.string.network_msg_disconnect2, Toast.LENGTH_SHORT).show();
					} else {
						run(MadangActivity.class);
					}
					break;
			}
			
			isClick = false;
		}
	}

	public void initImageTheme() {
		// Appends to imgRes, so it must run once while imgRes is empty to match the five slots;
		// the order follows the initial theme array {4, 2, 1, 3, 5}, with theme 1's centre image
		// in the middle.
		initThumb();

		csoon = (ImageView)findViewById(R.id.title_img_center_csoon);

		imgRes.add(thumb.get(4));
		imgRes.add(thumb.get(2));
		imgRes.add(thumbMain.get(1));
		imgRes.add(thumb.get(3));
		imgRes.add(thumb.get(5));
		
		// 테마가 csoon인 경우 테마 중앙 이미지에 csoon 적용
		csoon.setVisibility(checkCsoon());
	}

	private void initImg() {
		for(int i = 0; i < imgIds.length; i++) {
			// Each slot gets a bitmap from imgHandler.copyBitmap of its imgRes entry, with the new
			// and up badges of the theme in that slot.
			img[i] = (ImageView)findViewById(imgIds[i]);
			img[i].setOnTouchListener(this);
			img[i].setImageBitmap(imgHandler.copyBitmap(imgRes.get(i))); // 이미지 리소스를 설정해준다.
			
			// 신규 이미지 표시
			newImg[i] = (ImageView)findViewById(newId[i]);
			newImg[i].setVisibility(checkNew(theme[i]));
			
			upImg[i] = (ImageView)findViewById(upId[i]);
			upImg[i].setVisibility(checkUp(theme[i]));
		}
		
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.title_center_in);
		// The same Animation object plays on the centre image and on its visible badges so they
		// move together.
		img[2].startAnimation(a);
		
		if(newImg[2].getVisibility() == View.VISIBLE)
			newImg[2].startAnimation(a);
		
		if(upImg[2].getVisibility() == View.VISIBLE)
			upImg[2].startAnimation(a);
	}
	
	private int checkUp(int theme) {
		return checkFlag(upMap, theme);
	}
	
	private int checkNew(int theme) {
		return checkFlag(newMap, theme);
	}
	
	private int checkCsoon() {
		return checkFlag(csoonMap, theme[2]);
	}
	
	private int checkFlag(Map<Integer, Boolean> m, int t) {
		// The map value is unboxed, so a theme number with no entry throws NullPointerException;
		// every theme shown must have a flag.
		return (m.get(t)) ? View.VISIBLE : View.GONE;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Before init it returns false, leaving the event unconsumed; afterwards a horizontal move
		// of at most 10 px counts as a tap and anything larger as a swipe.
		boolean consumed = true;
		
		if(!init) {
			consumed = false;
		} else {
			switch(e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = e.getX();
					break;
					
				case MotionEvent.ACTION_UP:
					upX = e.getX();
					
					if(Math.abs(downX - upX) <= 10) {
						consumed = imgClick(v);
					} else {
						audio.startSound("e_touch");
						
						// Example: down at 200 and up at 120 is a leftward swipe, so the carousel
						// rotates left.
						if(upX < downX) {
							imgSwapLeft();
						} else {
							imgSwapRight();
						}
					}
			}
		}
		
		return consumed;
	}

	/**
	 * 이미지 테마 변경
	 * @param anim 애니메이션 리소스
	 */
	public void setImgTheme(int anim) {
		// setCenter runs first so imgRes[2] already holds the new centre image when each slot is
		// recycled and reset.
		setCenter();

		for(int i = 0; i < imgIds.length; i++){
			imgHandler.recycleImg(img[i]);
			
			// 바뀐 테마에 따른 이미지 변경
			img[i].setImageBitmap(imgHandler.copyBitmap(imgRes.get(i)));
		}

		// Only the centre slot and its visible overlays animate, using the direction-specific
		// animation passed in.
		img[2].startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), anim));

		if(csoon.getVisibility() == View.VISIBLE) {
			csoon.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), anim));
		}

		// 신규 이미지 표시
		if(newImg[2].getVisibility() == View.VISIBLE) {
			newImg[2].startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), anim));
		}
		
		if(upImg[2].getVisibility() == View.VISIBLE) {
			upImg[2].startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), anim));
		}
	}

	public void imgSwapRight() {
		audio.startSound("e_touch");
		
		// The old centre goes back to its side image before rotating, since only the centre uses
		// the larger image.
		imgRes.set(2, thumb.get(theme[2])); // 전 테마의 중앙이미지를 일반 이미지로 전환

		Bitmap b = imgRes.get(imgRes.size() - 1);
		int t = theme[theme.length - 1];
		
		// Rotates both arrays right by one: {4, 2, 1, 3, 5} becomes {5, 4, 2, 1, 3}, so theme 2
		// moves to the centre.
		for(int i = imgRes.size() - 1; i >= 0; i--) {
			if(i == 0) {
				imgRes.set(i, b);
				theme[i] = t;
				break;
			}

			imgRes.set(i, imgRes.get(i - 1));
			theme[i] = theme[i - 1];
		}
		setImgTheme(R.anim.title_center_right_in);
	}

	public void imgSwapLeft() {
		audio.startSound("e_touch");
		
		imgRes.set(2, thumb.get(theme[2])); // 전 테마의 중앙이미지를 일반 이미지로 전환

		Bitmap b = imgRes.get(0);
		int t = theme[0];
		
		// Rotates both arrays left by one: {4, 2, 1, 3, 5} becomes {2, 1, 3, 5, 4}, so theme 3
		// moves to the centre.
		for(int i = 0; i < imgRes.size(); i++) {
			if(i == imgRes.size() - 1) {
				imgRes.set(i, b);
				theme[i] = t;
				break;
			}

			imgRes.set(i, imgRes.get(i + 1));
			theme[i] = theme[i + 1];
		}

		setImgTheme(R.anim.title_center_left_in);
	}

	public void setCenter() {
		// 테마 중앙 이미지로 변경
		imgRes.set(2, thumbMain.get(theme[2]));
		
		// 해당 테마의 new, up과 csoon을 리프레쉬 해줌
		for(int i = 0; i < newImg.length; i++) {
			newImg[i].setVisibility(checkNew(theme[i]));
			upImg[i].setVisibility(checkUp(theme[i]));
		}

		csoon.setVisibility(checkCsoon());

		audio.stopSound("start");
		audio.stopSound(themeSound);

		System.gc();

		themeSound = "t" + theme[2];
		audio.startSound(themeSound, "guide");
	}

	// 테마 다운로드 창 실행
	private void themeDown() {
		// Passes the centre theme as a one-item list to the download dialog; its OK result arrives
		// as THEME_DOWN.
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(theme[2]);
		
		Intent i = new Intent(getApplicationContext(), DialogThemeDown.class);
		i.putExtra("screen", "port");
		i.putIntegerArrayListExtra("theme", list);

		startActivityForResult(i, THEME_DOWN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results act; a confirmed message opens the download dialog, and a finished
		// download clears the centre badges and stores the server version.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
				case THEME_DOWN_MSG: // 테마 다운로드 확인
					themeDown();
		
					break;
				case THEME_DOWN: // 테마 다운로드
					// 다운로드 후 new, up 제거
					newImg[2].setVisibility(View.GONE);
					upImg[2].setVisibility(View.GONE);
		
					Map<String, String> map = themeMap.get(theme[2]);
		
					Log.i("d1", "@@ onAcResult >> " + theme[2] + ", " + Integer.parseInt(map.get("themeversion")));
		
					// Storing the server's themeversion makes setFlag find no upgrade later:
					// server version 4 for theme 3 saves "theme3" as 4.
					SaveInt("theme" + theme[2], Integer.parseInt(map.get("themeversion")));
					newMap.remove(theme[2]);
					upMap.remove(theme[2]);
					newMap.put(theme[2], false);
					upMap.put(theme[2], false);
		
					break;
			}
		}
	}

	public boolean imgClick(View v) {
		audio.startSound("e_select");

		// A side tap brings that theme to the centre: left1 takes two right rotations, so from {4,
		// 2, 1, 3, 5} theme 4 reaches the centre as {3, 5, 4, 2, 1}.
		switch(v.getId()) {
			case R.id.title_img_left1:
				imgSwapRight();
				imgSwapRight();
				break;
			case R.id.title_img_left2:
				imgSwapRight();
				break;
			case R.id.title_img_right1:
				imgSwapLeft();
				break;
			case R.id.title_img_right2:
				imgSwapLeft();
				imgSwapLeft();
				break;
			// Centre tap: csoon shows a toast; a theme with its folder and a nonzero version, or
			// any connection, goes on; without new or up badges it opens the doll choice,
			// otherwise it asks to download, which needs the network.
			case R.id.title_img_center:
					// 테마 다운로드
					if(csoon.getVisibility() == View.VISIBLE) {
						Toast.makeText(this, "서비스 준비중...", Toast.LENGTH_SHORT).show();
					} else { // >>> 다운로드
						// 테마 받았는지 체크
						File f = new File(PATH_THEME + "theme" + theme[2] + "/");
						
						// 테마를 받았거나 네트워크가 연결된 경우
						if((f.exists() && GetInt("theme" + theme[2]) != 0) || nwState() != null) {
							// up & new 가 아닌 경우
							if(newImg[2].getVisibility() != View.VISIBLE && upImg[2].getVisibility() != View.VISIBLE) {
								/**
								 * 신규가 아닌 경우 기능 작동
								 */
								Intent i = new Intent(getApplicationContext(), ChoiceDollActivity.class);
								i.putExtra("theme", theme[2]);
								startActivity(i);
							} else { // up & new 인 경우
								// 네트워크 연결 확인
								if(nwState() == null) {
									Toast.makeText(getApplicationContext(), R.string.network_msg_disconnect2, Toast.LENGTH_SHORT).show();
								} else { // 네트워크 연결 상태면 테마 다운로드 confirm 창 띄우기
									Intent i = new Intent(getApplicationContext(), DialogThemeDownMsg.class);
									i.putExtra("flag", "t");
									i.putExtra("screen", "port");
									startActivityForResult(i, THEME_DOWN_MSG);
								}
							}
						} else {
							Toast.makeText(getApplicationContext(), R.string.network_msg_disconnect2, Toast.LENGTH_SHORT).show();
						}
						// <<< 다운로드
					}
				break;
		}

		// Returns true in every case, so onTouch reports the tap as consumed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item IDs 1 to 4 match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_help).setIcon(R.drawable.option_icon_help_nor);
         menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_setting).setIcon(R.drawable.option_icon_setting_nor);
         menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_about).setIcon(R.drawable.option_icon_aboutus_nor);
         menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_friend).setIcon(R.drawable.option_icon_recommend_nor);
		
		// ACPP 메뉴 트리거 설정
		AcppClient.instance().setMenuTrigger(menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1: // 도움말
		    run(HelpActivity.class);
		    break;
		case 2: // 설정
		    run(HelpSetting.class);
		    break;
		case 3: // 안내
		    run(AboutActivity.class);
		    break;
		case 4: // 친구에게 알리기
			// Opens the messaging app with the recommendation text prefilled as the message body.
			Intent i = new Intent(Intent.ACTION_VIEW);  // it's not ACTION_SEND  
			i.putExtra("sms_body", getResources().getString(R.string.friend_recommand));  
			i.setType("vnd.android-dir/mms-sms");  
			startActivity(i);

		    break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the app through requestKillProcess; other keys return false without
		// handling.
		boolean handled = false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			requestKillProcess(this);
			finish();
			
			handled = true;
		}

		return handled;
	}

	/**
	 * 프로세스 종료
	 * @param context
	 */
	public void requestKillProcess(Context context) {
		// Logs the SDK level and heap, deletes the crop folder, runs pending finalizers, asks the
		// ActivityManager to restart the package, then ends the VM with System.exit(0).
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		Log.i("d1", "@@ killProcess >> sdkVersion >> " + sdkVersion);
		
		LogNativeHeepSize();
		
		CardImageLoader.deleteAll(new File(PATH_BASE + "crop/"));
		
		// gc
		VMRuntime.getRuntime().runFinalizationSync();
		
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
		
		System.exit(0);
	}
}
