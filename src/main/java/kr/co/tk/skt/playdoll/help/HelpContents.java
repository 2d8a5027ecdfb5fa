/*
 * Help content viewer with a row of five tab buttons and one image. The selected index pass is
 * read from the launching intent's "pass" extra and defaults to 0. It decides which tab shows its
 * pressed image and which of the five img drawables fills the scroll image. Tapping a tab sets
 * pass and redraws both.
 */
package kr.co.tk.skt.playdoll.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.util.RecycleUtils;

public class HelpContents extends Activity implements OnClickListener {
	/**
	 * Index into btn and img; it must stay between 0 and 4, because img[pass] and the pressed tab
	 * are read directly from it.
	 */
	private int pass;
	//id ,img,btn을 같은 순서로 배치하고 입력한다.
	private int[] id = {R.id.help_contents_menu1,R.id.help_contents_menu2,R.id.help_contents_menu3,R.id.help_contents_menu4,R.id.help_contents_menu5};
	private int[] img = {R.drawable.playdoll_help_bg02,R.drawable.playdoll_help_bg03,R.drawable.playdoll_help_bg04,R.drawable.playdoll_help_bg05,R.drawable.playdoll_help_bg06};
	/**
	 * Sized from id, so it has five slots. initBtn fills them, and it must run before btnTouch or
	 * SetImage touch the array.
	 */
	private ImageView[] btn = new ImageView[id.length];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//타이틀바 삭제
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helpcontents);
		//메인화면에서 번호 받아옴
		pass = getIntent().getIntExtra("pass",0);
		
		//버튼 초기화
		initBtn();
		//선택한 버튼을 표시
		btnTouch();
		//내용
		SetImage();
	}
	
	@Override
	protected void onDestroy() {
		///메모리 회수
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		super.onDestroy();
	}
	
	public void initBtn(){
		for(int i=0; i<btn.length; i++){
			btn[i] = (ImageView)findViewById(id[i]);
			btn[i].setOnClickListener(this);
		}
	}
	
	private void SetImage(){
		ImageView iv = (ImageView)findViewById(R.id.help_scroll_image);
		iv.setImageResource(img[pass]);
	}
	
	private void btnReSet(){
		btn[0].setImageResource(R.drawable.playdoll_help_btn01_nor);
		btn[1].setImageResource(R.drawable.playdoll_help_btn02_nor);
		btn[2].setImageResource(R.drawable.playdoll_help_btn03_nor);
		btn[3].setImageResource(R.drawable.playdoll_help_btn04_nor);
		btn[4].setImageResource(R.drawable.playdoll_help_btn05_nor);
	}
	
	private void btnTouch(){
		// Every tab is set back to its normal image first, so only the current tab is left pressed
		// after each change.
		btnReSet();
		switch(pass){
		case 0: btn[0].setImageResource(R.drawable.playdoll_help_btn01_touch);break;
		case 1: btn[1].setImageResource(R.drawable.playdoll_help_btn02_touch);break;
		case 2: btn[2].setImageResource(R.drawable.playdoll_help_btn03_touch);break;
		case 3: btn[3].setImageResource(R.drawable.playdoll_help_btn04_touch);break;
		case 4: btn[4].setImageResource(R.drawable.playdoll_help_btn05_touch);break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_contents_menu1: pass = 0; break;
		case R.id.help_contents_menu2: pass = 1; break;
		case R.id.help_contents_menu3: pass = 2; break;
		case R.id.help_contents_menu4: pass = 3; break;
		// An id not listed leaves pass unchanged, and both the tabs and the image are redrawn
		// either way.
		case R.id.help_contents_menu5: pass = 4; break;
		}
		btnTouch();
		//내용
		SetImage();
		
	}
}
