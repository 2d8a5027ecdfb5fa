/*
 * Help menu screen with six image buttons built from three parallel arrays. Each button shows a
 * pressed image while touched, and a click opens the next screen with the button's zero-based
 * position as the int extra "pass". Five buttons open HelpContents; the sixth is hidden at setup
 * and maps to HelpServiceDetail with 5.
 */
package kr.co.tk.skt.playdoll.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;

import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.util.RecycleUtils;

public class HelpActivity extends Activity implements OnClickListener{
	//각 버튼의 리소스 아이디를 담고있는 배열
	private int[] imageRid = {R.id.help_menu1,R.id.help_menu2,R.id.help_menu3,R.id.help_menu4,R.id.help_menu5,R.id.help_menu6};
	//기본 버튼의 리소스들을 담고있는 배열
	private int[] btnNor = { R.drawable.playdoll_help_menu01_nor, R.drawable.playdoll_help_menu02_nor, R.drawable.playdoll_help_menu03_nor, R.drawable.playdoll_help_menu04_nor, R.drawable.playdoll_help_menu05_nor, R.drawable.playdoll_help_menu06_nor }; 
	//터치 버튼 리소스를 담고 있는 배열
	private int[] btnTouch = { R.drawable.playdoll_help_menu01_touch, R.drawable.playdoll_help_menu02_touch, R.drawable.playdoll_help_menu03_touch, R.drawable.playdoll_help_menu04_touch, R.drawable.playdoll_help_menu05_touch, R.drawable.playdoll_help_menu06_touch}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//타이틀바 삭제
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before this call, since Android rejects window
		// features requested after the content is set.
		setContentView(R.layout.help);
		
		//버튼 초기화
		initBtn();
	}
	
	@Override
	protected void onDestroy() {
		///메모리 회수 코드 입니다.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}
	
	public void initBtn(){
		for(int i=0; i<imageRid.length; i++){
			// Copied to a final local so the touch listener can index btnNor and btnTouch; all
			// three arrays must keep the same length and order.
			final int index=i;
			ImageView btn = (ImageView)findViewById(imageRid[i]);
			btn.setOnClickListener(this);
			
			btn.setOnTouchListener(new OnTouchListener() {
				@Override 
				public boolean onTouch(View v, MotionEvent e) {
					switch(e.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						btn.setImageResource(btnTouch[index]);
						break;
					case MotionEvent.ACTION_UP:
						btn.setImageResource(btnNor[index]);
						break;
					}
					// Returning false leaves the touch unconsumed, so the click listener still
					// fires and onClick runs on release.
					return false;
				}
			});
			//6번째 메뉴는 보여주지 않음
			if(i==5) btn.setVisibility(View.GONE);			
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent i = null;
		//6번째 메뉴는 HelpServiceDetail 화면으로 이동
		if(v.getId()==R.id.help_menu6){
			i = new Intent(getApplicationContext(),HelpServiceDetail.class);
		}else{
			i = new Intent(getApplicationContext(),HelpContents.class);
		}
		// The extra is the button's position, e.g. help_menu3 gives 2; an unlisted id adds no
		// extra, so HelpContents reads its default of 0.
		switch (v.getId()) {
		case R.id.help_menu1:
			i.putExtra("pass", 0);
			break;
		case R.id.help_menu2:
			i.putExtra("pass", 1);
			break;
		case R.id.help_menu3:
			i.putExtra("pass", 2);
			break;
		case R.id.help_menu4:
			i.putExtra("pass", 3);
			break;
		case R.id.help_menu5:
			i.putExtra("pass", 4);
			break;
		case R.id.help_menu6:
			i.putExtra("pass", 5);
			break;
		}
		startActivity(i);
	}
}
