/*
 * Runs a three-slot clothing carousel over an array of image file paths. Entry 0 shows in the
 * center view, the last entry on the left and entry 1 on the right. Callers first set the source
 * view, center view, layout, positions and paths. checkImg then adds the two side views once, and
 * the swap methods rotate the array and reload only the center.
 */
package kr.co.tk.skt.playdoll.image;

import android.content.Context;
import android.graphics.PointF;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;

public class ChangeCloths {
	private boolean initImg;
	private Context c;
	private ImageView img, center;
	private float leftPos, rightPos;
	private ImageViewFlicking left, right;
	private String[] res;
	private RelativeLayout l;
	private ImageHandler imgHandler;
	
	public ChangeCloths(Context c){
		this.c = c;
		imgHandler = ImageHandler.getInstance(c);
	}
	
	/**
	 * Guards setImg, so the side views are added to the layout only once; a second direct call to
	 * setImg would add two more views.
	 */
	public void checkImg(){
		if(!initImg) { setImg(); initImg = true;}
	}
	
	public void setImg(){
		BaseActivity.LogNativeHeepSize();
		left = new ImageViewFlicking(c);
		left.setLayoutParams(img.getLayoutParams());
		left.setInitPos(new PointF(leftPos, center.getTop()));
		
		right = new ImageViewFlicking(c);
		right.setLayoutParams(img.getLayoutParams());
		right.setInitPos(new PointF(rightPos, center.getTop()));
		
		l.addView(left);
        l.addView(right);
    
        initImg = true;
	}
	
	public void imgSwapRight(){
		// Rotates the paths one step right, so [a, b, c] becomes [c, a, b] and the old left entry
		// moves to the center.
		String r = res[res.length-1];
		for(int i=res.length-1; i>=0; i--) {
			if(i==0) { 
				res[i] = r;
				break;
			} else res[i] = res[i-1];
		}
		setClothsCenter();
	}
	
	public void imgSwapLeft(){
		// Rotates one step left, so [a, b, c] becomes [b, c, a]. Only the center is redrawn; the
		// side views keep their images until setCloths runs.
		String r = res[0];
		for(int i=0; i<res.length; i++) {
			if(i==res.length-1) { 
				res[i] = r;
				break;
			} else res[i] = res[i+1];
		}
		setClothsCenter();
	}
	
	
	/**
	 * Needs at least two paths, because the right view reads res[1]. Each view's old bitmap is
	 * recycled before the new one is set, and the sides are dimmed to alpha 160 against 255 in the
	 * center.
	 */
	public void setCloths(){
		imgHandler.imgClear(left);
		left.setImageBitmap(imgHandler.getFileBitmap(res[res.length-1]));
		imgHandler.imgClear(center);
		center.setImageBitmap(imgHandler.getFileBitmap(res[0]));
		imgHandler.imgClear(right);
		right.setImageBitmap(imgHandler.getFileBitmap(res[1]));
		
		left.setAlpha(160);
		center.setAlpha(255);
		right.setAlpha(160);
	}
	
	public void setClothsCenter(){
		imgHandler.imgClear(center);
		center.setImageBitmap(imgHandler.getFileBitmap(res[0]));
		System.gc();
	}
	
	public void setInitPos(float left, float right){
		this.leftPos = left;
		this.rightPos = right;
	}
	
	public void setImg(ImageView img){
		this.img = img;
	}
	
	public ImageView getCenter() {
		return center;
	}

	public ImageViewFlicking getLeft() {
		return left;
	}
	
	public void setLeft(ImageViewFlicking left){
		this.left = left;
	}

	public void setCenter(ImageView center) {
		this.center = center;
	}

	public ImageViewFlicking getRight() {
		return right;
	}

	public void setRight(ImageViewFlicking right) {
		this.right = right;
	}
	
	public void setLayout(RelativeLayout l){
		this.l = l;
	}
	
	public void setRes(String[] res){
		this.res = res;
	}
	
	public boolean isInit(){
		return initImg;
	}
}
