/*
 * Loads, scales and frees bitmaps for image views through one shared instance. getFileBitmap and
 * decodeFile catch decode exceptions and return null, and the size readers return 0 when they
 * fail. imgClear chains setCallBackNull, recycleImg and recycleBg to release a view's bitmaps
 * before its drawables are removed.
 */
package kr.co.tk.skt.playdoll.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class ImageHandler {
	private static ImageHandler h;
	private Context c;
	
	public static ImageHandler getInstance(Context c){
		// The first caller's context is kept; later calls return that same instance and ignore
		// their argument.
		if(h == null) { h = new ImageHandler(c); return h;}
		else return h;
	}
	
	public ImageHandler(Context c){
		this.c = c;
	}
	
	/**
	 * Does nothing unless the view has an image drawable, so a view with only a background is left
	 * alone. Callbacks are cut first, then the image and background bitmaps are recycled, and only
	 * then are the drawables removed.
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
				if(iv.getBackground() != null) iv.setBackgroundDrawable(null);
			} 
		}
	}
	
	public void recycleImg(ImageView iv){
		if(iv != null){
			if(iv.getDrawable() != null){
				recycleBitmap(getBitmap(iv));
			}
		} 
	}
	
	public void recycleBg(ImageView iv){
		if(iv != null){
			// Runs only when the view also has an image drawable. The background must be a
			// BitmapDrawable, or the cast in getBitmapBg throws ClassCastException.
			if(iv.getBackground() != null && iv.getDrawable() != null){
				Bitmap b = getBitmapBg(iv);
				b.recycle();
			}
		} 
	}
	
	public void recycleBg(RelativeLayout l){
		if(l != null){
			if(l.getBackground() != null) {
				Bitmap b = getBitmapBg(l);
				b.recycle();
			}
		} 
	}
	
	public void recycleBitmap(Bitmap b){
		if(b != null) b.recycle();
	}

	public void setCallBackNull(ImageView iv){
		if(iv != null){
			if(iv.getDrawable() != null) iv.getDrawable().setCallback(null);
			if(iv.getBackground() != null) iv.getBackground().setCallback(null);
		}
	}
	
	/**
	 * Assumes the image is a BitmapDrawable; any other drawable type throws ClassCastException.
	 */
	public Bitmap getBitmap(ImageView iv){
		return iv.getDrawable() == null ? null : ((BitmapDrawable)iv.getDrawable()).getBitmap();
	}
	
	public Bitmap getBitmapBg(ImageView iv){
		return iv.getBackground() == null ? null : ((BitmapDrawable)iv.getBackground()).getBitmap();
	}
	
	public Bitmap getBitmapBg(RelativeLayout l){
		return l.getBackground() == null ? null : ((BitmapDrawable)l.getBackground()).getBitmap();
	}
	
	public Bitmap copyBitmap(Bitmap b){
		// Returns a new mutable ARGB_8888 copy, so it can be drawn on and recycled separately from
		// the source.
		return b == null ? null : b.copy(Bitmap.Config.ARGB_8888, true);
	}
	
	public Bitmap getFileBitmap(String path){
		Bitmap b = null;
        try {
        	b = BitmapFactory.decodeFile(path); 
        }catch(Exception e){
        	Log.e("d1", "@@ getFileBitmap >> Exception >> "+e.toString()+", path >> "+path);
        }
        return b;
	}
	
	/**
	 * op divides both sides: an 800x600 source with op 2 gives 400x300. op 0 throws
	 * ArithmeticException. The full-size source is recycled after scaling, unless scaling gave
	 * it back (op 1).
	 */
	public Bitmap getFileBitmap(String path, int op){
		File f = new File(path);
		Uri u = Uri.fromFile(f);
		Bitmap b = null;
        try {
        	b = MediaStore.Images.Media.getBitmap(c.getContentResolver(), u);
        }catch(Exception e){
        	Log.e("d1", "@@ getFileBitmap >> Exception >> "+e.toString()+", path >> "+path);
        	return null;
        }
        // Uses integer division, so a width of 801 with op 2 becomes 400.
        Bitmap b0 = this.getScaleBitmap(b, b.getWidth() / op, b.getHeight() / op);
        if(b0 != b) recycleBitmap(b);
        return b0;
	}
	
	public Bitmap decodeFile(String path, int size){			
        BitmapFactory.Options op = new BitmapFactory.Options();
		// Subsamples while decoding: a value of 4 turns an 800x600 file into 200x150 without first
		// decoding it at full size. Any exception gives null.
		op.inSampleSize = size;
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeFile(path, op);
		} catch (Exception e) { }
		return b;
	}
	
	public Bitmap getResourceBitmap(int res){
		return BitmapFactory.decodeResource(c.getResources(), res);
	}
	
	public Bitmap getScaleBitmap(Bitmap b, int w, int h){
		return Bitmap.createScaledBitmap(b, w, h, true);
	}
	
	public Drawable getDrawable(Bitmap b){
		return new BitmapDrawable(b);
	}
	
	public Bitmap getCurrStateViewBitmap(View v) {
        // The result is the view's drawing cache. Copy it with copyBitmap if it must stay
        // unchanged after the cache is rebuilt.
        v.buildDrawingCache();
        return v.getDrawingCache();
    }
	
	
	 public int getBitmapWidth(String path){
	    int res = 0;
        try {
            BitmapFactory.Options op = new BitmapFactory.Options();
        	
        	// Only the file header is read for its size, so no pixels are decoded. getBitmapHeight
        	// does the same for outHeight.
        	op.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(path, op);
        	res = op.outWidth;
        } catch(Exception e) {}
	    return res;
     }
	 
	 public int getBitmapHeight(String path) {
	    int res = 0;
        try {
        	BitmapFactory.Options op = new BitmapFactory.Options();
        	
        	op.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(path, op);
        	res = op.outHeight;
        }catch(Exception e) {}
	    return res;
     }
}
