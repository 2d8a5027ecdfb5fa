/*
 * Runs the stage screen: a background image, up to eight doll slots along the bottom, and dolls
 * placed on the stage. It can record the scene together with microphone audio into a per-play
 * folder. Child activities report back through onActivityResult under four request codes:
 * CoverFlow for stages and dolls, an info screen before recording, and DialogRec after stopping.
 * Recording state lives in ImageViewBg. rec configures it and starts the timer and recorder;
 * stopRec reverses this, writes a thumbnail and asks whether to keep the play.
 */
package kr.co.tk.skt.playdoll.activity.eng;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.belvetro.coverflow.CoverFlowActivity;
import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.dialog.DialogRec;
import kr.co.tk.skt.playdoll.dialog.DialogSound;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.image.ImageViewBg;
import kr.co.tk.skt.playdoll.image.ImageViewTouch;
import kr.co.tk.skt.playdoll.play.PlayInfoActivity;
import kr.co.tk.skt.playdoll.rec.AudioRecorder;
import kr.co.tk.skt.playdoll.save.StageSave0;
import kr.co.tk.skt.playdoll.sqlite.makeTable;
import kr.co.tk.skt.playdoll.util.CanvasSave;

/**
 * 무대 꾸미기와 인형극 녹화. 옷 입히기 화면이 theme(int)과 doll(만든 인형 PNG 경로)을 넘긴다.
 * 아래 줄 인형을 누르면 무대에 올라가고, 빈 칸을 누르면 집의 인형을 고른다.
 */
public class PlayActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes that tell the four child activities apart in onActivityResult.
	 */
	private static final int STAGE = 1000, DOLL = 2000, INFO = 3000, REC = 4000;
	/**
	 * Eight bottom slots. Each view's slot index is stored as its tag, so onClick can tell slots
	 * from the side buttons.
	 */
	private int[] bottomId = {R.id.play_img_bottom1, R.id.play_img_bottom2, R.id.play_img_bottom3, R.id.play_img_bottom4,
			R.id.play_img_bottom5, R.id.play_img_bottom6, R.id.play_img_bottom7, R.id.play_img_bottom8};
	// 0: 뷰, 1: 보통 그림, 2: 눌린 그림
	private int[][] btnRes = {
			{R.id.play_img_side_bg, R.id.play_img_side_rec, R.id.play_img_side_stop, R.id.play_img_side_save},
			{R.drawable.btn_background_nor, R.drawable.btn_rec_nor, R.drawable.btn_stop_nor, R.drawable.btn_save_nor},
			{R.drawable.btn_background_touch, R.drawable.btn_rec_touch, R.drawable.btn_stop_touch, R.drawable.btn_save_touch}};
	/**
	 * btn[1] and btn[2] are the record and stop buttons, whose visibility is swapped while
	 * recording.
	 */
	private ImageView[] btn = new ImageView[btnRes[0].length];
	/**
	 * dolls holds paths in slot order. stages is rebuilt each time the background chooser opens
	 * and is compared again when it returns. used holds unique paths from outside the theme
	 * folder.
	 */
	private ArrayList<String> dolls = new ArrayList<String>(), stages, used = new ArrayList<String>();
	private ArrayList<ImageViewTouch> imgList = new ArrayList<ImageViewTouch>();
	private RelativeLayout stage;
	private ImageViewBg bg;
	private Chronometer timer;
	private AudioRecorder recorder;
	private int theme;
	private String id;
	/**
	 * Time of the last accepted click, used for the 800 ms debounce.
	 */
	private long click;

	// ImageViewBg 는 3분이 되면 6 을 보낸다
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 6) stopRec();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play);

		// The theme defaults to 0 when the extra is missing.
		theme = getIntent().getIntExtra("theme", 0);
		stage = (RelativeLayout)findViewById(R.id.play_layout_screen);
		bg = (ImageViewBg)findViewById(R.id.play_img_screen);
		timer = (Chronometer)findViewById(R.id.play_timer);
		// 녹화 중에는 초마다, 그리고 인형을 만질 때마다 한 장면을 남긴다 (ImageViewBg 는 그려질 때 기록한다)
		timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			public void onChronometerTick(Chronometer c) {
				bg.invalidate();
			}
		});
		for(int i = 0; i < btn.length; i++) {
			btn[i] = (ImageView)findViewById(btnRes[0][i]);
			// The helper wires the click listener and press images, and btn keeps the views for
			// later visibility changes.
			btn(btnRes[0][i], btnRes[1][i], btnRes[2][i], this);
		}
		for(int i = 0; i < bottomId.length; i++) {
			findViewById(bottomId[i]).setOnClickListener(this);
			findViewById(bottomId[i]).setTag(i);
		}

		// The first theme stage becomes the starting background, and the doll passed from
		// DressActivity fills slot 0.
		setBg(themeStages().get(0));
		addDoll(getIntent().getStringExtra("doll"));
		// 소리를 내며 만들고 보는 놀이라, 미디어 볼륨이 0 이면 먼저 묻는다
		if(((AudioManager)getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
			run(DialogSound.class);
	}

	@Override
	protected void onDestroy() {
		// recorder is null until rec runs, so it is stopped only while recording is on.
		if(bg.isRec()) recorder.stop();
		super.onDestroy();
	}

	private ArrayList<String> themeStages() {
		// Returns a fresh, growable list on each call, so callers can append house stages without
		// changing the theme data.
		return new ArrayList<String>(Arrays.asList(themeData.getThemeRes().get("theme" + theme + "_stage").split(",")));
	}

	// 테마 폴더 밖의 그림(만든 인형, 집의 인형·무대)은 놀이를 나눌 때 함께 묶는다 (DialogRec 의 list)
	private void use(String p) {
		if(!p.startsWith(PATH_THEME) && !used.contains(p)) used.add(p);
	}

	private void setBg(String p) {
		imgHandler.recycleImg(bg);
		bg.setImageBitmap(imgHandler.getFileBitmap(p));
		bg.setBgPath(p);
		use(p);
	}

	private void addDoll(String p) {
		// Once all eight slots are full, further dolls are ignored.
		if(dolls.size() == bottomId.length) return;
		((ImageView)findViewById(bottomId[dolls.size()])).setImageBitmap(imgHandler.getFileBitmap(p));
		dolls.add(p);
		use(p);
	}

	// ViewPlay 는 인형을 너비 200 기준으로 되살리므로 같은 크기로 무대 가운데 위에 올린다
	private void putDoll(String p) {
		ImageViewTouch img = new ImageViewTouch(this);
		// Scales the doll to 200 px wide with its height kept in proportion, so a 400x600 bitmap
		// becomes 200x300.
		Bitmap b = imgHandler.getFileBitmap(p), s = imgHandler.getScaleBitmap(b, 200, Math.round(b.getHeight() * 200f / b.getWidth()));
		img.setImageBitmap(s);
		// The original is recycled only when scaling produced a separate bitmap; recycling the
		// shown bitmap would break the image.
		if(s != b) imgHandler.recycleBitmap(b);
		img.setResource2(p);
		// Starts the doll centred at the top, so on a 1000 px wide stage it begins at x = 400.
		img.getMatrixActionMove().setTranslate((stage.getWidth() - 200) / 2, 0);
		img.setImageMatrix(img.getMatrixActionMove());
		img.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				bg.invalidate();
				// Returning false leaves the touch to the view's own handling after the frame
				// request.
				return false;
			}
		});
		// Each doll view fills the stage and is positioned only by its image matrix.
		stage.addView(img, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		imgList.add(img);
		bg.invalidate();
	}

	@Override
	public void onClick(View v) {
		// Clicks within 800 ms of the last accepted one are dropped, so a double tap cannot place
		// two dolls or open two pickers.
		if(System.currentTimeMillis() - click <= 800) return;
		click = System.currentTimeMillis();
		audio.startSound("e_select");
		if(v.getTag() != null) {
			int slot = (Integer)v.getTag();
			// A filled slot puts its doll on the stage. An empty slot opens the doll picker, whose
			// result arrives under DOLL.
			if(slot < dolls.size()) putDoll(dolls.get(slot));
			else startActivityForResult(new Intent(this, CoverFlowActivity.class).putExtra("flag", "doll"), DOLL);
			return;
		}
		switch(v.getId()) {
		case R.id.play_img_side_bg:
			// 테마 무대(앞의 def 개, 지울 수 없다)와 집의 무대
			stages = themeStages();
			Intent i = new Intent(this, CoverFlowActivity.class);
			i.putExtra("flag", "stage");
			i.putExtra("def", stages.size());
			stages.addAll(new CardImageLoader().getHouseStage());
			i.putStringArrayListExtra("data", stages);
			startActivityForResult(i, STAGE);
			break;
		case R.id.play_img_side_rec:
			// Once playInfo is true, recording starts at once. Otherwise the info screen comes
			// first, and its OK result starts recording through the INFO case.
			if(GetBoolean("playInfo")) rec();
			else startActivityForResult(new Intent(this, PlayInfoActivity.class), INFO);
			break;
		case R.id.play_img_side_stop:
			stopRec();
			break;
		case R.id.play_img_side_save:
			CanvasSave s = new CanvasSave(getApplicationContext(), PATH_BASE);
			s.saveView(stage, "s" + theme + "_theme" + theme + "_" + System.currentTimeMillis(), ".png");
			startActivity(new Intent(this, StageSave0.class).putExtra("file", s.getFile()));
			break;
		}
	}

	private void rec() {
		// id follows the p<N>_theme<N>_<ms> scheme and names both the play folder and the
		// thumbnail PATH_BASE/<id>.jpg.
		id = "p" + theme + "_theme" + theme + "_" + System.currentTimeMillis();
		String dir = PATH_BASE + "play/" + id + "/";
		recorder = new AudioRecorder(dir + "audio.3qp");
		recorder.start();
		// ImageViewBg receives the folder, dolls, timer and handler before modeRec(true), and its
		// frame count restarts at 0 for each recording.
		bg.setSavePath(dir);
		bg.setImgList(imgList);
		bg.setTimer(timer);
		bg.setHandler(handler);
		bg.setCount(0);
		bg.modeRec(true);
		// Resetting the base to now makes the chronometer count from 00:00.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
		btn[1].setVisibility(View.GONE);
		btn[2].setVisibility(View.VISIBLE);
		// Forces a draw right away, so the first frame is recorded immediately.
		bg.invalidate();
	}

	private void stopRec() {
		// stopRec is reached from both the stop button and the handler message, so it returns at
		// once when recording is not on.
		if(!bg.isRec()) return;
		timer.stop();
		recorder.stop();
		// The chronometer text, such as 01:23, is stored as the play length before recording mode
		// is turned off.
		bg.setLastTime(timer.getText().toString());
		bg.modeRec(false);
		bg.tempSave();
		btn[1].setVisibility(View.VISIBLE);
		btn[2].setVisibility(View.GONE);
		// 썸네일은 끝난 때의 무대
		Bitmap b = Bitmap.createBitmap(stage.getWidth(), stage.getHeight(), Bitmap.Config.RGB_565);
		stage.draw(new Canvas(b));
		try {
			FileOutputStream o = new FileOutputStream(PATH_BASE + id + ".jpg");
			// The thumbnail is written at quality 90. A write failure is only logged, and the
			// dialog still opens.
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
			o.close();
		} catch(Exception e) {
			Log.e("d1", "@ PlayActivity >> thumb >> " + e);
		}
		b.recycle();
		Intent i = new Intent(this, DialogRec.class);
		i.putExtra("name", "나");
		i.putExtra("file", id);
		i.putExtra("theme", theme);
		i.putStringArrayListExtra("list", used);
		startActivityForResult(i, REC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK is ignored, including DialogRec's, so the play is then
		// neither saved nor deleted.
		if(resultCode != RESULT_OK) return;
		switch(requestCode) {
		case STAGE:
			// 돌아가기로 닫으면 data2 에 남은 목록이 온다. CoverFlow 에서 지운 집 무대는 파일도 지운다.
			ArrayList<String> l = data.getStringArrayListExtra("data2");
			for(String p : stages)
				if(l != null && !l.contains(p)) CardImageLoader.delete(p);
			if(data.getStringExtra("data") != null) setBg(data.getStringExtra("data"));
			break;
		case DOLL:
			if(data.getStringExtra("data") != null) addDoll(data.getStringExtra("data"));
			break;
		case INFO:
			rec();
			break;
		case REC:
			// Saving writes the play through ImageViewBg and inserts one row with the id as
			// playdate and the title as subject. Declining removes the play folder and its
			// thumbnail.
			if(data.getBooleanExtra("save", false)) {
				String title = data.getStringExtra("title");
				bg.save(data.getStringExtra("nick"), title);
				makeTable mt = new makeTable(getApplicationContext());
				// Bound parameters keep quotes in the title from breaking the statement.
				mt.getWritableDatabase().execSQL("INSERT INTO data(playdate, subject) VALUES(?, ?)", new Object[] {id, title});
				mt.close();
			} else {
				CardImageLoader.deleteAll(new File(PATH_BASE + "play/" + id));
				CardImageLoader.delete(PATH_BASE + id + ".jpg");
			}
			break;
		}
	}
}
