/*
 * Lets the user pick a doll of the chosen theme from a three-slot carousel. It is built from two
 * parallel comma-split path lists: thumbnails for the sides and full doll images for the centre.
 * setImg is the single place that moves the index, redraws all three slots and plays the centre
 * doll's voice. onCreate, the arrows and the centre swipe all go through it. A tap on the centre
 * opens DressActivity with the theme number and the centre doll path.
 */
package kr.co.tk.skt.playdoll.activity.eng;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import kr.co.tk.skt.playdoll.eng.R;

/**
 * 인형 고르기. 테마의 인형을 왼쪽, 가운데, 오른쪽에 놓고 화살표나 밀기로 돌린다.
 * 가운데 인형을 누르면 옷 입히기 화면으로 간다.
 */
public class ChoiceDollActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	private int theme, idx;		// idx = 가운데 인형
	private String[] thumb, doll;
	private int[] imgId = {R.id.choicedoll_img_char_left, R.id.choicedoll_img_char_center, R.id.choicedoll_img_char_right};
	private ImageView[] img = new ImageView[imgId.length];
	private float downX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choicedoll);

		theme = getIntent().getIntExtra("theme", 1);
		// 경로마다 뒤에 쉼표가 붙어 있다
		thumb = themeData.getThemeRes().get("theme" + theme + "_thumb").split(",");
		// thumb and doll must have the same length and order, because one index selects from both.
		doll = themeData.getThemeRes().get("theme" + theme + "_doll").split(",");

		for(int i = 0; i < img.length; i++) img[i] = (ImageView)findViewById(imgId[i]);
		img[1].setOnTouchListener(this);
		btn(R.id.choicedoll_img_arrow_left, R.drawable.icon_arrow_left, R.drawable.icon_arrow_left_touch, this);
		btn(R.id.choicedoll_img_arrow_right, R.drawable.icon_arrow_right, R.drawable.icon_arrow_right_touch, this);
		btn(R.id.choicedoll_img_speaker, R.drawable.btn_speaker_nor, R.drawable.btn_speaker_touch, this);
		setImg(0);
	}

	// 가운데를 n 만큼 옮기고 세 자리를 다시 그린 뒤 가운데 인형의 목소리를 낸다
	private void setImg(int n) {
		// Adding doll.length before the modulo keeps the index non-negative when n is -1. For
		// example, with 5 dolls and idx 0, (0 - 1 + 5) % 5 = 4 wraps to the last doll.
		idx = (idx + n + doll.length) % doll.length;
		for(int i = 0; i < img.length; i++) {
			imgHandler.imgClear(img[i]);
			// Slot i shows the neighbour at offset i - 1. With idx 0 and 5 dolls, the slots show
			// dolls 4, 0 and 1.
			int j = (idx + i - 1 + doll.length) % doll.length;
			img[i].setImageBitmap(imgHandler.getFileBitmap(i == 1 ? doll[j] : thumb[j]));
		}
		voice();
	}

	private void voice() {
		// The sound key is looked up from the centre thumbnail path, not from the doll path.
		audio.startSound(themeData.getEmRes(thumb[idx]));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.choicedoll_img_arrow_left:	setImg(-1);	break;
		case R.id.choicedoll_img_arrow_right:	setImg(1);	break;
		case R.id.choicedoll_img_speaker:		voice();	break;
		}
	}

	// 가운데 인형: 10 px 이하로 움직이면 누른 것, 그보다 많으면 민 쪽으로 돌린다
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if(e.getAction() == MotionEvent.ACTION_DOWN) downX = e.getX();
		else if(e.getAction() == MotionEvent.ACTION_UP) {
			float d = e.getX() - downX;
			// A drag to the left (negative distance) advances to the next doll, and a drag to the
			// right goes back.
			if(Math.abs(d) > 10) setImg(d < 0 ? 1 : -1);
			else {
				Intent i = new Intent(getApplicationContext(), DressActivity.class);
				i.putExtra("theme", theme);
				i.putExtra("doll", doll[idx]);
				startActivity(i);
			}
		}
		// Consuming the DOWN event makes the matching UP event arrive at this listener.
		return true;
	}

	@Override
	protected void onDestroy() {
		for(int i = 0; i < img.length; i++) imgHandler.imgClear(img[i]);
		super.onDestroy();
	}
}
