/*
 * Shows the local HTML page web13.html under BaseActivity's base path in a WebView with JavaScript
 * enabled over a transparent background.
 */
package kr.co.tk.skt.playdoll.help;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;

public class HelpServiceDetail extends BaseActivity{
	
	final int BUF_SIZE = 4096; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the no-title theme applies before any view is created.
		setTheme(android.R.style.Theme_Black_NoTitleBar);		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help_service_detail);
		
		WebView wv = (WebView)findViewById(R.id.help_service_detail_web);
	    WebSettings webset = wv.getSettings();
	    webset.setJavaScriptEnabled(true);
	    
	    // Fully transparent, so the layout behind the page shows through.
	    wv.setBackgroundColor(Color.TRANSPARENT);
	    // Opens the page at 100 percent zoom.
	    wv.setInitialScale(100);
	    wv.loadUrl("file://"+PATH_BASE+"web13.html");
	}
}
