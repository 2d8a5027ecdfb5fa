/*
 * Builds a face image masked by a template shape and saves it to a file. FaceDetecting finds and
 * clips a face from the photo. SampleView scales it to the template's size and draws it with
 * SRC_IN over the template, so the face shows only where the template is opaque. CanvasSaveFace
 * then writes that view as a PNG into the "temp" folder and returns the path. GetNotFace masks the
 * whole photo instead of a detected face. The template field is shared between calls and is
 * recycled after each save.
 */
package kr.co.belvetro.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kr.co.belvetro.facedetect.FaceDetecting;

public class FaceCrop {
	
	private Context context;
	private Bitmap template;
	private SampleView sv;
	
	public FaceCrop(Context c){
		context = c;
	}
	
	
	/**
	 * photoPath is the photo to detect in; rid names a drawable resource used as the template. A
	 * copy of the resource's bitmap is taken, since CanvasSave recycles the template.
	 */
	public String GetfacePath(String photoPath, int rid){
		FaceDetecting fd = new FaceDetecting(photoPath);	
		BitmapDrawable bmd = (BitmapDrawable) context.getResources().getDrawable(rid);
		template = bmd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		return CanvasSave(fd);
	}
	
	/**
	 * templatePath is the template file path. If it cannot be opened, the stream stays null.
	 */
	public String GetfacePath(String photoPath, String templatePath){
		FaceDetecting fd = new FaceDetecting(photoPath);	
		InputStream is = null;
		try {
			is = new FileInputStream(templatePath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		BitmapDrawable bmd = (BitmapDrawable) BitmapDrawable.createFromStream(is, "src");
		try {
			if(is != null) is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// No copy is taken here, so the decoded bitmap itself is what CanvasSave recycles.
		template = bmd.getBitmap();
		return CanvasSave(fd);
	}
	
	
	/**
	 * photo is the photo to detect in and templatePath is the template path. Any template held
	 * from an earlier call is recycled first.
	 */
	public String GetfacePath(Bitmap photo, String templatePath){
		
		FaceDetecting fd = new FaceDetecting(photo);
		recycleBitmap(template);
		// getFileBitmap yields null when the file cannot be loaded, and that null becomes the
		// template.
		template = getFileBitmap(templatePath);
		return CanvasSave(fd);
	}
	
	
	/**
	 * Skips detection: photo itself is masked by the template, and both photo and the template
	 * are recycled after saving.
	 */
	public String GetNotFace(Bitmap photo, String templatePath){
		
		recycleBitmap(template);
		template = getFileBitmap(templatePath);
		sv = new SampleView(context);
		sv.SetBitmap(photo, template);
		CanvasSaveFace cs = new CanvasSaveFace(sv);
		// The output has the template's size, which SetBitmap has already scaled the photo to
		// match.
		cs.SetWH(template.getWidth(), template.getHeight());
		cs.saveView("temp");
		
		// The caller's photo is recycled here and cannot be drawn after this call.
		recycleBitmap(photo);
		recycleBitmap(template);
		
		return cs.getFile();
	}
	
	
	
	
	private void recycleBitmap(Bitmap bitmap){
    	if (bitmap != null) {
    		bitmap.recycle();
    	}
    }
	
	private String CanvasSave(FaceDetecting fd){
		// "error" is returned when GetFace gives null, either because detection threw or because
		// no face rectangle was found.
		String result="error";
		
		// GetFace recycles the detector's own bitmap, so each FaceDetecting yields at most one
		// face.
		Bitmap bitFG = fd.GetFace();
		if(bitFG == null)
		{
			recycleBitmap(template);
			result="error";
		}else
		{
			sv = new SampleView(context);
			sv.SetBitmap(bitFG, template);
			CanvasSaveFace cs = new CanvasSaveFace(sv);
			cs.SetWH(template.getWidth(), template.getHeight());
			cs.saveView("temp");
			
			recycleBitmap(bitFG);
			recycleBitmap(template);
			
			result = cs.getFile();
		}
		return result;
	}


	
	public static class SampleView extends ImageView {
		
		/**
		 * SRC_IN keeps source pixels only where the destination already has alpha, weighted by
		 * that alpha, so the template acts as the mask.
		 */
		private static final Xfermode sModes =
	        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		
		private Bitmap  mDstB;
		public Bitmap  mSrcB;
		
		public SampleView(Context context) {
			super(context);
		}
		
		
		public void SetBitmap(Bitmap sb, Bitmap db)
		{
			// The photo is stretched to the template's exact size, ignoring aspect ratio, with
			// filtering off. The input bitmap is not recycled here; the callers above do that.
			mSrcB = Bitmap.createScaledBitmap(sb, db.getWidth(),db.getHeight(), false);
			mDstB = db;
		}
	
		@Override
		protected void onDraw(Canvas canvas) {
			Log.d("d1", "@@ onDraw >> start");
            Paint labelP = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelP.setTextAlign(Paint.Align.CENTER);

			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			
			// The color filter multiplies each channel by 1 and adds 0x20 (32) to red, green and
			// blue, clamped at 255. For example, a channel of 100 becomes 132 and one of 240
			// becomes 255. The filter brightens both bitmaps.
			paint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00202020));

			// The template must be drawn first, because its alpha is what SRC_IN tests when the
			// photo is drawn next.
			canvas.drawBitmap(mDstB,      0, 0, paint);
			paint.setXfermode(sModes);
			canvas.drawBitmap(mSrcB,  0, 0, paint);

			canvas.save();
		}
		
		
		/**
		 * The parameters come in the order height, then width. For example, a 200x100 bitmap with
		 * newWidth 100 and newHeight 100 scales by 0.5 horizontally and 1.0 vertically.
		 */
		private BitmapDrawable BitmapResizePrc(Bitmap Src, int newHeight, int newWidth) {
			int width = Src.getWidth();
			int height = Src.getHeight();
			
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			
			Matrix matrix = new Matrix();

			matrix.postScale(scaleWidth, scaleHeight);
			
			Bitmap resizedBitmap = Bitmap.createBitmap(Src, 0, 0, width,
					height, matrix, true);
			
			resizedBitmap.getWidth();
			resizedBitmap.getHeight();
			
			BitmapDrawable Result = new BitmapDrawable(resizedBitmap);
			return Result;
		}
	}
	
	
	
    /**
     * Loads the file through the content resolver from a file URI; any failure is logged and null
     * is returned.
     */
    protected Bitmap getFileBitmap(String p) {
    	File file = new File(p);
    	Uri uri = Uri.fromFile(file);
    	

    	Bitmap bmp=null;
    	try {
    		bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);	
		} catch (Exception e) {
			Log.e("d1", "@@ getFileBitmap >> Exception");
		}

    	return bmp;
	}
}
