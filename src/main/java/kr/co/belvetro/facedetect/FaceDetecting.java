/*
 * Holds a bitmap and clips a detected face from it using FaceDetectManager. The file constructor
 * loads the image through the manager and shrinks it to two thirds of its size. The bitmap
 * constructor uses the given bitmap as is. GetFace copies the pixels into an int array, recycles
 * the held bitmap, runs detection, and builds an RGB_565 bitmap from the clip of each rectangle
 * found.
 */
package kr.co.belvetro.facedetect;

import android.graphics.Bitmap;
import android.util.Log;

import com.bc.object.face.FaceDetectManager;
import com.bc.object.face.common.Rectangle;

import java.util.Iterator;
import java.util.List;

public class FaceDetecting {
	
	private Bitmap faceBitmap;
	private String path;
	
	
	public FaceDetecting(){
		
	}
	
	public FaceDetecting(String file)
	{
		path = file;
		
		faceBitmap = FaceDetectManager.getInstance().scaleImageFile(file);
		
		Bitmap temp = faceBitmap;
		// Dividing by 1.5 and truncating turns 1200x900 into 800x600, and 1001 pixels into 667.
		faceBitmap = Bitmap.createScaledBitmap(temp, (int)(temp.getWidth()/1.5), (int)(temp.getHeight()/1.5), true);
		recycleBitmap(temp);
	}
	
	public FaceDetecting(Bitmap bitmap)
	{
		faceBitmap = bitmap;
	}
	
	
	
	
	public Bitmap GetFace()
	{
		Bitmap faceBM = null;

		int fwidth = faceBitmap.getWidth();
	    int fheight = faceBitmap.getHeight();
	    int faceWidth, faceHeight;
	    
	    int[] srcImg = new int[fwidth*fheight];
	    
	    faceBitmap.getPixels(srcImg, 0, fwidth, 0, 0, fwidth, fheight);
	    
	    // The pixels are already copied, so the bitmap is recycled before detection. With the
	    // Bitmap constructor this is the caller's bitmap.
	    recycleBitmap(faceBitmap);
	    try {				
			List<Rectangle> recList = FaceDetectManager.getInstance().detectFaces(srcImg, fwidth, fheight);
			Iterator<Rectangle> it = recList.iterator();

			// Each rectangle overwrites faceBM, so the last face wins. An empty list returns null.
			while(it.hasNext()) {
				
			     Rectangle rect = it.next();
			     
			     faceWidth = rect.getWidth();
			     faceHeight = rect.getHeight();
			     
			     rect.getX();
			     rect.getY();
			     
			     int[] fdata = FaceDetectManager.getInstance().getClipFace(srcImg, fwidth, fheight, rect);
			     // fdata must hold faceWidth*faceHeight pixels.
			     faceBM = Bitmap.createBitmap(fdata, faceWidth, faceHeight, Bitmap.Config.RGB_565); 

		     }

		} catch (Exception e) {
			Log.e("d1", "@ GetPace >> Exception >> "+e.toString());
			// Any exception from detection or clipping yields null, which FaceCrop reports as
			// "error".
			return null;
		}
		return faceBM;
	}
	
	
    private void recycleBitmap(Bitmap bitmap){
    	if (bitmap != null) {
    		Log.i("d1", "*** bitmapRecycle ***");
    		
    		bitmap.recycle();
    	}
    }
    
    
    private Bitmap copyBitmap(Bitmap bitmap){
    	return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

}
