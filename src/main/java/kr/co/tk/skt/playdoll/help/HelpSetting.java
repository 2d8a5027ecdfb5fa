/*
 * Shows a settings screen with three on/off options (guide, voice, agreement), a nickname field
 * and two image buttons. onCreate loads the flags and nickname from preferences into static
 * fields, then initSetView binds the five image views by index so onClick and onTouch can update
 * them. A click either flips a flag and its check image or tries a nickname change through the
 * server. onPause hands the guide and voice flags to the audio object, and onStop passes
 * everything to the Save methods and posts the agreement flag to the server.
 */
package kr.co.tk.skt.playdoll.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.server.Ip;
import kr.co.tk.skt.playdoll.util.DownHtml;
import kr.co.tk.skt.playdoll.util.JsonParser;
import kr.co.tk.skt.playdoll.util.TelephoneNumber;

public class HelpSetting extends BaseActivity implements OnClickListener, OnTouchListener {
	private static boolean guide;
	private static boolean voice;
	private static boolean agree;
	/**
	 * Slots 0, 1 and 2 match the guide, voice and agree views in iv and Rid. The array copies the
	 * booleans' values when the class loads, and onCreate overwrites every slot. Because it is
	 * static, every instance shares it.
	 */
	private static boolean[] check = new boolean[]{guide, voice, agree};
	private static String savedNick = "";
	
	private ImageView iv_guide, iv_voice, iv_agree, iv_btn, iv_home;
	/**
	 * The slots start null and initSetView fills them. Their order must match Rid, since the
	 * handlers reach views by index: 0 to 2 are checkboxes, 3 is the nickname button and 4 is the
	 * home button.
	 */
	private ImageView[] iv = new ImageView[]{iv_guide, iv_voice, iv_agree, iv_btn, iv_home};
	private int[] Rid = new int[]{R.id.setting_center_guide, R.id.setting_center_voice, R.id.setting_center_agree, R.id.setting_center_btn, R.id.setting_center_home};
	private EditText text;
	private String date;
	private String phoneNum = "";
	private SimpleDateFormat sdf;
	
	private String url = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=0000137100";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// SetText stores this yyyyMMdd date as the day of the last nickname change, and
		// CheckNickDate parses it back with the same format.
		sdf = new SimpleDateFormat("yyyyMMdd");
		date = sdf.format(new Date());
		
		SetPhoneNum();
		SetEvent();
		
		// These keys match the ones onStop saves. Guide and voice default to on when their key is
		// absent.
		savedNick = GetString("nick", getResources().getString(R.string.setting_def_nick));
		check[0] = GetBoolean("guide", true);
		check[1] = GetBoolean("controll", true);
		check[2] = GetBoolean("agree2");
		// This must run after the flags load, because initSet picks each check image from check.
		initSetView();
	}
	
	
	private void SetPhoneNum(){
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		TelephoneNumber tel = new TelephoneNumber(telMgr);
		phoneNum = tel.getTelephoneNumber();
	}
	
	/*** 마퀴, 이벤트 설정 ********************************************/
	private void SetEvent(){
		TextView tv = (TextView) findViewById(R.id.setting_center_sound_effect_text_detail); 
		tv.setSelected(true);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SaveBoolean("guide", check[0]);
		SaveBoolean("controll", check[1]);
		SaveBoolean("agree2", check[2]);
		SaveString("nick", savedNick);
		
		// The agreement is sent as "y" or "n" with an id made of the phone number, an underscore
		// and the SIM country code.
		String s = check[2] ? "y" : "n";
		inputData(telMgrInfo.getPhoneNumber() +"_"+ telMgrInfo.getSimCountryIso(), s);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		audio.guide(check[0]);
		audio.controll(check[1]);
	}

	
	/**
	 * Joins phone, agree and a fixed firflag of 1 with '&' and sends them to the agreement
	 * address. The reply is not used.
	 */
	public void inputData(String phone, String agree){
		DownHtml html = new DownHtml();
		String param = "";
		param += html.AddParam("phone", phone)+"&";
		param += html.AddParam("agree", agree)+"&";
		param += html.AddParam("firflag", "1");
		html.DownloadHtml(new Ip().agreement(), param);
	}
	
	/**
	 * Sends the same phone_country id that onStop uses, together with the nickname. The raw reply
	 * is returned for SetText to parse as JSON.
	 */
	public String inputNick(String phone, String nick){
		String ph = telMgrInfo.getPhoneNumber() +"_"+ telMgrInfo.getSimCountryIso();
		DownHtml html = new DownHtml();
		String param = "";
		param += html.AddParam("phone", ph)+"&";
		param += html.AddParam("nick", nick);
		return html.DownloadHtml(new Ip().nickName(), param);
	}
	
	
	/**
	 * Private preferences in the shared "playdoll" file.
	 */
	public String GetString(String key, String def){
		SharedPreferences sp = getSharedPreferences("playdoll", MODE_PRIVATE);
		return sp.getString(key, def);
	}
	
	public boolean GetBoolean(String key, boolean def){
		SharedPreferences sp = getSharedPreferences("playdoll", MODE_PRIVATE);
		return sp.getBoolean(key, def);
	}
	
	
	private void initSetView(){
		for(int i=0; i<Rid.length; i++){
			iv[i] =  (ImageView) findViewById(Rid[i]);
			initSet(i);
			iv[i].setOnClickListener(this);
		}
		text = (EditText) findViewById(R.id.setting_center_edit);
		text.setText(savedNick);
	}
	
	private void initSet(int num){
		// Indexes below 3 are checkboxes drawn from check. Indexes 3 and 4 are push buttons, which
		// get pressed-image feedback instead.
		if(num < 3){
			if(check[num]) iv[num].setImageResource(R.drawable.btn_playdoll_check_release);
			else iv[num].setImageResource(R.drawable.btn_playdoll_check_nor);
		} else iv[num].setOnTouchListener(this);
	}
	
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.setting_center_guide: 
			SetCheck(0, check[0]);
			break;
		case R.id.setting_center_voice: 
			SetCheck(1, check[1]);
			break;
		case R.id.setting_center_agree: 
			SetCheck(2, check[2]);
			break;
		case R.id.setting_center_btn: 
			SetText();
			break;
		case R.id.setting_center_home:
			if("skt".equalsIgnoreCase("skt")) runTstore("0000137100");
			else runGoogleMarket(GetString("OTHER_URL"));
			break;
		}
	}

	/**
	 * Stores the opposite of the state passed in and redraws that box. Callers pass the current
	 * value, so each click toggles it.
	 */
	public void SetCheck(int num, boolean state){
		check[num] = !state;
		if(check[num]) iv[num].setImageResource(R.drawable.btn_playdoll_check_release);
		else iv[num].setImageResource(R.drawable.btn_playdoll_check_nor);
	}
	
	/**
	 * A change needs CheckNickDate to pass, a trimmed nickname of 1 to 20 characters and the
	 * server's success "0"; "1" (taken) or no answer leaves the nickname as it was.
	 */
	public void SetText(){
		if(!CheckNickDate()) Toast.makeText(HelpSetting.this, R.string.setting_nick_change_no, Toast.LENGTH_SHORT).show();
		else {
			// The text is trimmed first, so spaces alone count as empty and edge spaces don't
			// count toward the 20-character limit.
			String nick = text.getText().toString().trim();
			if(nick.length() > 20) Toast.makeText(HelpSetting.this, R.string.setting_nick_change_long, Toast.LENGTH_SHORT).show();
			else if(nick.equalsIgnoreCase("")) Toast.makeText(HelpSetting.this, R.string.setting_nick_change_null, Toast.LENGTH_SHORT).show();
			else if(!"0".equals(new JsonParser(inputNick(phoneNum, nick)).GetJsonString("success"))) 
				Toast.makeText(HelpSetting.this, R.string.setting_nick_change_check, Toast.LENGTH_SHORT).show();
			else {
				// Only after the server reports success are the field, savedNick and the change
				// day updated. savedNick itself is handed on in onStop.
				savedNick = nick;
				text.setText(savedNick);
				SaveString("nickdate", date);
				Toast.makeText(HelpSetting.this, R.string.setting_nick_change_ok, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Passes only when today is after the last change day plus 6 days, so a change on day D blocks
	 * days D through D+6 and allows D+7. With no stored day, the default is a past day and the
	 * check passes. A parse error returns false and blocks the change.
	 */
	public boolean CheckNickDate(){
		try{
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(sdf.parse(GetString("nickdate", "20100101")));
			cal1.add(Calendar.DAY_OF_MONTH, 6);
			Date checkdt = cal1.getTime();
			
			// Formatting and then parsing drops the time of day, so both dates compare at
			// midnight.
			Date nowdt = sdf.parse(sdf.format(new Date()));
			
			if(nowdt.after(checkdt)) return true;
			
		} catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * DOWN shows the pressed image, while UP and any MOVE restore the normal one. Returning false
	 * leaves the event to the view, so the click still reaches onClick.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN :
			SetTouchBtn(v, 0);
			break;
		case MotionEvent.ACTION_UP :
		case MotionEvent.ACTION_MOVE :
			SetTouchBtn(v, 1);
			break;
		default :
			break;
		}
		return false;
	}

	
	public void SetTouchBtn(View v, int state){
		switch(v.getId()){
		
		case R.id.setting_center_btn : 
			if(state == 0) iv[3].setImageResource(R.drawable.btn_playdoll_setting_touch);
			else iv[3].setImageResource(R.drawable.btn_playdoll_setting_nor);
			break;
		case R.id.setting_center_home : 
			if(state == 0) iv[4].setImageResource(R.drawable.btn_playdoll_setting_home_touch);
			else iv[4].setImageResource(R.drawable.btn_playdoll_setting_home_nor);
			
			break;
		}
		
		
	}
}
