package kr.co.tk.skt.playdoll.help;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.activity.eng.TitleActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.file.UnZipFile;
import kr.co.tk.skt.playdoll.file.fileControll;
import kr.co.tk.skt.playdoll.thread.BaseThread;
import kr.co.tk.skt.playdoll.util.DownHtml;
import kr.co.tk.skt.playdoll.util.TelephoneNumber;
import kr.co.tk.skt.playdoll.util.XmlParse;

/**
 * Terms-agreement screen. If an agreement mark directory already exists, it jumps straight to
 * TitleActivity. Otherwise it installs the default theme and waits for consent.
 */
public class HelpService extends BaseActivity implements OnClickListener{
	//버튼 리소스 아이디 배열
	private int[] btnRid = {R.id.help_service_center_detail_btn,R.id.help_service_center_agree_btn,R.id.help_service_center_cancel_btn};
	//버튼 리소스 배열
	private int[] btnNor = { R.drawable.btn_playdoll_clause_see_nor, R.drawable.btn_playdoll_popup_agree_nor, R.drawable.btn_playdoll_popup_cancel_nor }; 
	//버튼 리소스 배열
	private int[] btnTouch = { R.drawable.btn_playdoll_clause_see_touch, R.drawable.btn_playdoll_popup_agree_touch, R.drawable.btn_playdoll_popup_cancel_touch}; 
	private ProgressDialog initDialog,agreeDialog;
	//동의 처리 후 대기할 시간 변수
	private long agreeDiff;
	//동의 처리 스레드
	private AgreeThread agreeThread;
	private ImageView checkImg1,checkImg2;
	/**
	 * check1 must be set before agreeing; check2 is optional and only adds the second consent.
	 */
	private boolean check1=false, check2=false;
	//핸들러 메세지 값
	private static final int MSG_FINISH = 100;
	private static final int MSG_INIT_END = 200;
	private static final int MSG_AGREE_END = 300;
	//테마 설치 스레드
	private InitThread initThread;
	
	/**
	 * Created on the main thread, so messages sent from the worker threads and the Timer run their
	 * UI work here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				//네트워크 연결 없음을 알리는 알림창
				case MSG_FINISH: 
					AlertDialog.Builder requestError = new AlertDialog.Builder(HelpService.this);
					requestError.setMessage(R.string.network_msg_disconnect1)
					.setPositiveButton(R.string.network_msg_ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
					break;
				//초기화 스레드 종료 메세지
				case MSG_INIT_END:
					ImageView bg = (ImageView)findViewById(R.id.help_service_bg);
					bg.setVisibility(View.GONE);
					if(initDialog!=null){
						initDialog.dismiss();
						initDialog=null;
					}
					initThread.stop();
					initThread=null;
					break;
				//동의 버튼 누르고 난 이후 실행되는 메세지 처리 
				case MSG_AGREE_END:
					if(agreeDialog!=null){
						agreeDialog.dismiss();
						agreeDialog=null;
					}
					
					agreeThread.stop();
					
					startActivity(new Intent(getApplicationContext(),TitleActivity.class));
					finish();
					break;
			}
		}
	};
	
	/**
	 * Dialogs are dismissed and nulled here, so a later MSG_INIT_END or MSG_AGREE_END skips
	 * dismissing them.
	 */
	protected void onStop() {
		super.onStop();
		if(initDialog!=null){
			initDialog.dismiss();
			initDialog=null;
		}
		if(agreeDialog!=null){
			agreeDialog.dismiss();
			agreeDialog=null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for it to apply to this window.
		setTheme(android.R.style.Theme_Black_NoTitleBar);
		// guide and controll are saved before the agreement check, so they are reset on every
		// launch, including the skip path.
		super.onCreate(savedInstanceState);
		
		//가이드 시작시 보여주기 위함
		SaveBoolean("guide",true);
		//컨트롤을 처음부터 보여주기 위함
		SaveBoolean("controll",true);
		
		//이미 동의한 상태이면 더 이상 처리하지 않는다.
		if(checkAgree())return;
		else{
			//동의 관련 처리 해야 할 상태
			setContentView(R.layout.help_service);
			
			//네트워크 연결 상태를 체크한다.
			//인터넷 연결이 안되어있을 경우 리턴값은 null이다.
			if(nwState()!=null){
				// The dialog is not cancelable, so the user cannot leave while the theme is being
				// unpacked.
				initDialog = new ProgressDialog(this);
				//텍스트는 values.xml에서 가져오도록 했다. string.xml 다국어 처리할 때 쉽도록
				initDialog.setMessage(getResources().getString(R.string.unzip_msg));
				initDialog.setCancelable(false);
				initDialog.show();
				//버튼 초기화
				initbtn();

				initThread = new InitThread();
				initThread.start();
			}
			//인터넷에 연결되어 있지 않으면 해당 동작을 실행한다.
			else{
				// With no network, the alert appears after 800 ms. The TimerTask runs on the
				// Timer's thread, so it only posts to the handler, and then ends the timer.
				final Timer t = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {
						handler.sendEmptyMessage(MSG_FINISH);
						t.cancel();
					}
				};
				t.schedule(task, 800);
			}
		}
		
		
	}
	
	/**
	 * 동의를 이미 하였는지 체크하기 위한 로직
	 * PATH_BASE 아래 또는 /sdcard/꼼지쪼물mini(playdoll)/ 아래의 마크 디렉토리 존재 여부로 체크한다.
	 * true값의 의미는 이전 동의 절차를 밟았다는 뜻이며, 이 경우 타이틀 화면으로 넘어간다.
	 * 위를 제외한 모든 경우는 정보제공 동의창으로 넘어간다.
	 * @return
	 */
	private boolean checkAgree(){
		String markDir1 = "agree_mark1";
		String markDir2 = "agree_mark2";
		
		String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		/**
		 * 마크 디렉토리 2의 존재 여부로 정보 제공 동의 2의 여부 체크
		 */
		String path = storage+"/꼼지쪼물mini(playdoll)/"+markDir2+"/";
		// agree2 is checked first because the agree1 branch below finishes the activity and
		// returns. A mark directory under either PATH_BASE or the fixed external-storage folder
		// counts.
		if(getMarkDirExists(PATH_BASE+markDir2,path))SaveBoolean("agree2",true);
		
		/**
		 * 마크 디렉토리 1의 존재 여부로 서비스 이용 약관 여부 동의 여부 체크
		 */
		path = storage+"/꼼지쪼물mini(playdoll)/"+markDir1+"/";
		
		//어디서든 존재한다면 true값의 리턴값을 가진다.
		if(getMarkDirExists(PATH_BASE+markDir1,path)){
			SaveBoolean("agree1",true);
			run(TitleActivity.class);
			finish();
			return true;
		}
		
		return false;
	}
	
	/**
	 * 마크 디렉토리가 두 경로 중 한 곳에라도 존재하는지 여부를 찾아준다.
	 * @param path1
	 * @param path2
	 * @return
	 */
	private boolean getMarkDirExists(String path1, String path2){
		File f1 = new File(path1);
		File f2 = new File(path2);
		
		if(f1.exists() || f2.exists()) return true;
		else return false;
	}
	
	/**
	 * 기존 테마와 임시 폴더들을 지우고, 남은 테마의 버전 정보를 저장한 뒤 기본 테마의 압축을 푼다.
	 */
	private void unzipTheme(){
		// Runs on InitThread, off the main thread. The old theme1, temp, web, share and thumb
		// folders are deleted before unpacking.
		CardImageLoader image = new CardImageLoader();
		image.deleteAll(new File(PATH_THEME+"theme1/"));
		image.deleteAll(new File(PATH_BASE+"house/temp/"));
		image.deleteAll(new File(PATH_BASE+"web/"));
		image.deleteAll(new File(PATH_SHARE));
		//temp를 제거한다.
		image.deleteAll(new File(PATH_BASE+"temp/"));
		//썸네일 초기화
		image.deleteAll(new File(PATH_BASE+"thumb/"));
		
		fileControll file = new fileControll();
		//테마 폴더별 data.xml에서 버전 정보를 읽어 셋팅한다.
		image.setPath(PATH_THEME);
		String t;
		// For each folder under PATH_THEME, the data.xml version is saved under the folder name. A
		// non-integer version throws NumberFormatException out of run(), and MSG_INIT_END is then
		// never sent.
		for(int i=0; i<image.length(); i++){
			t = image.getPath(i);
			file.setPath(image.getPath()+t+"/");
			SaveInt(t,Integer.parseInt(new XmlParse(file.loadFile("data.xml")).getDataString("version")));
		}
		System.gc();
		
		//StoragePath / Theme
		File f = new File(PATH_THEME);
		if(!f.exists()) f.mkdirs();
		UnZipFile unzip = new UnZipFile();
		// Unpacking happens after the versions are read, and theme1 is then set to 1 regardless of
		// what the loop saved.
		unzip.unpackAsset(getResources(),PATH_THEME,R.raw.data_zip);
		
		//기본 테마의 버전 플레그값을 셋팅한다.
		SaveInt("theme1",1);
	}

	/**
	 * 버튼 초기화 로직을 담당한다.
	 */
	private void initbtn(){
		for(int i=0 ; i<btnRid.length; i++){
			final int index=i;
			ImageView iv = (ImageView)findViewById(btnRid[i]);
			iv.setOnClickListener(this);
			
			iv.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iv.setImageResource(btnTouch[index]);
						break;
					case MotionEvent.ACTION_UP:
						iv.setImageResource(btnNor[index]);
						break;
					}
					return false;
				}
			});
			//상세보기 버튼은 숨긴다.
			if(i==0) iv.setVisibility(View.GONE);
		}
		checkImg1 = (ImageView)findViewById(R.id.help_service_center_check1);
		checkImg1.setOnClickListener(this);
		
		checkImg2 = (ImageView)findViewById(R.id.help_service_center_check2);
		checkImg2.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_service_center_check1:
			check1 = !check1;
			if(check1) checkImg1.setImageResource(R.drawable.btn_playdoll_check_release);
			else checkImg1.setImageResource(R.drawable.btn_playdoll_check_nor);
			break;
		case R.id.help_service_center_detail_btn:
			Intent i = new Intent(getApplicationContext(),HelpServiceDetail.class);
			startActivity(i);
			break;
		case R.id.help_service_center_check2:
			check2 = !check2;
			if(check2) checkImg2.setImageResource(R.drawable.btn_playdoll_check_release);
			else checkImg2.setImageResource(R.drawable.btn_playdoll_check_nor);
			break;
		case R.id.help_service_center_agree_btn:
			audio.startSound("e_select");
			if(check1){
				
				agreeDialog = new ProgressDialog(this);
				//텍스트는 values.xml에서 가져오도록 했다. string.xml 다국어 처리할 때 쉽도록
				agreeDialog.setMessage(getResources().getString(R.string.wait_msg));
				agreeDialog.setCancelable(false);
				agreeDialog.show();

				// Holds the click time for now. AgreeThread later turns it into the remaining
				// delay.
				agreeDiff = System.currentTimeMillis();
				agreeThread = new AgreeThread();
				agreeThread.start();
				
			}else{
				Toast.makeText(getApplicationContext(), "You need to agree to terms of Service", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.help_service_center_cancel_btn:
			audio.startSound("e_select");
			finish();
			break;
		}	
	}
	//동의 처리결과를 저장하고 서버로 보내준다.
	public void agree(){
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String phone = new TelephoneNumber(telMgr).getTelephoneNumber();
		String check = "n";	
		//첫 닉네임 설정 시 나타나는 디폴트 닉네임을 정하기 위한 값
		SetNick(phone);
		//체크1이 무조건 활성화 되야만 이 로직에 들어오므로 무조건 아래와 같이 처리한다.
		SaveBoolean("agree1", true);
		//동의 마크 디렉토리 저장
		File f1 = new File(PATH_BASE+"agree_mark1");
		if(!f1.exists()) f1.mkdirs();
		
		//체크2가 활성화될 경우
		if(check2){
			check = "y";
			SaveBoolean("agree2", true);
			File f2 = new File(PATH_BASE+"agree_mark2");
			if(!f2.exists()) f2.mkdirs();
		}
		// The server key is built from telMgrInfo as number_countryIso, not from the phone string
		// used for the nickname.
		inputData(telMgrInfo.getPhoneNumber() + "_" + telMgrInfo.getSimCountryIso(),check);
	}
	
	//번호 끝 4자리 중 앞 3자리에 *를 붙여 닉네임으로 저장한다.
	private void SetNick(String phone){
		//넘어온 번호의 길이 측정
		int count = phone.length();
		// Takes the characters from the fourth-last up to, but not including, the last one, then
		// appends "*". For example, "5551234" gives "123*". Numbers shorter than four characters
		// throw StringIndexOutOfBoundsException.
		String nick = (String)phone.subSequence(count-4, count-1);
		SaveString("nick",nick+"*");
	}
	
	/**
	 * Sends phone, agree (y or n) and firflag=0, joined with "&", to the agreement address.
	 */
	public void inputData(String phone,String check){
		DownHtml h = new DownHtml();
		String parameters = "";
		parameters += h.AddParam("phone", phone);
		parameters += "&";
		parameters += h.AddParam("agree", check);
		parameters += "&";
		parameters += h.AddParam("firflag", "0");
		h.DownloadHtml(ip.agreement(), parameters);
	}
	
	class AgreeThread extends BaseThread{
		public void run() {
			try{
				// The agreement work (preferences, mark directories, network call) runs here, off
				// the main thread.
				Thread.sleep(50);
			}catch (Exception e) {
			}
			
			agree();	
			
			agreeDiff = System.currentTimeMillis() - agreeDiff;
			//최소 2초는 대기하도록 남은 시간을 계산한다.
			agreeDiff = agreeDiff<2000? 2000 - agreeDiff: 10;
			handler.sendEmptyMessageDelayed(MSG_AGREE_END, agreeDiff);
			
			
		}
	}
	
	private class InitThread extends BaseThread{

		private long diff;
		
		/**
		 * The start time is taken before the thread starts, so the elapsed time includes the 400
		 * ms sleep.
		 */
		public synchronized void start() {
			diff = System.currentTimeMillis();
			super.start();
		}
		
		public void run() {
			try{
				Thread.sleep(400);
			}catch (Exception e) {
			}
			
			//테마를 기기에 설치한다.
			unzipTheme();
			
			diff = System.currentTimeMillis() - diff;
			//최소 2.1초는 대기하도록 남은 시간을 계산한다.
			diff = diff<2100? 2100 - diff: 10;
			handler.sendEmptyMessageDelayed(MSG_INIT_END, diff);
			
		}
		
		
	}

}
