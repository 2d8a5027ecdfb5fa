package kr.co.tk.skt.playdoll.activity.eng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.dialog.DialogDelete;
import kr.co.tk.skt.playdoll.dialog.DialogOtherTheme;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.help.HelpActivity;
import kr.co.tk.skt.playdoll.help.HelpSetting;
import kr.co.tk.skt.playdoll.util.WebImgLoad;
import kr.co.tk.skt.playdoll.view.ViewDoll;
import kr.co.tk.skt.playdoll.view.ViewPlay;
import kr.co.tk.skt.playdoll.view.ViewStage;

/**
 * Home screen for saved dolls, stages and plays (state 0, 1, 2). Each list row shows up to
 * FULLDATA thumbnails, and further rows are added with the "more" button.
 */
public class HouseActivity extends BaseActivity {
	
	
	private List<View> 		  convertList;
	private ArrayList<ImageView>  imgList;
	private ArrayList<ImageView>  delList;

	/**
	 * layoutId, imgId, del_btn and play_btn are read with the same slot index 0..11 within a row,
	 * so each must have FULLDATA entries in the same order.
	 */
	private int[] layoutId = { R.id.house_center_total1, 	R.id.house_center_total2,
							   R.id.house_center_total3,	R.id.house_center_total4,
							   R.id.house_center_total5, 	R.id.house_center_total6,
							   R.id.house_center_total7,	R.id.house_center_total8,
							   R.id.house_center_total9, 	R.id.house_center_total10,
							   R.id.house_center_total11,	R.id.house_center_total12 };
							   
							   
	
	private int[] imgId 	= { R.id.house_center_img1, 	R.id.house_center_img2, 
								R.id.house_center_img3,		R.id.house_center_img4,
								R.id.house_center_img5,		R.id.house_center_img6,
								R.id.house_center_img7,		R.id.house_center_img8,
								R.id.house_center_img9,		R.id.house_center_img10,
								R.id.house_center_img11,	R.id.house_center_img12	};

	private int[] del_btn 	= {	R.id.house_center_delete1, 		R.id.house_center_delete2, 
								R.id.house_center_delete3,		R.id.house_center_delete4,
								R.id.house_center_delete5, 		R.id.house_center_delete6,
								R.id.house_center_delete7,		R.id.house_center_delete8,
								R.id.house_center_delete9, 		R.id.house_center_delete10,
								R.id.house_center_delete11,		R.id.house_center_delete12 };
	
	private int[] play_btn = {	R.id.house_center_play_btn1, 	R.id.house_center_play_btn2, 
								R.id.house_center_play_btn3,	R.id.house_center_play_btn4,
								R.id.house_center_play_btn5, 	R.id.house_center_play_btn6,
								R.id.house_center_play_btn7,	R.id.house_center_play_btn8,
								R.id.house_center_play_btn9, 	R.id.house_center_play_btn10,
								R.id.house_center_play_btn11,	R.id.house_center_play_btn12 };
	
	
	/**
	 * top and the three topimg arrays are indexed by tab index, which is also the state value (0
	 * doll, 1 stage, 2 play).
	 */
	private int[] top = { R.id.house_top_menu_doll, R.id.house_top_menu_stage, R.id.house_top_menu_action };
	
	private int[] topimg_nor = { R.drawable.tab_bg01_nor, 		R.drawable.tab_bg02_nor, 	R.drawable.tab_bg03_nor };
	private int[] topimg_touch = { R.drawable.tab_bg01_touch, 	R.drawable.tab_bg02_touch, 	R.drawable.tab_bg03_touch };
	private int[] topimg_push = { R.drawable.tab_bg01_release,  R.drawable.tab_bg02_release, R.drawable.tab_bg03_release };
	
	private ImageView[] top_btn = new ImageView[top.length];
	
	
	
	private final int FULLDATA  = 12;	// 하나의 layout에 출력될 최대 이미지
	CustomAdapter adapter;		// listView에 출력될 데이터를 관리하는 adapter
	private boolean deleteMode;			// 삭제를 위한 boolean값

	private ArrayList<ArrayList<String>> totalList;		// 이미지 경로를 담을 arraylist
	private ArrayList<String> pathList;					// 이미지 경로를 담을 arraylist
	
	private int state = 0;								// 사용자가 선택한 시나리오(인형,스테이지,놀이)
	/**
	 * page counts the rows currently loaded and is at least 1. setState rebuilds that many rows so
	 * a refresh keeps the user's scroll depth.
	 */
	private int page,theme;								// page = totalList의 arraylist개수,		theme = 테마값
	
	private final int DELETE = 1000;							// startActivityResult에서 쓰일 값
	private final int THEME  = 2000;							// startActivityResult에서 쓰일 값
	
	private final int MSG_ANI = 0;
	
	/**
	 * Fires on a timer thread and only posts MSG_ANI, so the animation itself runs in handler on
	 * the UI thread.
	 */
	private Timer aniTimer;
	private boolean mBusy;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must be called before setContentView, or the title feature request fails.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		super.onCreate(savedInstanceState);
		setContentView(R.layout.house); 

		page = 1;
		theme = 0;
		totalList		= new ArrayList<ArrayList<String>>();

		imgList 	= new ArrayList<ImageView>();				// imageView 담는 arraylist
		delList	= new ArrayList<ImageView>();				// ImageView (휴지통) 담는 arraylist

		
		// Must come before SetBtnClick, which reads pathList.
		setPathList();	// 선택한 항목의 화일명을 arraylist 에 담는다.				

		SetBtnClick();	// adapterSet 포함
		
	}

	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
	
		
		// onStop cancels the timer and clears it, so each onStart schedules one. The first tick
		// comes after 3000 ms, then one every 500 ms.
		if( aniTimer == null )
		{
			aniTimer = new Timer();
			aniTimer.schedule( new TimerTask() 
			{	
				@Override
				public void run() 
				{
					handler.sendEmptyMessage( MSG_ANI );
				}
			}, 3000, 500);
		}
		
	}

	
	@Override
	protected void onPause() 
	{
		super.onPause();
		audio.stopSound("apk_mydoll");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		// Thumbnails are released while hidden; onResume rebuilds them through setState.
		imgListRecycle();
		// The shake timer ends with the screen; onStart schedules a new one.
		if( aniTimer != null )
		{
			aniTimer.cancel();
			aniTimer = null;
		}
		System.gc();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// onPause stops it, so it starts again on every return.
		audio.startSound("apk_mydoll", "guide");	// 상시 배경음 + 안내멘트
		// Re-reads the files on every return, so changes made on other screens show up.
		setState();
	}

	

	private void setTotalList(int num) {					
		// num*FULLDATA 부터 최대 FULLDATA개의 이미지 경로를 꺼내어 tempList에 저장한다.
		// pathList 유동적, totalList = fullDataList 
		ArrayList<String> tempList = new ArrayList<String>();				
		
		// Takes the num-th slice of FULLDATA paths. With 30 paths, num=1 gives indices 12..23 and
		// num=2 gives 24..29 (6 items).
		for(int i = 0, j = num*FULLDATA ; j < pathList.size() && i < FULLDATA ; i++, j++)
			tempList.add(pathList.get(j));
		
		if(totalList == null)
			totalList = new ArrayList<ArrayList<String>>();
			
		// A slice past the end is empty and adds no row, so totalList.size() can end up smaller
		// than page.
		if(tempList.size() != 0)
			totalList.add(tempList);
		
		Log.i("d1", "@@ totalList >> "+totalList.size());
	}


	private void setPathList() 
	{					
		// 실제로 화일 경로를 가져오는 부분.
		CardImageLoader holder = new CardImageLoader();

		// Any state outside 0..2 leaves pathList unchanged.
		switch(state)
		{
			case 0 : pathList = holder.getHouseDoll(); 	break;			// 인형 경로
			case 1 : pathList = holder.getHouseStage(); 	break;			// 배경 경로
			case 2 : pathList = holder.getHousePlay();						// 놀이 경로
		}								
	
		if( pathList.size() != 0 )
			listSort();			// 경로의 정렬(시간순)[큰 시간값부터 정렬(최신순)]
		
		// 사용자가 선택한 theme에 해당하는 화일만 남긴다
		if( theme != 0 )
		{
			// Removals are collected first and applied after the loop, so removing does not shift
			// the indices being scanned.
			ArrayList<String> removeList = new ArrayList<String>();
			
			for( int i=0 ; i<pathList.size() ; i++ )	
			{
				String path =  pathList.get(i);						// 현재 path
				String filename = path.substring( path.lastIndexOf("/")+1 );	// 파일 명
				// The theme is the second character of the file name, e.g. "a3_x.png" gives "3".
				// Names shorter than two characters throw here.
				String filetheme = filename.substring(1, 2);				// 파일 테마값
				
				
				if( !filetheme.equals( String.valueOf(theme) ) )
					removeList.add(pathList.get(i));
			}
			
			
			for( int j=0 ; j<removeList.size() ; j++ )
				pathList.remove( removeList.get(j) );
			
			System.gc();
		}
	}

	

	private void listSort() 
	{
		// 같은 수정시간의 화일들은 목록에 나온 순서대로 둔다
		Map<Long, ArrayList<String>> map = new HashMap<Long, ArrayList<String>>();
		ArrayList<Long> timeList = new ArrayList<Long>();
		
		for(int i = 0; i < pathList.size(); i++) 
		{
			//(수정시간, 화일경로)
			File f = new File(pathList.get(i));
			if( !map.containsKey(f.lastModified()) )
				map.put(f.lastModified(), new ArrayList<String>());
			map.get(f.lastModified()).add(pathList.get(i));
			timeList.add(f.lastModified());
		}

		// 시간값 순으로 sort한 뒤 순서를 뒤집어 큰 쪽부터 나오게 한다.
		Collections.sort(timeList);
		// Newest modification time first.
		Collections.reverse(timeList);
			
		pathList = null;
		pathList = new ArrayList<String>();

		// 정렬된 시간을 다시 원래의 화일경로로 바꿔준다. --- 최신순
		for(int i = 0; i < timeList.size(); i++) 
			pathList.add(map.get(timeList.get(i)).remove(0));
		
		System.gc();
	}
	

	public void adapterSet() 
	{
		adapter = null;
	
		// Doll rows use their own layout; stage and play share the stage layout.
		adapter = new CustomAdapter(this, R.layout.houseview_item_doll);	// listView에 출력될 값
		if(state != 0)
			adapter = new CustomAdapter(this, R.layout.houseview_item_stage);	// listView에 출력될 값

		listViewSet(); 
	}


	private void listViewSet()
	{
		ListView lv = (ListView)findViewById(R.id.more_list);
		
		lv.setDivider(null);					// list 사이의 구분선 제거
		lv.setAdapter(adapter); 				// listView에 값을 출력하는 것은 adapter
		
		lv.setOnScrollListener( new OnScrollListener() 
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				switch( scrollState )
				{
					case OnScrollListener.SCROLL_STATE_IDLE : mBusy = false; break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : mBusy = true; break;
					case OnScrollListener.SCROLL_STATE_FLING : mBusy = true; break;
				}
				
			}
		});
		
	}
	
	
	private void SetBtn()
	{
		for( int i=0 ; i<top.length ; i++ )
		{
			final int idx = i;
			top_btn[i] = (ImageView)findViewById( top[i] );
			
			// Touch Event
			top_btn[i].setOnTouchListener( new OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					switch( event.getAction() )
					{
						case MotionEvent.ACTION_DOWN : 
							top_btn[idx].setImageResource( topimg_touch[idx] ); 
							break;
							
						case MotionEvent.ACTION_UP :
							top_btn[idx].setImageResource( topimg_nor[idx] );
							
							// 이전에 선택된 항목이면 release 이미지로 설정
							if( state == idx )
								top_btn[idx].setImageResource( topimg_push[idx] );
							break;
					}
					// Returning false lets the click listener below still fire after the image
					// swap.
					return false;
				}
			});
			
			// 현재 선택된 state 이미지로
			if( state == i )
			{
				top_btn[i].setImageResource( topimg_push[idx] );
			}
			
			// OnClick Event
			Log.i("d1", "@@ SetBtn >> idx >> "+idx);
			top_btn[i].setOnClickListener( new OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					audio.startSound("e_select");

					btnReSet();
					top_btn[idx].setImageResource( topimg_push[idx] );
					// Any tab press clears the theme filter.
					theme  = 0;									
					
					// Pressing the current tab reloads it and keeps page. Pressing a different tab
					// starts over from one row.
					if( state == idx)		// 이전에 누른 버튼(현재 선택된 버튼)의 idx와 현재 값으로 온 값이 같으면.
						setState();
					
					else					//  다른것을 눌렀으면새로운 idx 저장
					{
						state = idx;	
						page  = 1;
						totalList = new ArrayList<ArrayList<String>>();
						setPathList();
						SetBtnClick();
					}
				}
			});
		}
	}
	
	
	public void SetCenter() 
	{
		ImageView iv = (ImageView)findViewById( R.id.center_bg );
		iv.setImageResource( R.drawable.playdoll_home01_bg );
		
		if( state != 0 )
			iv.setImageResource( R.drawable.playdoll_home02_bg );
	}
	
	
	// 버튼들을 기본(nor) 이미지로 리셋
	private void btnReSet() 
	{
		for( int i=0 ; i<top.length ; i++ )
			top_btn[i].setImageResource( topimg_nor[i] );
	}


	public void SetBtnClick() 
	{
		// page is 1-based and slices are 0-based, so page 1 loads slice 0. totalList is expected
		// to be empty here.
		setTotalList( page-1 );

		// Re-attaches the tab listeners and selected image on every call.
		SetBtn();
		imgListRecycle();
		adapterSet(); 

		SetCenter();

		if( pathList.size() == 0 ) 
			Toast.makeText(getApplicationContext(), getString( getNoContentsMsg() ), Toast.LENGTH_SHORT).show();
	}

	
	private int getNoContentsMsg() 
	{
		// Stays 0 unless state is 0..2.
		int msgId = 0;

		switch(state) 
		{
			case 0: 
				msgId = R.string.house_no_doll;
				break;
			case 1: 
				msgId = R.string.house_no_stage;
				break;
			case 2: 
				msgId = R.string.house_no_play;
				break;
		}

		return msgId;
	}
	
	
	// listView에 붙어있는 이미지뷰의 이미지를 제거
	private void imgListRecycle() 
	{
		for( int i=0 ; i<imgList.size() ; i++ ) 
		{
			ImageView iv = imgList.get(i);
				
			imgHandler.imgClear(iv);
		} 
		
		imgList.clear();
		System.gc();
	}
	
	
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
	{
		boolean result = false;
		
		if( keyCode == KeyEvent.KEYCODE_BACK ) 
		{
			// 삭제모드가 아닐 때는 finish
			if( !deleteMode ) 
			{
				// Back closes the screen only outside delete mode; in delete mode it just leaves
				// that mode and redraws.
				result = true;
				finish();
			}				
			else 
			{
				deleteMode = false; // 삭제모드 해제
				result = true;
				
				setState();  // 변경된 totalList에대한 값재설정
			}
		}
		
		return result;
	}


	private void setState() 
	{
		// state에 대한 totalList값 재설정.
		
		imgListRecycle();
		setPathList(); 		// state가 변했으므로 새롭게 화일이름들을 arraylist에 담는다.

		// Rows are re-sliced from the fresh pathList. With page=3 and only 20 paths left, two rows
		// remain and page becomes 2.
		totalList.clear();
		
		for( int i=0 ; i<page ; i++ )
			setTotalList( i );
		
		if( pathList.size() == 0 )
		{
			// 해당 테마에 대한 파일이 없을 경우
			Toast.makeText(getApplicationContext(), getString( getNoContentsMsg() ), Toast.LENGTH_SHORT).show();
		}
		
		// Never below 1, so the next "more" press loads slice page-1 correctly.
		page = totalList.size() == 0?  1 : totalList.size();
		adapterSet(); 
	}


	private void delete(String p) 
	{
		Intent intent = new Intent(getApplicationContext(), DialogDelete.class);
				
		intent.putExtra("path", p);
		intent.putExtra("screen", "port");
		
		if(state == 2)								// 삭제하려는 항목이 놀이일 경우
			intent.putExtra("play", true);
		
		
		// Uses the DELETE request code so an OK result refreshes the list.
		startActivityForResult(intent, DELETE);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK) {

			switch(requestCode) 
			{
				case DELETE:	// 삭제에서 실행되었을 때.
					setState();  // 변경된 totalList에대한 값재설정
					break;
					
				case THEME:		// 테마 변경되었을 때.
					
					// If the extra is missing, theme becomes -1. That never equals a one-character
					// file theme, so the list ends up empty.
					theme = data.getIntExtra("theme", -1);
					Log.i("d1", "@@ onAcResult >> theme >> "+theme);
					
					setState();  //  totalList에대한 값재설정
					break;
			}
		}
	}
	
	
	private final int MENU_COUNTRY 	= 0;
	private final int MENU_DEL_DOLL = 1;
	private final int MENU_HOME 	= 2;
	private final int MENU_HELP 		= 3;
	private final int MENU_SET 		= 4;
	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0,MENU_COUNTRY ,0,R.string.menu_country).setIcon( R.drawable.option_icon_country_nor );	
		menu.add(0,MENU_DEL_DOLL,0,R.string.menu_delete_doll).setIcon( R.drawable.option_icon_delete_nor );		
		menu.add(0,MENU_HOME	   ,0,R.string.menu_home).setIcon( R.drawable.option_icon_home_nor );
		menu.add(0,MENU_HELP	   ,0,R.string.menu_help).setIcon( R.drawable.option_icon_help_nor );
		menu.add(0,MENU_SET	   ,0,R.string.menu_setting).setIcon( R.drawable.option_icon_setting_nor );
		
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{
			case MENU_COUNTRY : 
				Intent intent = new Intent( getApplicationContext(), DialogOtherTheme.class  );
				startActivityForResult(intent, THEME);
				break;
				
			case MENU_DEL_DOLL :
				
				// Toggles delete mode; setState redraws so the trash icons appear or hide.
				deleteMode = deleteMode == true ? false : true;
				setState();
				break;
				
			case MENU_HOME: 
				runHome();
				finish();
				break;

			case MENU_HELP:
				run(HelpActivity.class);
				break;
				
			case MENU_SET :
				run(HelpSetting.class);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	
	// -- adapter
	public class CustomAdapter extends BaseAdapter
	{
		 Context context;
		 LayoutInflater inflater;
		 View view;
		 int layout;
		 WebImgLoad load;


		 /**
		  * Each new adapter starts a fresh convertList, so cached row views never mix layouts.
		  */
		 public CustomAdapter(Context context, int layout) {
			this.context  = context;
			this.layout   = layout;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// 매번 생성않고 layout값을 미리 생성하여  넣어놓음. => 메모리 절약 용도. 
			// get View의 convertView값을 설정하기 위함
			convertList		= new ArrayList<View>();
			// The old rows' trash icons are gone with them.
			delList.clear();
		}

		
		
		@Override
		public int getCount() 
		{
			return totalList.size();
		}

		
		@Override
		public Object getItem(int position) 
		{
			return totalList.get(position);
		}

		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}


		
		private Bitmap resizeImg( Bitmap src )
		{
			// width, height를 절반으로 줄인다.;
			Bitmap scaled = imgHandler.getScaleBitmap( src, src.getWidth()/2, src.getHeight()/2 );
			
			// src is recycled and must not be used after this call.
			imgHandler.recycleBitmap(src);
			
			return scaled;
		}

		
		
		// 파일명을 String 으로 가져온 후 그것으로 Bitmap을 생성하고 생성된 Bitmap을 ImageView에 설정한다.
			// 모든 View가 그려졌을 때,  사용자가 요구한 만큼 전부 보여준다. 
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			
			// Every position keeps its own row view in convertList. A new view is appended, which
			// lands at index position only when positions first appear in ascending order.
			if(convertList.size() < position + 1)
				convertView = null;
				
			
			if (convertView == null) 
			{
				convertView = inflater.inflate(layout, parent, false);
				convertList.add(convertView);
			}
			

			view = convertList.get(position);
			
			final List<String> data = totalList.get(position);

			SetLayout(view, data);

			
			// 현재 imgId int[]와 실제 화면속의 이미지를 매칭시키고, data의 값 리스트에 따라 필요 없는 layout을 setGone한다. 
			for(int i = 0; i < data.size(); i++) 
			{
				final int idx = i;
				
				ImageView imgView = (ImageView)view.findViewById(imgId[i]);
				// The file is decoded, halved in size, and the full-size bitmap is recycled inside
				// resizeImg.
				imgView.setImageBitmap(resizeImg(imgHandler.getFileBitmap( data.get(i) )));
					
				imgView.setOnClickListener( new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						audio.startSound("e_select");

						Intent intent = null;
						String file = data.get(idx);
						
						switch(state) 
						{
							case 0 : intent = new Intent(getApplicationContext(), ViewDoll.class); 		break;
							case 1 : intent = new Intent(getApplicationContext(),ViewStage.class); 		break;
							case 2 : intent = new Intent(getApplicationContext(),ViewPlay.class);			break;
						}
						
						// 놀이는 경로와 확장자를 제거한 파일명만 넘긴다
						if(state == 2)
						{
							// Plays pass only the bare name, e.g. "/x/p1.png" becomes "p1". The
							// name must contain a dot.
							file = file.substring( file.lastIndexOf("/")+1 );
							file = file.substring( 0, file.lastIndexOf(".") );
						}
						
						intent.putExtra("flag", "m");
						intent.putExtra("file", file); 
						// Started with DELETE so an OK result from the viewer also refreshes the
						// list.
						startActivityForResult(intent, DELETE);
					}
				});

				
				// 나중에 이미지를 해제하기 위해 imgList에 담는다.
				if( !imgList.contains( imgView ) )				
						imgList.add( imgView );
						
				
				ImageView del = (ImageView)view.findViewById(del_btn[i]); 	// 휴지통 이미지뷰
				// Reset to visible first because the row view is reused on later getView calls.
				del.setVisibility(View.VISIBLE);

				// 삭제 모드라면 휴지통 이미지를 보여주고, 아니면 보이지 않도록 한다.
				if( !deleteMode )
					del.setVisibility(View.GONE);

				// delList holds this adapter's icons. The handler shakes a random icon from it.
				if( !delList.contains(del) )
					delList.add(del);


				del.setOnTouchListener( new OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						switch( event.getAction() )
						{
							case MotionEvent.ACTION_DOWN : 
								del.setImageResource( R.drawable.btn_del_touch );
								break;
								
							case MotionEvent.ACTION_MOVE : 
								del.setImageResource( R.drawable.btn_del_nor );
								break;
								
							case MotionEvent.ACTION_UP :
								del.setImageResource( R.drawable.btn_del_nor );
								break;
						}
						return false;
					}
				});
				
				del.setOnClickListener( new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						audio.startSound("e_select");
						delete(data.get(idx));
					}
				});

				// 놀이만 재생버튼을 넣기 위함.
				ImageView iv = (ImageView)view.findViewById(play_btn[i]);
				// Only layouts that contain a play button return a view here.
				if( iv != null )
				{
					if( state != 2 )
						iv.setVisibility(View.GONE ) ;
					
					else
					{
						iv.setVisibility(View.VISIBLE);
						
						// On play rows, touching the thumbnail gives press feedback on the play
						// button.
						imgView.setOnTouchListener( new OnTouchListener() 
						{
							@Override
							public boolean onTouch(View v, MotionEvent event) 
							{
								switch( event.getAction() )
								{
									case MotionEvent.ACTION_DOWN : 
										iv.setImageResource( R.drawable.btn_play_touch );
										break;
										
									case MotionEvent.ACTION_MOVE : 
										iv.setImageResource( R.drawable.btn_play_nor );
										break;
										
									case MotionEvent.ACTION_UP :
										iv.setImageResource( R.drawable.btn_play_nor );
										break;
								}
								return false;
							}
						});
					
					}
				}
				
				
			} 

			// Every row has a more button; checkMoreView decides whether it shows.
			ImageView iv = SetMoreView( view );
			checkMoreView( position, iv );

			System.gc();
			
			return view;
		}
		

		// SetMoreView : '더보기' 버튼 리스너 설정하는 method
		private ImageView SetMoreView( View convertView ) 
		{
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.house_moreview);
			
			iv.setOnClickListener( new OnClickListener() 
			{
				public void onClick(View v) 
				{
					audio.startSound("e_select");
					// 다음 총 해당하는 pathList 값들을 불러온다.
					page++;
					setTotalList( page-1 );
					
					notifyDataSetChanged();	// refresh listView
				}
			});
			
			iv.setOnTouchListener(new OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					switch( event.getAction() )
					{
						case MotionEvent.ACTION_DOWN : 
							iv.setImageResource( R.drawable.btn_thumb_more_touch );
							break;
							
						case MotionEvent.ACTION_MOVE :
							iv.setImageResource( R.drawable.btn_thumb_more_nor );
							break;
							
						case MotionEvent.ACTION_UP :
							iv.setImageResource( R.drawable.btn_thumb_more_nor );
							break;
					}
					return false;
				}
			});
			
			return iv;
		}
		
		
		// checkMoreView : '더보기' 버튼을 리스트 마지막에 붙이기 위한 method
		private void checkMoreView( int position, ImageView iv ) 
		{
			iv.setVisibility(View.VISIBLE);
			
			// 현재 pagelist의 마지막 항목이 아니면 moreview를 생성하지 않는다.
			if(position != totalList.size() - 1)
				iv.setVisibility(View.GONE);

			// fullDataList(totalList) size = pathList size 일때는 할당 끝. moreview 필요없음.
			int total = 0;
			
			for( int i=0 ; i<totalList.size() ; i++ )
					total += totalList.get(i).size();
			
			// With 30 paths loaded as 12+12+6, total is 30, so the button stays hidden.
			if(total >= pathList.size())
				iv.setVisibility(View.GONE);
		}
		
		
		private void SetLayout( View convertView, List<String> data )
		{
			// list의 개수보다 많을 경우 visibility값만 바꿔준다.
			for( int i = FULLDATA ; i > data.size() ; i-- )
				convertView.findViewById( layoutId[i-1] ).setVisibility(View.GONE);
		}
		
	}

	
	// 삭제 모드일 때 임의의 휴지통 아이콘을 흔든다
	private Handler handler = new Handler()
	{
		// Created as a field of the activity, so it handles messages on the UI thread.
		public void handleMessage( Message msg ) 
		{
			switch( msg.what )
			{
				case MSG_ANI :

					// Only shakes icons in delete mode.
					if( ( !deleteMode) || delList.size() == 0 ) 
						break;
					
					// Math.random() is in [0,1), so Idx is always 0..size-1.
					int Idx = (int)( Math.random() * delList.size() );
					ImageView img = delList.get( Idx );
					
					img.startAnimation( AnimationUtils.loadAnimation( getApplicationContext(), R.anim.title_shake ) );
					
					break;
			}
		}
	};
}
