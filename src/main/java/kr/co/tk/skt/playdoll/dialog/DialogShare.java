/*
 * Shows a two-choice share popup and carries out the chosen path. Sharing a picture first asks
 * DollSave or StageSave0 to build a share image, then sends the returned file through the system
 * chooser. Uploading posts multipart data on a background thread. The thread reports progress and
 * the final result to the UI handler, which updates the bar or closes the popup. The upload field
 * serves as both the running thread and the cancel flag: Back clears it, and the handler then
 * drops any later messages.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.save.DollSave;
import kr.co.tk.skt.playdoll.save.StageSave0;
import kr.co.tk.skt.playdoll.thread.BaseThread;
import kr.co.tk.skt.playdoll.util.JsonParser;

/**
 * 공유 팝업. type 0 인형, 1 무대, 2 놀이. 내 작품(flag "m")은 광장에 올리거나 밖으로 보내고, 광장 작품("w")은 밖으로만 보낸다.
 * 놀이를 밖으로 보내면 RESULT_OK 로 닫고, 부른 쪽이 동영상을 만들어 보낸다.
 */
public class DialogShare extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code for building the share image.
	 */
	private final int SAVE = 1000;
	/**
	 * MSG_PROG carries the bytes sent so far in arg1. MSG_END carries 1 for success and 0
	 * otherwise.
	 */
	private final int MSG_PROG = 0, MSG_END = 1;
	/**
	 * Indexed by type read as a number from 0 to 2, giving the offline message.
	 */
	private int[] disconnect = {R.string.madang_upload_disconnect_doll, R.string.madang_upload_disconnect_stage, R.string.madang_upload_disconnect_play};
	private Intent intent;
	private String type;
	private ProgressBar bar;
	private TextView prog;
	private UploadThread upload;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 취소한 뒤에 온 메시지는 버린다
			if(upload == null) return;
			if(msg.what == MSG_PROG) {
				bar.setProgress(msg.arg1);
				prog.setText("" + mb(msg.arg1));
			} else {
				// The popup closes after the toast whether the upload succeeded or failed.
				Toast.makeText(getApplicationContext(), msg.arg1 == 1 ? R.string.madang_upload_success : R.string.madang_upload_fail, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		intent = getIntent();
		// The screen and flag extras are required; if either is missing, the equals call throws.
		setRequestedOrientation(intent.getStringExtra("screen").equals("port") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.dialog_share);
		((ImageView)findViewById(R.id.dialog_share_icon)).setImageDrawable(getIcon());
		type = intent.getStringExtra("type");

		View madang = findViewById(R.id.dialog_share_madang_text_madang1);
		madang.setOnClickListener(this);
		// Gallery works ("w") hide the upload choice, leaving only sharing.
		if(intent.getStringExtra("flag").equals("w")) madang.setVisibility(View.GONE);
		TextView share = (TextView)findViewById(R.id.dialog_share_share_text_share1);
		share.setOnClickListener(this);
		share.setText(type.equals("2") ? R.string.dialog_share_share2 : R.string.dialog_share_share1);
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}

	@Override
	public void onClick(View v) {
		audio.startSound("e_select");
		// The share choice works offline. The upload choice is refused with a type-specific
		// message when there is no connection.
		if(v.getId() == R.id.dialog_share_share_text_share1) share();
		else if(nwState() == null) Toast.makeText(getApplicationContext(), disconnect[Integer.parseInt(type)], Toast.LENGTH_SHORT).show();
		else upload();
	}

	private void share() {
		if(type.equals("2")) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		// 그림은 QR 을 넣은 공유용 그림(PATH_SHARE)으로 만들어 보낸다
		Intent i = new Intent(getApplicationContext(), type.equals("0") ? DollSave.class : StageSave0.class);
		i.putExtra("file", intent.getStringExtra("file"));
		i.putExtra("share", true);
		startActivityForResult(i, SAVE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled build still closes the popup, without sending anything.
		if(resultCode == RESULT_OK) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/png");
			// The built file is sent as a file URI with type image/png.
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(data.getStringExtra("file"))));
			startActivity(Intent.createChooser(i, "image"));
		}
		finish();
	}

	private void upload() {
		// 놀이는 썸네일과 zip, 그 밖에는 그림 하나 (파트 이름, 파일)
		String[] f = type.equals("2") ? new String[]{"thumb", intent.getStringExtra("file1"), "zip", intent.getStringExtra("file2")}
			: new String[]{"image", intent.getStringExtra("file")};
		long total = 0;
		// Odd indexes hold paths, and total is their byte sum, for example a thumbnail plus a zip
		// for a play.
		for(int i = 1; i < f.length; i += 2) total += new File(f[i]).length();

		setContentView(R.layout.dialog_upload);
		bar = (ProgressBar)findViewById(R.id.dialog_upload_prog);
		// The bar's maximum is the byte total cast to int, and progress messages use the same byte
		// unit.
		bar.setMax((int)total);
		prog = (TextView)findViewById(R.id.dialog_upload_text_down_prog);
		((TextView)findViewById(R.id.dialog_upload_text_down_max)).setText("MB / " + mb(total) + "MB");
		Toast.makeText(getApplicationContext(), R.string.madang_upload_start, Toast.LENGTH_SHORT).show();
		upload = new UploadThread(f);
		upload.start();
	}

	// 바이트를 MB 로, 소수 한 자리
	private float mb(long b) {
		// For example, 2,500,000 bytes times 10 over 1,048,576 gives 23.84, which rounds to 24 and
		// yields 2.4 MB.
		return Math.round(b * 10 / 1048576f) / 10f;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 올리는 중에 나가면 취소
		if(keyCode == KeyEvent.KEYCODE_BACK && upload != null) {
			// Clearing upload makes the handler drop the thread's later messages. The Back key is
			// still passed on, so the popup also closes.
			upload.stop();
			upload = null;
			Toast.makeText(getApplicationContext(), R.string.madang_upload_cancel, Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}

	// multipart 로 phone, nick, type, theme, title 과 파일들을 보낸다. 답은 {"success":"1"}
	private class UploadThread extends BaseThread {
		private String[] files;

		UploadThread(String[] files) {
			this.files = files;
		}

		public void run() {
			boolean ok = false;
			HttpURLConnection c = null;
			try {
				// Adding the current time to the boundary makes it unlikely to appear inside the
				// file data.
				String b = "playdoll" + System.currentTimeMillis();
				c = (HttpURLConnection)new URL(ip.upload()).openConnection();
				c.setDoOutput(true);
				// Chunked mode streams the body instead of buffering all of it to compute a
				// length.
				c.setChunkedStreamingMode(0);
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
				OutputStream os = c.getOutputStream();
				// The text parts are written first, and a null value is sent as an empty field.
				String[] p = {"phone", telMgrInfo.getPhoneNumber() + "_" + telMgrInfo.getSimCountryIso(), "nick", GetString("nick"),
					"type", type, "theme", intent.getStringExtra("theme"), "title", intent.getStringExtra("title")};
				for(int i = 0; i < p.length; i += 2)
					os.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + p[i] + "\"\r\n\r\n"
						+ (p[i + 1] == null ? "" : p[i + 1]) + "\r\n").getBytes("UTF-8"));
				byte[] buf = new byte[4096];
				int sent = 0;
				for(int i = 0; i < files.length; i += 2) {
					os.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + files[i] + "\"; filename=\"" + files[i] + "\"\r\n\r\n").getBytes("UTF-8"));
					FileInputStream in = new FileInputStream(files[i + 1]);
					// The loop also ends when isAlive turns false, so sending can stop in the
					// middle of a file.
					for(int n; (n = in.read(buf)) != -1 && isAlive();) {
						os.write(buf, 0, n);
						// sent is a running total across all files, so the bar advances through
						// the thumbnail and the zip together.
						handler.obtainMessage(MSG_PROG, sent += n, 0).sendToTarget();
					}
					in.close();
					// A CRLF ends each file part before the next boundary.
					os.write("\r\n".getBytes());
				}
				// 취소되면 끝맺지 않고 끊는다 (서버는 받은 것을 버린다)
				if(!isAlive()) {
					c.disconnect();
					return;
				}
				os.write(("--" + b + "--\r\n").getBytes());
				os.close();
				// The whole response is read as one token. Success counts only when its success
				// field equals "1".
				ok = "1".equals(new JsonParser(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).GetJsonString("success"));
			} catch(Exception e) {
				Log.e("DialogShare", "upload >> " + e);
				// 끝맺지 못한 요청은 끊어 서버가 기다리지 않게 한다
				if(c != null) c.disconnect();
			}
			// MSG_END is sent after both success and failure. A cancelled run returns earlier and
			// sends nothing.
			handler.obtainMessage(MSG_END, ok ? 1 : 0, 0).sendToTarget();
		}
	}
}
