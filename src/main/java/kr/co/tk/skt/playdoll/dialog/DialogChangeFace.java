/*
 * Lets the user pick a face picture from the album or the camera, cut it against a theme mask, and
 * hand the resulting image path back to the calling activity in a "path" extra. init reads the
 * "character", "path" and "theme" extras and finds the mask file in the theme XML. onClick starts
 * the album or camera activity, and onActivityResult sends each result to its handler. When the
 * automatic face cut returns "error", the picture is saved as a temporary PNG and passed to the
 * system crop activity, whose result comes back through resultTransCrop. maskPath and uri carry
 * state between these steps.
 */
package kr.co.tk.skt.playdoll.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import kr.co.belvetro.crop.FaceCrop;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.util.XmlParse;

/**
 *  [ClassName] : DialogChangeFace.java
 *  [함수설명]
 *	 dialog 얼굴 변경 팝업
 */


public class DialogChangeFace extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Built in init from the XML text stored under the current theme's "_data" key.
	 */
	private XmlParse parser;
	
	/**
	 * Index from the intent, -1 when absent; the XML items are matched against character+1.
	 */
	private int character;
	
	private ImageView icon;
	private ImageView left, right;
	
	/**
	 * Stays null when no list item's "body" equals the "path" extra.
	 */
	private String maskPath;
	
	/**
	 * Request codes that let onActivityResult tell the album, camera and crop results apart.
	 */
	private static final int ALBUM = 1000;
	private static final int CAMERA = 2000;
	private static final int TRANS_CROP = 3000;
	
	/**
	 * File URI of the temporary PNG, set only on the fallback path before cropTransmission and
	 * deleted again in resultTransCrop.
	 */
	private Uri uri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_changeface);
		
		init();
		
		icon = (ImageView)findViewById(R.id.dialog_changeface_icon);
		imgHandler.recycleBg(icon);
		// The old background is recycled before the icon drawable is set.
		icon.setImageDrawable(getIcon());
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
        // Theme_Panel is layered over the activity theme so the activity is shown as a floating
        // panel.
        theme.applyStyle( android.R.style.Theme_Panel, true );
	}
	
	public void init(){
		left = (ImageView)findViewById(R.id.dialog_changeface_load);
		left.setOnClickListener(this);
		// Only swaps the pressed and normal images; returning false lets the click listener still
		// receive the tap.
		left.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					left.setImageResource(R.drawable.icon_playdoll_popup_l_01_touch);
					break;
					
				case MotionEvent.ACTION_UP:
					left.setImageResource(R.drawable.icon_playdoll_popup_l_01_nor);
					break;

				default:
					break;
				}				
				return false;
			}
		});
		
		right = (ImageView)findViewById(R.id.dialog_changeface_pic);
		right.setOnClickListener(this);
		right.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					right.setImageResource(R.drawable.icon_playdoll_popup_l_02_touch);
					break;
					
				case MotionEvent.ACTION_UP:
					right.setImageResource(R.drawable.icon_playdoll_popup_l_02_nor);
					break;

				default:
					break;
				}				
				return false;
			}
		});
		
		Intent intent = getIntent();
		/**
		 * 캐릭터 복사본 파일
		 * */
		character = intent.getIntExtra("character", -1);
		String path = intent.getStringExtra("path");
		
		// For example, theme 2 reads the XML stored under "theme2_data".
		int theme = intent.getIntExtra("theme", -1);
		
		/**
		 * theme 별 마스크 공통 이미지 경로 생성자
		 * */
		parser = new XmlParse(
				themeData.getXmlData("theme"+theme+"_data"));
		// The int sum is built before the string, so character 0 looks for items whose "num" is
		// "1".
		List<Map<String, String>> list = parser.getDataList("list", "item", "num", character+1+"");
		for(int i = 0; i<list.size(); i++){
			Map<String, String> map = list.get(i);
			// If several items share the same body, the last match sets maskPath.
			if(path.equals(map.get("body"))){
				// For example, theme 3 with mask "m1.png" gives PATH_THEME + "theme3/face/m1.png".
				maskPath = PATH_THEME+"theme"+theme+"/face/"+map.get("mask");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		/**
		 * 앨범에서 불러오기
		 * */
		case R.id.dialog_changeface_load:
			intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);  
			intent.setType("image/*");
			startActivityForResult(intent, ALBUM); 
			break;

		/**
		 * 카메라에서 불러오기
		 * */
		case R.id.dialog_changeface_pic:
			Toast.makeText(getApplicationContext(), 
					R.string.dress_facecrop_noti, 
					Toast.LENGTH_LONG).show();
			// Without an output extra, the camera returns only a small bitmap under the "data"
			// extra, which resultCamera reads.
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
			startActivityForResult(intent, CAMERA); 
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed step still answers RESULT_OK, but with no "path" extra, so the
		// caller must check for it.
		if(resultCode != Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}else{
			switch (requestCode) {
			case ALBUM:
				resultAlbum(data);
				break;
				
			case CAMERA:
				resultCamera(data);
				break;

			case TRANS_CROP:
				resultTransCrop(data);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The crop activity returns its bitmap under "data" because cropTransmission asked for
	 * return-data; the temporary PNG is deleted whether or not a bitmap came back.
	 */
	private void resultTransCrop(Intent data){
		FaceCrop faceCrop = new FaceCrop(getApplicationContext());
		Intent intent = new Intent();
		Bundle extras = data.getExtras();
		Bitmap photo = null;
		if (extras != null ) {
			photo = extras.getParcelable("data");
			// GetNotFace combines the cropped bitmap with the theme mask and yields the path sent
			// back.
			intent.putExtra("path", faceCrop.GetNotFace(photo, maskPath));		
			imgHandler.recycleBitmap(photo);
		}
		/**
		 * 크롭이 끝나면 해당 임시파일 삭제
		 * */
		File del = new File(uri.getPath());
		if(del.exists()) del.delete();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void resultCamera(Intent data){
		FaceCrop faceCrop = new FaceCrop(getApplicationContext());
		Intent intent = new Intent();
		
		/**
		 * 카메라에서 찍은 사진 - 비트맵 형태로 가져옴
		 * */
		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
		Log.i("d1", "@ DialogChangeFace >> resultCamera >> w,h >> "+bitmap.getWidth()+","+bitmap.getHeight());
		
		// GetfacePath signals failure with the string "error"; any other value is the image path
		// returned to the caller.
		String path = faceCrop.GetfacePath(bitmap, maskPath);
		if(!path.equals("error")){
			/**
			 * 전달해줄 이미지 경로로 반환
			 * */
			imgHandler.recycleBitmap(bitmap);
			intent.putExtra("path", path);	
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// On failure, the camera bitmap is saved as a PNG so that the crop activity can open
			// it by file URI.
			Bitmap bm = (Bitmap) data.getExtras().get("data");
			String name = saveView(bm);
			imgHandler.recycleBitmap(bm);
			Toast.makeText(getApplicationContext(), 
					R.string.dress_facecrop_fail_msg, 
					Toast.LENGTH_SHORT).show();

			// Kept in the field so resultTransCrop can delete this file after cropping.
			uri = Uri.fromFile(new File(name));
			cropTransmission();
		}
	}
	
	private void resultAlbum(Intent data){
		// This local uri hides the field; the fallback below sets the field through this.uri.
		Uri uri = data.getData();
		String uri_path = getRealImgPath(uri);
		
		FaceCrop faceCrop = new FaceCrop(getApplicationContext());
		Intent intent = new Intent();
		Bitmap bitmap = null;
		try{
			// A null path or a zero width is treated as an unreadable file: a toast is shown and
			// the dialog closes without a result.
			if(uri_path != null && imgHandler.getBitmapWidth(uri_path) > 0){
				int width = imgHandler.getBitmapWidth(uri_path);
				int height = imgHandler.getBitmapHeight(uri_path);

				Log.i("d1", "@ DialogChangeFace >> resultAlbum >> w,h >> "+width+","+height);
				// Only pictures larger than 800 by 480 on both sides are reduced. For example,
				// 1600x1200 gives 2.0 and 2.5, so 3 is passed to decodeFile before scaling to 800
				// by 480; 1000x400 is loaded whole.
				if(width > 800 && height > 480){
					float xsize = width/800f, ysize = height/480f;
					int size = Math.round((xsize > ysize) ? xsize : ysize);
					
					Bitmap bm = imgHandler.decodeFile(uri_path, size);
					bitmap = imgHandler.getScaleBitmap(bm, 800, 480);
					imgHandler.recycleBitmap(bm);
				}else{
					bitmap = imgHandler.getFileBitmap(uri_path);
				}
				
			}else{
				Toast.makeText(getApplicationContext(), R.string.fileload_err, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}catch(Exception e){
			Log.i("d1", "@ acResult >> ALBUM >> "+e.toString());
			// A picture that could not be decoded or scaled is refused like an unreadable file.
			Toast.makeText(getApplicationContext(), R.string.fileload_err, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		
		String path = faceCrop.GetfacePath(bitmap, maskPath);
		
		if(!path.equals("error")){
			/**
			 * 전달해줄 이미지 경로로 반환
			 * */
			imgHandler.recycleBitmap(bitmap);
			intent.putExtra("path", path);	
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// The fallback reloads the whole picture from its file rather than the scaled copy,
			// then saves it for the crop activity.
			bitmap = imgHandler.getFileBitmap(getRealImgPath(uri));
			String name = saveView(bitmap);
			imgHandler.recycleBitmap(bitmap);
			Toast.makeText(this, 
					R.string.dress_facecrop_fail_msg, 
					Toast.LENGTH_SHORT).show();
			
			this.uri = Uri.fromFile(new File(name));
			cropTransmission();
		}
	}
	
	/**
	 * 크롭하기위해 뷰를 저장한다
	 * */
	private String saveView(Bitmap bitmap) {
		/**
		 * 크롭 임시 디렉토리
		 * */
		File cropDir = new File(PATH_BASE+"crop/");

		/**
		 * 디렉토리 생성
		 * */
		if(!cropDir.exists()) cropDir.mkdirs();

		/**
		 * 파일 이름 생성
		 * */
		String fileName = "/tmp_"+System.currentTimeMillis()+".png";
		// Writes into PATH_BASE/crop/ as tmp_<milliseconds>.png, creating the directory first.
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(PATH_BASE+"crop"+fileName);

			if(fos != null){
				/**
				 * 압축 후 파일로 저장
				 * */
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
				fos.close();
			}

		} catch (Exception e) {
			Log.e("d1", "@ dialogchange >> saveView >> Exception: "+e.toString());
		}
		// The path is returned even when writing failed, because the exception is only logged.
		return PATH_BASE+"crop"+fileName;
	}
	
	/**
	 * 얼굴 크롭하기위해 크롭액티비티 호출
	 * */
	private void cropTransmission(){
		// The system crop activity is asked for a square 200x200 result, returned as a bitmap in
		// the "data" extra that resultTransCrop reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);

		intent.putExtra("return-data", true);
		startActivityForResult(intent,TRANS_CROP);
	}
}
