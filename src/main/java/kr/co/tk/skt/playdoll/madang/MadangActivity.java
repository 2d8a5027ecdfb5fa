package kr.co.tk.skt.playdoll.madang;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.dialog.DialogMadang_nocontents;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.sqlite.makeTable;
import kr.co.tk.skt.playdoll.thread.BaseThread;
import kr.co.tk.skt.playdoll.util.DownHtml;
import kr.co.tk.skt.playdoll.util.JsonParser;
import kr.co.tk.skt.playdoll.util.WebImgLoad;
import kr.co.tk.skt.playdoll.view.ViewPlay;
import kr.co.tk.skt.playdoll.view.ViewStage;

/**
 * 광장. 탭은 state (0 인형, 1 무대, 2 놀이), 정렬 sort 는 0 최신, 1 조회, 2 추천이고 4 를 더하면 phone 의 작품만 보인다.
 * 서버에서 한 페이지(12개)씩 받아 세 칸 줄(moreview_item)로 붙이고, "더보기"로 다음 페이지를 받는다.
 */
public class MadangActivity extends BaseActivity implements View.OnClickListener {
	private final int VIEW = 1000;
	private final ArrayList<String> keys = new ArrayList<String>(Arrays.asList("seq", "nick", "phone", "date", "title", "thumb", "filename", "click", "recommend"));

	private int[] top = {R.id.madang_top_menu_doll, R.id.madang_top_menu_stage, R.id.madang_top_menu_action};
	private int[] topimg_nor = {R.drawable.tab_bg01_nor, R.drawable.tab_bg02_nor, R.drawable.tab_bg03_nor};
	private int[] topimg_push = {R.drawable.tab_bg01_release, R.drawable.tab_bg02_release, R.drawable.tab_bg03_release};
	private int[] sort_on = {R.drawable.icon_share_menu_all_on, R.drawable.icon_share_menu_click_on, R.drawable.icon_share_menu_favorite_on};
	private int[] sort_off = {R.drawable.icon_share_menu_all_off, R.drawable.icon_share_menu_click_off, R.drawable.icon_share_menu_favorite_off};
	private int[] noContents = {R.string.madang_no_doll, R.string.madang_no_stage, R.string.madang_no_play};

	// 한 줄의 칸 1..3
	private int[] slotId = {R.id.madang_center_total1, R.id.madang_center_total2, R.id.madang_center_total3};
	private int[] imgId = {R.id.madang_center_img1, R.id.madang_center_img2, R.id.madang_center_img3};
	private int[] screpId = {R.id.madang_center_favorite1, R.id.madang_center_favorite2, R.id.madang_center_favorite3};
	private int[] clickId = {R.id.madang_center_count_click_text1, R.id.madang_center_count_click_text2, R.id.madang_center_count_click_text3};
	private int[] recommId = {R.id.madang_center_count_favorite_text1, R.id.madang_center_count_favorite_text2, R.id.madang_center_count_favorite_text3};

	private ImageView[] top_btn = new ImageView[3], sort_btn = new ImageView[3];
	private LinearLayout list;
	private View more, prog;
	private int state, sort, page;
	private String phone = "", myphone;
	private ArrayList<String> screp = new ArrayList<String>();	// 스크랩한 seq
	private BaseThread loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.madangview);

		myphone = telMgrInfo.getPhoneNumber() + "_" + telMgrInfo.getSimCountryIso();
		list = (LinearLayout)findViewById(R.id.madang_center_total_layout);
		prog = findViewById(R.id.madang_prog);
		more = findViewById(R.id.madang_moreview);
		more.setOnClickListener(this);
		ViewGroup bottom = (ViewGroup)findViewById(R.id.madang_bottom_bg);
		for(int i = 0; i < 3; i++) {
			top_btn[i] = (ImageView)findViewById(top[i]);
			top_btn[i].setOnClickListener(this);
			sort_btn[i] = (ImageView)bottom.getChildAt(i);
			sort_btn[i].setOnClickListener(this);
		}
		refresh();
	}

	@Override
	public void onClick(View v) {
		audio.startSound("e_select");
		if(v == more) {
			page++;
			load();
			return;
		}
		// 탭은 작성자 보기를 유지하고, 정렬 버튼은 풀어 준다
		for(int i = 0; i < 3; i++) {
			if(v == top_btn[i]) state = i;
			if(v == sort_btn[i]) sort = i;
		}
		refresh();
	}

	// 첫 페이지부터 다시 받는다
	private void refresh() {
		for(int i = 0; i < 3; i++) {
			top_btn[i].setImageResource(state == i ? topimg_push[i] : topimg_nor[i]);
			sort_btn[i].setImageResource(sort % 4 == i ? sort_on[i] : sort_off[i]);
		}
		list.removeAllViews();
		screp.clear();
		makeTable mt = new makeTable(this);
		Cursor c = mt.getReadableDatabase().rawQuery("SELECT seq FROM data WHERE state = ? AND screp = 1", new String[]{"" + state});
		while(c.moveToNext()) screp.add(c.getString(0));
		c.close();
		mt.close();
		page = 1;
		load();
	}

	// page 를 받아 붙인다. 받는 동안 탭이나 정렬이 바뀌거나 화면을 닫으면 그 결과는 버린다.
	private void load() {
		more.setVisibility(View.GONE);
		prog.setVisibility(View.VISIBLE);
		final DownHtml h = new DownHtml();
		final String param = h.AddParam("state", "" + state) + "&" + h.AddParam("sort", "" + sort) + "&"
			+ h.AddParam("page", "" + page) + "&" + h.AddParam("phone", phone);
		final WebImgLoad w = new WebImgLoad(state, this);
		if(loader != null) loader.stop();
		loader = new BaseThread() {
			public void run() {
				final JsonParser j = new JsonParser(h.DownloadHtml(ip.list(), param));
				final List<Map> l = j.GetJsonArray("list", keys);
				final ArrayList<Bitmap> b = new ArrayList<Bitmap>();
				for(Map m : l) b.add(w.getRemoteImage((String)m.get("thumb")));
				runOnUiThread(new Runnable() {
					public void run() {
						if(isAlive()) show(l, b, l.isEmpty() ? 0 : Integer.parseInt(j.GetJsonString("total")));
					}
				});
			}
		};
		loader.start();
	}

	private void show(List<Map> l, ArrayList<Bitmap> b, int total) {
		prog.setVisibility(View.GONE);
		if(total == 0) {
			Intent i = new Intent(getApplicationContext(), DialogMadang_nocontents.class);
			i.putExtra("screen", "port");
			i.putExtra("text", getString(noContents[state]));
			startActivity(i);
		}
		View row = null;
		for(int k = 0; k < l.size(); k++) {
			final Map<String, String> m = l.get(k);
			int n = k % 3;
			if(n == 0) {
				row = getLayoutInflater().inflate(R.layout.moreview_item, list, false);
				list.addView(row);
			}
			row.findViewById(slotId[n]).setVisibility(View.VISIBLE);
			ImageView img = (ImageView)row.findViewById(imgId[n]);
			img.setImageBitmap(b.get(k));
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					audio.startSound("e_select");
					open(m);
				}
			});
			((TextView)row.findViewById(clickId[n])).setText(m.get("click"));
			((TextView)row.findViewById(recommId[n])).setText(m.get("recommend"));
			row.findViewById(screpId[n]).setVisibility(screp.contains(m.get("seq")) ? View.VISIBLE : View.GONE);
		}
		more.setVisibility(page * 12 < total ? View.VISIBLE : View.GONE);
	}

	// 인형과 무대는 ViewStage, 놀이는 ViewPlay 로 본다
	private void open(Map<String, String> m) {
		Intent i = new Intent(getApplicationContext(), state == 2 ? ViewPlay.class : ViewStage.class);
		i.putExtra("flag", "w");
		for(String k : new String[]{"seq", "date", "filename", "phone", "nick", "title", "thumb"})
			i.putExtra(k, m.get(k));
		i.putExtra("myphone", myphone);
		i.putExtra("state", state);
		i.putExtra("sort", sort);
		startActivityForResult(i, VIEW);
	}

	// 보기에서 돌아오면 다시 받는다. 작성자를 누르고 오면 sort 가 4 이상이고 phone 이 그 사람이다.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == VIEW && resultCode == RESULT_OK) {
			sort = data.getIntExtra("sort", sort);
			if(sort > 3) phone = data.getStringExtra("phone");
			refresh();
		}
	}

	@Override
	protected void onDestroy() {
		if(loader != null) loader.stop();
		super.onDestroy();
	}
}
