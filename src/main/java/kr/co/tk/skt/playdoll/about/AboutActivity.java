/*
 * Shows the about screen without a title bar, filling the top text's format string with the
 * version_date preference, which GetString returns as an empty string when it was never saved.
 */
package kr.co.tk.skt.playdoll.about;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

/**
 * 앱 소개. 타이틀이 저장한 테마 목록 날짜(version_date)를 함께 보여준다.
 */
public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		((TextView)findViewById(R.id.about_top_text)).setText(getString(R.string.about_top, GetString("version_date")));
	}
}
