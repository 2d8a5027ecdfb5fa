/*
 * Records an animation as XML while drawing. After modeRec(true), every onDraw calls rec, which
 * appends a snapshot of the background path and each item's position, scale and angle, plus the
 * milliseconds since the previous snapshot. Once the chronometer reads three minutes, rec adds
 * nothing and sends message 6 to the handler. sb0 holds the header and sb the snapshots, and save
 * or tempSave join them into data.xml under savePath. rec reads the timer and bgPath, so both must
 * be set before recording.
 */
package kr.co.tk.skt.playdoll.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Chronometer;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.file.fileControll;

public class ImageViewBg extends ImageView {
	private Context c;
	private int mode;
	private Handler h;
	private long time;
	
	private ArrayList<ImageViewTouch> imgList = new ArrayList<ImageViewTouch>();
	
	private int count = 0;
	
	private Chronometer timer;
	
	private String rawPath, bgPath, savePath, lastTime;
	
	/**
	 * onDraw records only in REC, so NONE and PAUSE both draw without adding snapshots.
	 */
	private final int NONE = 0;
	private final int REC = 1;
	private final int PAUSE = 3;
	
	private StringBuilder sb0 = new StringBuilder(), sb = new StringBuilder();
	
	public ImageViewBg(Context c) { this(c,null);}
	
	public ImageViewBg(Context c, AttributeSet attr) {
		this(c, attr, 0);
	}

	public ImageViewBg(Context c, AttributeSet attr, int defStyle) {
		super(c, attr, defStyle);
		this.c = c;
	}
	
	/**
	 * Appends the trailer to sb0 and writes the finished document, after deleting whatever exists
	 * at savePath.
	 */
	public void save(String nick, String title){
		sb0.append("<lastTime>"+ lastTime +"</lastTime>");
		sb0.append("<nick>"+ nick +"</nick>");
		sb0.append("<title>"+ title +"</title>");
		sb0.append(sb.toString());
		sb0.append("</data>");
		
		File f = new File(savePath);
		if(f.exists()) f.delete();
		fileControll fc = new fileControll(savePath);
		fc.mkFile("data.xml", sb0.toString());
		Log.i("d1", "@ ImageViewBg >> save");
		System.gc();
	}
	
	public void tempSave(){
		// Builds the text as a new string and leaves sb0 and sb unchanged, so recording can
		// continue and a later save still works.
		String s = sb0.toString() +"<lastTime>"+ lastTime +"</lastTime>"+ sb.toString() +"</data>";
		fileControll fc = new fileControll(savePath);
		fc.mkFile("data.xml", s);
		System.gc();
	}
	
	public void rec(){
		// 시간 체크
		if(getTime() < 180000) {
			// 차감시간
			long t = System.currentTimeMillis() - time;
			ArrayList<ImageViewTouch> list = new ArrayList<ImageViewTouch>();
			
			// xml 준비
			sb.append("<list num='"+ count +"'>");
			sb.append("<t>"+t+"</t>");
			
			// 배경 저장
			String b = bgPath, s = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Strips everything up to the external storage root: with root /storage/ext, the path
			// /storage/ext/doll/bg.png is stored as /doll/bg.png.
			b = b.substring(b.lastIndexOf(s) + s.length(), b.length());
			sb.append("<bg>"+b+"</bg>");
			
			for(int i=0; i<imgList.size(); i++) {
				ImageViewTouch img = new ImageViewTouch(c);
				
				img.setImageDrawable(imgList.get(i).getDrawable());
				img.getMatrixActionMove().set(imgList.get(i).getMatrixActionMove());
				img.getMatrix().set(imgList.get(i).getMatrix());
				img.setImageMatrix(imgList.get(i).getImageMatrix());
				img.setResource2(imgList.get(i).getRes2());
				img.setSaveDeg(imgList.get(i).getSaveDeg());
				float[] x = new float[9];
				// Translation and scale come from the move matrix's values, while rotation is
				// written separately from the saved degree.
				imgList.get(i).getMatrixActionMove().getValues(x);
				sb.append("<item>");
				String p = img.getRes2();
				p = p.substring(p.lastIndexOf(s) + s.length(), p.length());
				sb.append("<p>"+ p +"</p>");
				sb.append("<x>"+ x[Matrix.MTRANS_X] +"</x>");
				sb.append("<y>"+ x[Matrix.MTRANS_Y] +"</y>");
				sb.append("<sx>"+ x[Matrix.MSCALE_X] +"</sx>");
				sb.append("<sy>"+ x[Matrix.MSCALE_Y] +"</sy>");
				sb.append("<d>"+ imgList.get(i).getSaveDeg() +"</d>");
				sb.append("</item>");
				list.add(img);
			}
			sb.append("</list>");
			// count numbers each list element and grows by one per snapshot; setCount lets a
			// caller continue the numbering.
			count++;
			time = System.currentTimeMillis();
			
		} else h.sendEmptyMessage(6);
		
	}
	
	public Bitmap getBitmap(ImageView iv){
		return ((BitmapDrawable)iv.getDrawable()).getBitmap();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		switch(mode){
		case REC : 
			BaseActivity.LogNativeHeepSize();
			rec(); 
			break;
		}
		
	}
	
	public void setImgList(ArrayList<ImageViewTouch> l){
		this.imgList = l;
	}
	
	public void modeRec(boolean m){
		if(!m) { mode = NONE;}
		else { 
			mode = REC;
			// Starting a recording discards earlier buffers and opens the data element that save
			// or tempSave closes. time becomes the base for the first snapshot's gap.
			sb0 = new StringBuilder();
			sb = new StringBuilder();
			sb0.append("<?xml version='1.0' encoding='utf-8'?><data><tab>0</tab>");
			time = System.currentTimeMillis();
		}
	}
	
	public void modePause(boolean m){
		if(m){ mode = PAUSE;}
		else { mode = REC;}
	}
	
	public boolean isRec(){
		return mode == REC ? true : false;
	}
	
	public boolean isPause(){
		return mode == PAUSE ? true : false;
	}
	
	public void setCount(int c){
		this.count = c;
	}
	
	public int getCount(){
		return count;
	}
	
	public void setBgPath(String p){
		this.bgPath = p;
	}
	
	public String getBgPath(){
		return bgPath;
	}
	
	public String getRawPath(){
		// Returns a fresh value from the current time on every call.
		rawPath = System.currentTimeMillis()+"";
		return rawPath;
	}
	
	public void setSavePath(String p){
		this.savePath = p;
	}
	
	public void setLastTime(String t){
		this.lastTime = t;
		Log.i("d1", "@ setLastTime >> "+lastTime);
	}
	
	public void setHandler(Handler h){
		this.h = h;
	}
	
	public void setTimer(Chronometer t){
		this.timer = t;
	}
	
	public Chronometer getTimer(){
		return timer;
	}
	
	private int getTime(){
		// Reads the chronometer text as minutes:seconds, so "02:30" gives 2*60000 + 30*1000 =
		// 150000 ms. Only the first two fields are read.
		String[] arr = timer.getText().toString().split(":");
		return Integer.parseInt(arr[0]) * 60 * 1000 + Integer.parseInt(arr[1]) * 1000;
	}
}
