/*
 * Renders an ImageView into an ARGB bitmap and writes it as a PNG to a timestamped ".fg" file in a
 * named folder under BaseActivity.PATH_BASE + "crop". After the write, saveView recycles the
 * rendered bitmap and clears the view. The path can then be read from getFile. The size comes from
 * the view at construction unless SetWH overrides it, so a view that is not laid out needs SetWH
 * before saveView.
 */
package kr.co.belvetro.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;

public class CanvasSaveFace {
	
    private ImageView view;
    private int width;
    private int height;
    private String mSdCardPath = BaseActivity.PATH_BASE + "crop";
    private String filename;
    private File folder;

    /**
     * A view that has not been laid out reports 0 here, and createBitmap in saveView throws on a
     * zero width or height.
     */
    public CanvasSaveFace(ImageView v) {
    	this.width = v.getWidth();
    	this.height = v.getHeight();
    	this.view = v;
    }
    
    
    public void SetWH(int w, int h){
    	width = w;
    	height = h;
    }
    
    
    public void saveView(String fldname){
    	// This sits outside the try, so a bad size propagates to the caller rather than being
    	// logged.
    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         
    	Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
    
    	try {
        	String folderPath = mSdCardPath+File.separator+fldname;
        	// filename is set before anything that can fail, so getFile returns this path even if
        	// the write below throws.
        	filename = folderPath+File.separator+System.currentTimeMillis()+".fg";
        	folder = new File(folderPath);
        	if (!folder.exists())
        		folder.mkdirs();
        	
        	FileOutputStream fos = new FileOutputStream(filename);
        	if (fos != null)
        	{
        		// PNG is lossless, so the quality argument 100 has no effect on the output.
        		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        		fos.close();
        	}
    	}catch (Exception e) {
    		Log.e("d1", "Exception: " + e.toString());
        }
    	recycleBitmap(bitmap); 
    	// Only drawables set on the view are cleared here. A SampleView draws its bitmaps in
    	// onDraw without setting them as drawables, so getDrawable is null and nothing is
    	// recycled.
    	imgClear(view);
    }
    

    public String getFile(){
    	return filename;    	
    }

       
  
    
    private void recycleBitmap(Bitmap bitmap){
    	if (bitmap != null) {
    		bitmap.recycle();
    	}
    }
    
    
    /**
     * Acts only when an image drawable is present, and detaches callbacks before recycling so the
     * view does not draw recycled bitmaps. recycleImg and recycleBg cast to BitmapDrawable, so any
     * other drawable type throws ClassCastException.
     */
    public void imgClear(ImageView iv){
      
    	if(iv != null){
    		if(iv.getDrawable() != null){
    			setCallBackNull(iv);
    	    		
    			recycleImg(iv);
    			recycleBg(iv);
    			    		
    			iv.destroyDrawingCache();
    			iv.setImageDrawable(null);
    			
    			iv.getResources().flushLayoutCache();
    			if (iv.getBackground() != null){
    				iv.setBackgroundDrawable(null);
    			}
    		}
    	}
    }
    
    
    public void recycleImg(ImageView iv) {
      
    	if(iv != null){
    		if(iv.getDrawable() != null){
    			Bitmap bitmap = getBitmap(iv); 
    			bitmap.recycle();	
    		}
    	}
    }
    

    public void setCallBackNull(ImageView iv) {
      
    	if(iv != null){
    		if(iv.getDrawable() != null){
    			iv.getDrawable().setCallback(null);
    		}
    		
    		if(iv.getBackground() != null){
    			iv.getBackground().setCallback(null);
    		}
    	}
    }
    
    
    public Bitmap getBitmap(ImageView iv) {
    	BitmapDrawable bd = (BitmapDrawable)iv.getDrawable();
    	return bd.getBitmap();
    }
    
    
    public void recycleBg(ImageView iv) {

    	if(iv != null){
    		if(iv.getBackground() != null){
    			Bitmap bitmap = getBitmapBg(iv); 
    			bitmap.recycle();
    		}
    	}
    }
    
    
    /**
     * Returns null when there is no background; recycleBg checks for that before calling here.
     */
    public Bitmap getBitmapBg(ImageView iv) {
    	if (iv.getBackground() == null)
    		return null;
    	BitmapDrawable bd = (BitmapDrawable)iv.getBackground();
    	return bd.getBitmap();
    }
    
}
