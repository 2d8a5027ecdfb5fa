/*
 * Shows one stage picture full screen, either a local file (intent flag "m") or a remote posting
 * (flag "w"), under four image buttons whose action depends on that mode. In "w" mode the
 * posting's scrap and recommend values are read from the local "data" table into a contentFlag,
 * changed in memory by the buttons, and written back on the back key, together with a server call,
 * before sort and state are returned to the caller. Share and delete open dialog activities, and
 * delete results come back through onActivityResult. init must run before initBtn and openStage
 * because it fills btn, from and the posting fields.
 */
package kr.co.tk.skt.playdoll.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.dialog.DialogDelete;
import kr.co.tk.skt.playdoll.dialog.DialogShare;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.help.HelpActivity;
import kr.co.tk.skt.playdoll.help.HelpSetting;
import kr.co.tk.skt.playdoll.server.Ip;
import kr.co.tk.skt.playdoll.sqlite.makeTable;
import kr.co.tk.skt.playdoll.util.DownHtml;
import kr.co.tk.skt.playdoll.util.WebImgLoad;

public class ViewStage extends BaseActivity implements View.OnClickListener{
	//for db
	private SQLiteDatabase db;
	/**
	 * Its writable database is opened in onCreate; runEnd and the nick tap close both before
	 * finishing.
	 */
	private makeTable mt;
	/**
	 * Set only by DBCheck, so it stays null outside "w" mode; every read of it is guarded by a "w"
	 * test first.
	 */
	contentFlag flag;
	/**
	 * Recommend value as stored before this visit, so NetworkSend can tell whether it turned on
	 * now.
	 */
	private int oldRecomm;
	/**
	 * Row count from DBCheck: zero makes the back key insert a row instead of updating, and makes
	 * a web delete skip the local delete.
	 */
	private int selectcount;
	
	/**
	 * Request codes for the delete dialog: DELETE for a local file, WEBDELETE for a remote
	 * posting.
	 */
	private static final int DELETE = 1000;
	private static final int WEBDELETE = 2000;
	/**
	 * NO and OK are the stored flag values; SCRAP is the button index of the scrap button (btn2);
	 * RE is the NetworkSend mode that does not mean delete.
	 */
	private static final int NO = 0, OK = 1, SCRAP = 1, SHARE = 2, DEL = 3, RE= 0;
	private String file, type, dt, filename, seq, phone, myphone, nick, from;
	private int state, sort, themeflag;
	private RelativeLayout imgStage;

	private WebImgLoad load;
	private TextView id, date;
	/**
	 * Index i in btnId matches index i in btnTouch and btnNor.
	 */
	private int[] btnId = {R.id.view_stage_btn1, R.id.view_stage_btn2, R.id.view_stage_btn3, R.id.view_stage_btn4};
	
	private int[] btnTouch = {R.drawable.playdoll_view_menu01_touch, R.drawable.playdoll_view_menu02_touch, 
			R.drawable.playdoll_view_menu03_touch, R.drawable.playdoll_view_menu04_touch};
	private int[] btnNor = {R.drawable.playdoll_view_menu01_nor, R.drawable.playdoll_view_menu02_nor,
			R.drawable.playdoll_view_menu03_nor, R.drawable.playdoll_view_menu04_nor};
	private ImageView[] btn = new ImageView[btnId.length];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.view_stage);
		
		Log.i("d1", "@@ ViewStage >> oncreate");
		mt = new makeTable(this);
		db = mt.getWritableDatabase();
		
		init();
		initBtn();

		// Runs after init so nick, dt, filename and state are already set.
		if(from.equalsIgnoreCase("w")) openStage();
	}
	
	/**
	 * When Screp is OK only the scrap button gets the menu05 image and the others keep theirs;
	 * when Screp is NO all four reset to normal. It is called again after each scrap toggle, which
	 * also replaces the touch listeners.
	 */
	public void initBtn(){
		for(int i=0; i<btn.length; i++){
			if(from.equals("w") && i == SCRAP && flag.Screp == OK)
				btn[i].setImageResource(R.drawable.playdoll_view_menu05_nor);
			else if(from.equals("w") && flag.Screp == NO)
				btn[i].setImageResource(btnNor[i]);
			final int idx = i;
			btn[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					switch(e.getAction()){
						// A move is handled like a release, so the pressed image reverts as soon
						// as the finger moves.
						case MotionEvent.ACTION_MOVE :
						case MotionEvent.ACTION_UP :
							if(from.equals("w") && idx == SCRAP && flag.Screp == OK)
								btn[idx].setImageResource(R.drawable.playdoll_view_menu05_nor);
							else btn[idx].setImageResource(btnNor[idx]);
							break;
						
						case MotionEvent.ACTION_DOWN :
							if(from.equals("w") && idx == SCRAP && flag.Screp == OK)
								btn[idx].setImageResource(R.drawable.playdoll_view_menu05_touch);
							else btn[idx].setImageResource(btnTouch[idx]);
							break;
					}
							
					// Returning false leaves the event unconsumed, so onClick still fires.
					return false;
				}
			});			
		}
	}
	
	public void init(){
		for(int i = 0; i < btn.length; i++){
			btn[i] = (ImageView) findViewById(btnId[i]);
			btn[i].setOnClickListener(this);
		}

		imgStage = (RelativeLayout) findViewById(R.id.view_stage_img);
		id = (TextView) findViewById(R.id.view_stage_text_id);
		date = (TextView) findViewById(R.id.view_stage_text_date);

		Intent i = getIntent();
		// A missing extra becomes "", so the later equals calls are safe and no mode-specific
		// action runs.
		from = i.getStringExtra("flag") == null ? "" : i.getStringExtra("flag");
		if(from.equals("m")) fromHouse(i);
		else if(from.equalsIgnoreCase("w")){
			id.setOnClickListener(this);
			seq = i.getStringExtra("seq");
			dt = i.getStringExtra("date");
			filename = i.getStringExtra("filename");
			phone = i.getStringExtra("phone");
			myphone = i.getStringExtra("myphone");
			nick = i.getStringExtra("nick");
			state = i.getIntExtra("state", 0);
			sort = i.getIntExtra("sort", 0);
			DBCheck();
		}
	}

	/**
	 * Only when the posting's phone matches the caller's phone does the delete button stay
	 * visible.
	 */
	private boolean MyContents(){
		return phone.equalsIgnoreCase(myphone);
	}
	
	public void openStage(){
		load = new WebImgLoad(state, this);
		id.setText(nick);
		// Shows the first ten characters of the date extra, so it must be at least ten long.
		date.setText(dt.substring(0, 10));
		
		if(!MyContents()) btn[3].setVisibility(View.GONE);
		imgStage.setBackgroundDrawable(imgHandler.getDrawable(load.getRemoteImage(filename)));
	}
	
	/**
	 * Hides the nick and the recommend and scrap buttons; the picture and date are drawn only if a
	 * "file" extra is present.
	 */
	public void fromHouse(Intent i){
		id.setVisibility(View.GONE);
		btn[1].setVisibility(View.GONE);	//scrap
		btn[0].setVisibility(View.GONE);	//recomm
		
		Log.i("d1", "madang view >> " + i.getStringExtra("file") + ", " + i.getStringExtra("type"));
		if(i.getStringExtra("file") != null){
			file = i.getStringExtra("file");
			
			imgHandler.recycleBg(this.imgStage);
			imgStage.setBackgroundDrawable(imgHandler.getDrawable(imgHandler.getFileBitmap(file)));
			date.setText(CardImageLoader.getDate(file));
		}
	}
	
	@Override
	public void onClick(View v) {
		audio.startSound("e_select");
		
		switch(v.getId()){
		case R.id.view_stage_btn1:	//recomm
			if(from.equalsIgnoreCase("w")) recommAdd();
			break;
			
		case R.id.view_stage_btn2:	//scrap
			// initBtn runs after the toggle so the scrap button image matches the new Screp value.
			if(from.equalsIgnoreCase("w")) {screpAdd(); initBtn();}
			break;			
			
		case R.id.view_stage_btn3:
			if(from.equals("m")) myShare();
			else if(from.equalsIgnoreCase("w")) contentShare();
			break;
			
		case R.id.view_stage_btn4:
			if(from.equals("m")) myDelete();
			else if(from.equalsIgnoreCase("w")) contentDel();
			break;
			
		case R.id.view_stage_text_id:
			db.close();
			mt.close();
			Intent i = getIntent();
			// Returns to the caller with sort raised by 4 (0 becomes 4) and the poster's phone,
			// without saving the flags.
			i.putExtra("sort", sort+4);
			i.putExtra("state", state);
			i.putExtra("phone", phone);
			setResult(Activity.RESULT_OK, i);
			finish();
			break;
		}
	}
	
	/**
	 * Recommend only turns on, never off; the change stays in memory until the back key saves it.
	 */
	private void recommAdd(){
		String str;
		if(flag.Recomm == OK){
			str = getString(R.string.madang_view_recomm_old);  
		}else{
			str = getString(R.string.madang_view_recomm_new);
			flag.SetRecomm(OK);
		}
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Scrap toggles between OK and NO on every tap.
	 */
	private void screpAdd(){
		String str;
		if(flag.Screp == OK){
			str = getString(R.string.madang_view_screp_old);
			flag.SetScrep(NO);
		}else{
			str = getString(R.string.madang_view_screp_new);
			flag.SetScrep(OK);
		}
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}
	
	private void contentDel(){
		Intent i = new Intent(getApplicationContext(), DialogDelete.class);
		i.putExtra("path", getFileName());
		i.putExtra("screen", "land");
		startActivityForResult(i, WEBDELETE);
	}
	
	private void contentShare(){
		Intent i = new Intent(getApplicationContext(), DialogShare.class);
		i.putExtra("screen", "land");
		i.putExtra("type", "1");	
		i.putExtra("flag", "w");
		i.putExtra("nick", nick);
		i.putExtra("file", getFileName());	
		startActivity(i);
	}
	
	/**
	 * Drops the directory and the extension and prefixes load's path: "a/b/pic.png" gives
	 * getPath() + "pic". The name must contain a ".".
	 */
	private String getFileName(){
		String name = filename.substring(filename.lastIndexOf("/")+1);
		return load.getPath() + name.substring(0, name.lastIndexOf("."));
	}
	
	//get my content to share
	private void myShare(){
		// A null network state only shows the disconnect message.
		if(nwState() == null) 
			Toast.makeText(getApplicationContext(), R.string.network_msg_disconnect2, Toast.LENGTH_SHORT).show();
		else{
			Intent i = new Intent(getApplicationContext(), DialogShare.class);
			i.putExtra("screen", "land");
			i.putExtra("type", "1");	
			i.putExtra("flag", "m");
			
			// Takes the single character right after "theme", so "x/theme3_a" gives "3"; the path
			// must contain "theme" followed by at least one more character.
			int idx = file.lastIndexOf("theme");
			i.putExtra("theme", file.substring(idx+5, idx+6));
			i.putExtra("file", file);
		
			startActivity(i);
		}
	}
	
	private void myDelete(){
		Intent i = new Intent(getApplicationContext(), DialogDelete.class);
		i.putExtra("path", file);
		i.putExtra("screen", "land");
		startActivityForResult(i, DELETE);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled dialogs change nothing.
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case WEBDELETE : //delete result
						// The server is told with flag 2, and the local row is removed only if
						// DBCheck found one.
						NetworkSend(OK);
						if(selectcount != 0) DBDelete();
						setResult(RESULT_OK);
						runEnd();
					break;
					
				case DELETE : 	setResult(RESULT_OK);	finish();	break;
			}
		}
	}
	
	/**
	 * If several rows match, the last one read sets flag and oldRecomm.
	 */
	public void DBCheck(){
		final String sql = "SELECT screp, recommend FROM data WHERE seq = ? AND state = '" + state + "';";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(seq)});
		
		selectcount = c.getCount();
		if(selectcount != 0){
			while(c.moveToNext()){
				flag = new contentFlag(c.getInt(0), c.getInt(1));
				oldRecomm = c.getInt(1);
			}
		}else flag = new contentFlag(0, 0);

		c.close();
	}
	
	private void DBInsert(){
		final String sql = "INSERT INTO data(seq, state, screp, recommend)"
			+"VALUES(?,'"+state+"','"+flag.Screp+"','"+flag.Recomm+"');";
		db.execSQL(sql, new Object[]{String.valueOf(seq)});
	}
	
	private void DBUpdate(){
		final String sql = "UPDATE data SET screp='"+flag.Screp+"', recommend='"+flag.Recomm+"' where seq=? AND state=?;";
		db.execSQL(sql, new Object[]{String.valueOf(seq), String.valueOf(state)});
	}
	
	private void DBDelete(){
		final String sql = "DELETE FROM data WHERE seq=?;";
		db.execSQL(sql, new Object[]{String.valueOf(seq)});
	}
	
	/**
	 * netFlag is 0 by default, 1 when recommend went from NO to OK during this visit, and 2 for a
	 * delete, which overrides 1. For example, oldRecomm 0, Recomm 1 and mode RE send flag=1.
	 */
	private void NetworkSend(int mode){
		int netFlag = 0;
		if((oldRecomm == NO) && (flag.Recomm == OK)) netFlag = 1;
		if(mode == OK) netFlag = 2;
		
		DownHtml html = new DownHtml();
		String param = html.AddParam("seq", seq) + "&";
		param += html.AddParam("flag", makeString(netFlag));
		html.DownloadHtml(new Ip().click(), param);
	}
	
	private int makeInt(String str){
		return Integer.parseInt(str);
	}
	private String makeString(int number){
		return Integer.toString(number);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// runEnd and the nick tap close these already; every other way out closes them here.
		mt.close();
		super.onDestroy();
	}
	
	/**
	 * In "w" mode the back key notifies the server, saves the flags and returns through runEnd;
	 * returning true stops the default back handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!from.equals("w")) finish();
			else{
				NetworkSend(RE);
				if(selectcount == 0) DBInsert();
				else DBUpdate();
				runEnd();
			}
			return true;
		}else return false;
	}
	
	/**
	 * Sends the caller's own intent back with sort unchanged, unlike the nick tap.
	 */
	private void runEnd(){ 
		db.close();
		mt.close();
		Intent i = getIntent();
		i.putExtra("sort", sort);
		i.putExtra("state", state);
		setResult(Activity.RESULT_OK, i);
		finish();		
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(0, 0, 0, R.string.menu_home).setIcon(R.drawable.option_icon_home_nor);
		menu.add(0, 1, 0, R.string.menu_help).setIcon(R.drawable.option_icon_help_nor);
		menu.add(0, 2, 0, R.string.menu_setting).setIcon(R.drawable.option_icon_setting_nor);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			// Home starts the home screen and then closes this one; help and settings open on top
			// of it.
			case 0:
				runHome();
				finish();
				break;
			case 1:		run(HelpActivity.class);		break;
			case 2:		run(HelpSetting.class);			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
