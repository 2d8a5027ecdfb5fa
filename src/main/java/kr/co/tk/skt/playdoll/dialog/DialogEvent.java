/*
 * Popup with two images; tapping one plays a sound, checks the network, and opens one of the two
 * URLs from the comma-separated "url" extra in whatever app views it. imgId, imgTouch and imgNor
 * are read by the same index, so entry i gives the view, its pressed image and its normal image.
 * Without a network, it shows a message and closes instead.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

/**
 *  [ClassName] : DialogEvent.java
 *  [함수설명]
 *	 DialogEvent 클래스 
 */


public class DialogEvent extends BaseActivity implements View.OnClickListener{

	/**
	 * [Param] 각각 이미지 아이디 배열
	 * */
	private int imgId[] = new int[]{
			R.id.dialog_event_img1,
			R.id.dialog_event_img2,
	};
	
	/**
	 * [Param] 이미지 터치 배열
	 * */
	private int imgTouch[] = new int[]{
			R.drawable.btn_playdoll_popup_l_touch,
			R.drawable.btn_playdoll_popup_r_touch,
	};
	/**
	 * Normal images must keep the same length and order as imgId and imgTouch.
	 */
	private int imgNor[] = new int[]{
			R.drawable.btn_playdoll_popup_l_nor,
			R.drawable.btn_playdoll_popup_r_nor,
	};
	
	/**
	 * [Param]이미지 뷰 배열
	 * */
	private ImageView img[] = new ImageView[imgId.length];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_event);
		init();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
        theme.applyStyle( android.R.style.Theme_Panel, true );
	}
	
	/**
	 * [Func] 초기화 함수
	 * */
	private void init(){
		/**
		 * 이미지 뷰들 리스너 등록
		 * */
		for(int i = 0;i < img.length;i++){
			img[i] = (ImageView)findViewById(imgId[i]);
			img[i].setOnClickListener(this);
			
			// A final copy of the index is needed so that the anonymous listener can refer to its
			// own view and images.
			final int idx = i;
			img[i].setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						img[idx].setImageResource(imgTouch[idx]);
						break;

					case MotionEvent.ACTION_UP:
						img[idx].setImageResource(imgNor[idx]);
						break;

					default:
						break;
					}
					// Returning false lets the click listener still handle the tap.
					return false;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		audio.startSound("e_select");
		// A null network state counts as offline: the dialog shows a message and closes.
		if(nwState() == null){
			Toast.makeText(getApplicationContext(), R.string.network_msg_disconnect3, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}else{
			Toast.makeText(getApplicationContext(), R.string.title_event_download_msg, 2000).show();
			// For example, "a,b" makes the first image open a and the second open b.
			String url[] = getIntent().getStringExtra("url").split(",");
			switch (v.getId()) {
			case R.id.dialog_event_img1:
				openUrl(url[0]);
				break;
			case R.id.dialog_event_img2:
				openUrl(url[1]);
				break;

			default:
				break;
			}
			
		}
	}
	
	/**
	 * ACTION_VIEW lets the system choose an app for the URL, then the popup closes.
	 */
	private void openUrl(String url){
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}

}
