/*
 * Shows a swipeable gallery of images and returns the user's pick to the calling activity.
 * onCreate wires the "more" button and shows a progress bar, then InitThread fills imagePaths off
 * the UI thread and posts message 0. The handler then builds the adapter and gallery, hides the
 * progress bar after a delay, and opens a no-contents dialog if the list is empty. Every view the
 * adapter creates is kept in imgList so its bitmap can be recycled when it leaves the gallery,
 * after a deletion, and on destroy. The "flag" extra picks the frame size and turns on the more
 * button and deletion for "stage".
 */
package kr.co.belvetro.coverflow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.dialog.DialogMadang_nocontents;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.thread.BaseThread;

public class CoverFlowActivity extends BaseActivity
{
	private ImageView more;
	private String flag;
	private Gallery coverFlow;
	private ArrayList<String> imagePaths;
	/**
	 * A negative gap makes neighbouring gallery items overlap.
	 */
	private int spacing = -80;
	private int select = 0;
	private ImageAdapter coverImageAdapter;
	private ArrayList<ImageView> imgList = new ArrayList<ImageView>();
	/**
	 * Counts getView calls; every fourth call triggers a garbage collection in getViewImgRecycle.
	 */
	private int count;
	/**
	 * Holds the start time, then the elapsed time, then the delay before the progress bar is
	 * hidden.
	 */
	private long diff;
	private InitThread initThread;
	private BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * Read from the "def" extra in stage mode; long presses on positions below it do not offer
	 * deletion.
	 */
	private int def;
	/**
	 * Request code for the no-contents dialog; an OK result from it closes this activity.
	 */
	private static final int NO_CONTENTS = 1000;
	@Override
      public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coverflow);

		Intent i = getIntent();
		// Must run before the flag check, because it assigns the more field used just below.
		SetImageView();
		flag = i.getStringExtra("flag");
		
		if (flag.equals("stage")) {
			more.setVisibility(View.VISIBLE);
		} else {
			more.setVisibility(View.GONE);
		}

		ProgressBar p = (ProgressBar) findViewById(R.id.cover_prog);
		p.setVisibility(View.VISIBLE);

		// The handler subtracts this from the time at which loading finished.
		diff = System.currentTimeMillis();
		initThread = new InitThread();
		initThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (initThread != null) {
			// Dropped here so the handler's delayed runnable finds nothing left to stop.
			initThread.stop();
			initThread = null;
		}
	}

	// Orders the image paths by file modification time, newest first. Paths that share a time
	// keep their listed order.
	private void listSort() {
		Map<Long, ArrayList<String>> map;
		ArrayList<Long> list;
		File f;
		int i;
		if (imagePaths.size() != 0) {
			map = new HashMap<Long, ArrayList<String>>();
			list = new ArrayList<Long>();

			// Each time is stored both as a map key to its paths and once per path in the list, so
			// a shared time appears in the list once per path.
			for (i = 0; i < imagePaths.size(); i++) {
				f = new File(imagePaths.get(i));
				if (!map.containsKey(f.lastModified()))
					map.put(f.lastModified(), new ArrayList<String>());
				map.get(f.lastModified()).add(imagePaths.get(i));
				list.add(f.lastModified());
			}

			Collections.sort(list);
			Collections.reverse(list);

			imagePaths = null;
			imagePaths = new ArrayList<String>();
			for (i = 0; i < list.size(); i++) 
			{
				// Taking the head of each bucket gives the listed order for ties: a(5), b(9), c(5)
				// sorts to times [9,5,5] and then to b, a, c.
				imagePaths.add(map.get(list.get(i)).remove(0));
			}
			System.gc();
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) 
		{
			switch (requestCode) 
			{
			case NO_CONTENTS:
				finish();
				break;
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(!flag.equals("stage")){
				finish();
			}
			// The result carries the current path list as "data2", including any deletions made
			// here.
			Intent i = new Intent();
			i.putExtra("flag", flag);
			i.putStringArrayListExtra("data2", imagePaths);
			setResult(RESULT_OK, i);
			finish();
		}
		return false;

	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onDestroy() {
		// Frees each cached view's bitmap before the list is dropped.
		for (int i=0; i < imgList.size(); i++) {
			ImageView view = imgList.get(i);
			imgHandler.recycleImg(view);
		}
		imgList = null;
		System.gc();
		super.onDestroy();
	}


	private void SetImageView() {

		more = (ImageView) findViewById(R.id.cover_btn_more);
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				audio.startSound("e_select", "controll");
				Intent i = new Intent();
				// Returns flag "view" with no path list.
				i.putExtra("flag", "view");
				setResult(RESULT_OK, i);
				finish();
			}

		});

		more.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{

				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					more.setImageResource(R.drawable.btn_more_touch);
					break;

				case MotionEvent.ACTION_UP:
					more.setImageResource(R.drawable.btn_more_nor);
					break;

				case MotionEvent.ACTION_MOVE:
					more.setImageResource(R.drawable.btn_more_nor);
					break;

				}
				// Returning false leaves the event unconsumed, so the click listener still
				// receives it.
				return false;

			}
		});
	}

	private void SetCoverFlow() 
	{	
		coverFlow = (Gallery) findViewById(R.id.coverflow);
		// Only called from the handler, after InitThread has set imagePaths, because the adapter's
		// getCount reads that list.
		coverFlow.setAdapter(coverImageAdapter);
		coverFlow.setSpacing(spacing);
		coverFlow.setSelection(select, true);
		coverFlow.setAnimationDuration(800);

		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) 
			{
				audio.startSound("e_select", "controll"); 
				Intent i = new Intent();
				i.putExtra("flag", flag);
				// Returns the tapped path as "data" together with the whole list.
				i.putExtra("data", imagePaths.get(position));
				i.putStringArrayListExtra("data2", imagePaths);
				setResult(RESULT_OK, i);
				finish();
			}
		});

		coverFlow.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() 
		{
			public boolean onItemLongClick(AdapterView<?> arg0,
					View arg1, int position, long arg3) 
			{
				// Deletion is offered only in stage mode and only for positions at or after def.
				if (flag.equals("stage") && position >= def) {
						final int idx = position;
						new AlertDialog.Builder(CoverFlowActivity.this)
						.setMessage(R.string.dialog_delete)
						.setNeutralButton("삭제",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface arg0,
											int arg1) {
										// After the path is removed, every cached view is recycled
										// and the adapter is set again, so the gallery rebuilds
										// its views from the shortened list.
										imagePaths.remove(idx);

										for (int i=0; i < imgList.size(); i++) {
											ImageView iv = imgList.get(i);
											imgHandler.recycleImg(iv);
										}
										imgList.clear();
										coverFlow.setAdapter(coverImageAdapter);
									}
								})
								.setNegativeButton("취소",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface arg0,
													int arg1) {
											}
										}).show();
					}
					return false;
			}
		});

	}

	public class ImageAdapter extends BaseAdapter
	{
		private Context mContext;
		public ImageAdapter(Context c) 
		{
			mContext = c;
		}

		public int getCount() 
		{
			return imagePaths.size();
		}

		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			count++;
			// convertView is ignored; each call makes a new view with its own bitmap, which is
			// tracked in imgList for recycling.
			ImageView imageView = new ImageView(mContext);
			imageView.setImageBitmap(getBitmap(position));
			
			if (flag.equals("stage")) {
				// Stage frames are 460 by 285, others 288 by 363; getBitmap scales against the
				// same sizes.
				imageView.setLayoutParams(new Gallery.LayoutParams(460,285));
				imageView.setBackgroundResource(R.drawable.playdoll_coverflow_frame);
			} else {
				imageView.setLayoutParams(new Gallery.LayoutParams(288,363));
				imageView.setBackgroundResource(R.drawable.playdoll_coverflow_frame01);
			}
			imageView.setPadding(30,30,30,30);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
			drawable.setAntiAlias(true);
			LogNativeHeepSize();
			getViewImgRecycle(parent, imageView);
			return imageView;
		}

		// Recycles cached views that are no longer attached to the gallery.
		private void getViewImgRecycle(ViewGroup parent, ImageView imageView) {
			if (imgList != null) {
				for(int j=0;j<imgList.size(); j++){
					ImageView img = imgList.get(j);
					// A view no longer among the gallery's children has scrolled out, so its
					// bitmap can be freed.
					if (parent.indexOfChild(img) == -1) {
						imgList.remove(img);
						imgHandler.recycleImg(img);
						// The next view has moved into index j.
						j--;
					}
				}
				if (count%4 == 0) {
					System.gc();
				}
				// Added after the sweep, since the new view is not yet attached to the parent and
				// would otherwise be recycled at once.
				imgList.add(imageView);
			}
		}
		
		public Bitmap getBitmap(int position)
		{
			Bitmap bitmap = null;
			String path = imagePaths.get(position);

			int width = imgHandler.getBitmapWidth(path);
			// A zero width makes this return null without decoding.
			if (width == 0) {
				return bitmap;
			}
			int height = imgHandler.getBitmapHeight(path);
			
			float imaW = 460;
			if (!flag.equals("stage")) {
				imaW = 288;
			}
			float imaH = 285;
			if (!flag.equals("stage")) {
				imaH = 363;
			}
			
			// Images larger than the frame are decoded with a sample size.
			if( width > imaW || height > imaH) {
				float d = 1;
				// The larger ratio is used so both sides fit: a 1840 by 570 image in stage mode
				// gives 4.0 against 2.0, so it is decoded with factor 4.
				if ((width / imaW) > (height / imaH)) {
					d = width / imaW;
				} else {
					d = height / imaH;
				}
				
				
				// The factor is rounded, so a ratio of 1.4 decodes at factor 1 and a ratio of 2.6
				// at factor 3.
				bitmap = imgHandler.decodeFile(path, Math.round(d));
			} else {
				bitmap = imgHandler.getFileBitmap(path);
			}
			
			return bitmap;
		}
	}

	private class InitThread extends BaseThread {
		public synchronized void start() {
			super.start();
		}

		/**
		 * Runs off the UI thread; the handler reads imagePaths and def only after message 0
		 * arrives.
		 */
		public void run() {
			Intent i = getIntent();
			if (flag.equals("stage")) {
				imagePaths = i.getStringArrayListExtra("data");
				def = i.getIntExtra("def", 0);
			} else {
				imagePaths = new ArrayList<String>();
				CardImageLoader loader = new CardImageLoader();
				// Only the loader's list is kept; it is then ordered newest first by listSort.
				imagePaths = loader.getHouseDoll();
				listSort();
			}
			
			handler.sendEmptyMessage(0);
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				coverImageAdapter = new ImageAdapter(getApplicationContext());
				options.inSampleSize= 2;
				SetCoverFlow();
				// Elapsed loading time: 300 ms gives a 700 ms delay before hiding, while 1500 ms
				// gives 10 ms.
				diff = System.currentTimeMillis() - diff;

				// Keep the progress bar visible for at least one second.
				if (diff < 1000) {
					diff = 1000-diff;
				} else {
					diff = 10;
				}

				handler.postDelayed(new Runnable() {
					public void run() {
						ProgressBar p = (ProgressBar) findViewById(R.id.cover_prog);
						p.setVisibility(View.GONE);
						if (initThread != null) {
							initThread.stop();
							initThread = null;
						}
					}
				}, diff);

				// With no images, a landscape dialog opens; its OK result finishes this activity
				// through onActivityResult.
				if (imagePaths.size() == 0) {
					Intent i = new Intent(getApplicationContext(), DialogMadang_nocontents.class);
					i.putExtra("screen", "land");
					startActivityForResult(i, NO_CONTENTS);	
				}
			}
		}
	};
}
