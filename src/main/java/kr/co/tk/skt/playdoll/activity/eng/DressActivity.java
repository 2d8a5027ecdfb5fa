/*
 * Dresses the doll chosen in ChoiceDollActivity. It reads the theme XML, collects every outfit
 * that shares the chosen image's num, and hands them to ChangeCloths as a rotated list with the
 * chosen image first. Swiping the centre image swaps outfits and redraws them. The face dialog
 * receives the body image mapped to res[0]. Save and stage both render the dressed layout to a
 * PNG: the first into PATH_BASE for DollSave, the second into a temp folder whose path is passed
 * to PlayActivity.
 */
package kr.co.tk.skt.playdoll.activity.eng;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.tk.skt.playdoll.dialog.DialogChangeFace;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.image.ChangeCloths;
import kr.co.tk.skt.playdoll.save.DollSave;
import kr.co.tk.skt.playdoll.util.CanvasSave;
import kr.co.tk.skt.playdoll.util.XmlParse;

/**
 * 옷 입히기. 고른 인형과 같은 num 의 옷을 밀어서 바꾸고, 얼굴을 바꾸고,
 * 인형집에 저장하거나 무대로 데려간다.
 */
public class DressActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code for the face dialog's result.
	 */
	private static final int FACE = 1000;
	private int theme, character;
	private String[] res;
	private Map<String, String> body = new HashMap<String, String>();	// 옷 이미지 → body
	private ChangeCloths cloths;
	private RelativeLayout main;
	private ImageView face;
	private float downX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dress);

		theme = getIntent().getIntExtra("theme", 1);
		String doll = getIntent().getStringExtra("doll");
		// name is the file name after the last slash. The XML items are matched by this bare name,
		// while res holds full paths under the theme doll folder.
		String dir = PATH_THEME + "theme" + theme + "/doll/", name = doll.substring(doll.lastIndexOf("/") + 1);

		// 고른 인형이 가운데(res[0])에 오도록 같은 캐릭터의 옷을 늘어놓는다
		XmlParse parser = new XmlParse(themeData.getXmlData("theme" + theme + "_data"));
		// get(0) takes the first item whose img equals name. If no item matches, the list is empty
		// and get(0) throws.
		String num = parser.getDataList("list", "item", "img", name).get(0).get("num");
		// num is 1-based in the XML, while character is the 0-based value passed to the face
		// dialog.
		character = Integer.parseInt(num) - 1;
		List<Map<String, String>> items = parser.getDataList("list", "item", "num", num);
		int k = 0;
		// k is the position of the chosen image among the items; if several match, the last match
		// wins.
		for(int i = 0; i < items.size(); i++) if(name.equals(items.get(i).get("img"))) k = i;
		res = new String[items.size()];
		for(int i = 0; i < res.length; i++) {
			// Rotating by k puts the chosen outfit at res[0]. For example, with 4 items and k = 2,
			// res holds items 2, 3, 0, 1.
			Map<String, String> m = items.get((k + i) % res.length);
			res[i] = dir + m.get("img");
			// body is keyed by full path, so lookups with res entries find their body image.
			body.put(res[i], m.get("body"));
		}

		main = (RelativeLayout)findViewById(R.id.dress_layout_main);
		face = (ImageView)findViewById(R.id.dress_img_face);
		ImageView center = (ImageView)findViewById(R.id.dress_img_main), side = (ImageView)findViewById(R.id.dress_img_cloths);

		// 가운데는 main 을 채우므로 top 이 0 이다. 양옆은 화면 끝에 붙인다.
		cloths = new ChangeCloths(this);
		cloths.setImg(side);
		// The side images sit at x = 0 and at the screen width minus their layout width. For
		// example, 1280 - 200 = 1080.
		cloths.setInitPos(0, getResources().getDisplayMetrics().widthPixels - side.getLayoutParams().width);
		cloths.setCenter(center);
		cloths.setLayout((RelativeLayout)main.getParent());
		// ChangeCloths gets its views and layout before the outfit list. checkImg and setCloths
		// then draw the first state, and each swap below calls setCloths again.
		cloths.setRes(res);
		cloths.checkImg();
		cloths.setCloths();

		center.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_DOWN) downX = e.getX();
				else if(e.getAction() == MotionEvent.ACTION_UP && Math.abs(e.getX() - downX) > 10) {
					audio.startSound("e_color");
					if(e.getX() < downX) cloths.imgSwapLeft();
					else cloths.imgSwapRight();
					cloths.setCloths();
				}
				// Consuming every event keeps the following UP coming to this listener.
				return true;
			}
		});
		btn(R.id.dress_img_face_crop, R.drawable.btn_face_nor, R.drawable.btn_face_touch, this);
		btn(R.id.dress_img_save, R.drawable.btn_save_nor, R.drawable.btn_save_touch, this);
		btn(R.id.dress_img_stage, R.drawable.btn_stage01_nor, R.drawable.btn_stage01_touch, this);
	}

	// 옷 입은 인형(main)을 dir 에 d<N>_theme<N>_<ms>.png 로 그려 저장한다
	private String saveDoll(String dir) {
		CanvasSave s = new CanvasSave(this, dir);
		// Saving into PATH_BASE lets CardImageLoader.getHouseDoll list the file. The house/temp
		// folder sits below PATH_BASE, so stage-only dolls stay out of that list.
		s.saveView(main, "d" + theme + "_theme" + theme + "_" + System.currentTimeMillis(), ".png");
		// getFile returns the written path, which the caller passes on as an extra.
		return s.getFile();
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		switch(v.getId()) {
		case R.id.dress_img_face_crop:
			i = new Intent(getApplicationContext(), DialogChangeFace.class);
			i.putExtra("character", character);
			i.putExtra("path", body.get(res[0]));
			i.putExtra("theme", theme);
			startActivityForResult(i, FACE);
			// The face case returns early because it waits for a result. The other two cases fall
			// through to a plain startActivity.
			return;
		case R.id.dress_img_save:
			i = new Intent(getApplicationContext(), DollSave.class);
			i.putExtra("file", saveDoll(PATH_BASE));
			break;
		case R.id.dress_img_stage:
			i = new Intent(getApplicationContext(), PlayActivity.class);
			i.putExtra("theme", theme);
			i.putExtra("doll", saveDoll(PATH_DOLL_TEMP));
			break;
		}
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 취소되면 path 가 없다
		String p = data == null ? null : data.getStringExtra("path");
		// The face is replaced only for this request code and only when a path came back. The old
		// bitmap is cleared first.
		if(requestCode == FACE && p != null) {
			imgHandler.imgClear(face);
			face.setImageBitmap(imgHandler.getFileBitmap(p));
		}
	}

	@Override
	protected void onDestroy() {
		imgHandler.imgClear(face);
		imgHandler.imgClear(cloths.getCenter());
		imgHandler.imgClear(cloths.getLeft());
		imgHandler.imgClear(cloths.getRight());
		super.onDestroy();
	}
}
