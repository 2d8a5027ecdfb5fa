package kr.co.tk.skt.playdoll.file;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;

/**
 * Paths are built as path+name with no separator added, so path must end with one.
 */
public class fileControll {
	
	private String path = BaseActivity.PATH_BASE;

	private String file;

	//Constructor
	public fileControll(){}
	
	public fileControll(String path){
		this.path = path;
	}
	
	public fileControll(String path, String file){
		this.path = path;		
		this.file = file;	
	}	
	
	//Init Value
	public void setPath(String p){
		path = p;
	}	
	
	
	public void mkFile(String value){
		File f = new File(path);
		if(!f.exists()) {
			f.mkdirs();
		}		

		// Uses the field file, which is null unless the two-argument constructor set it.
		File data = new File(path+file);
		
		// Write failures are swallowed, so the caller cannot tell whether the file exists.
		try {			
			FileOutputStream fos = new FileOutputStream(data);
			fos.write(value.getBytes());
			fos.close();
			
		}catch (Exception e) {	
		}				
	}
	
	public void mkFile(String name, String value){
		File f = new File(path);
		if(!f.exists()) {
			f.mkdirs();
		}		

		File data = new File(path+name);
		Log.i("d1", "@@ mkFile >> "+ data.getPath());
		
		try {			
			FileOutputStream fos = new FileOutputStream(data);
			fos.write(value.getBytes());
			fos.close();
			
		}catch (Exception e) {	
		}				
	}
	
	public String loadFile(){
		byte[] data = null;
		
		File f = new File(path+file);
		try {
			FileInputStream fis = new FileInputStream(f);
			// available() sizes the array for a local file; the loop reads until nothing more
			// comes, which for an empty file is at once.
			data = new byte[fis.available()];
			
			while(fis.read(data) > 0){};
			
			fis.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// null when the file could not be read, like loadFile(name) for a missing file.
		return data == null ? null : new String(data);
	}
	
	public String loadFile(String name){
		File f = new File(path+name);
		// Returns null for a missing file; loadFile() gives null through its failed read.
		if(!f.exists()) return null;
		
		byte[] data = null;
		
		try {
			FileInputStream fis = new FileInputStream(f);
			data = new byte[fis.available()];
			
			while(fis.read(data) > 0){};
			
			fis.close();
		} catch(Exception e) {
			Log.e("d1", "@ fileControll >> loadFile >> "+ e.toString() );
		}
		
		return data == null ? null : new String(data);
	}
	
	public boolean fileCheck(){		
		File f = new File(path+file);
		return f.exists();
	}
	
	public boolean fileCheck(String name){		
		File f = new File(path+name);
		return f.exists();
	}
	
	
	public void fileReName(String file, String rename){
		File f = new File(path+file);
		File f1 = new File(path+rename);
		f.renameTo(f1);
	}
		
}
