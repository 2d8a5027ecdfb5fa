/*
 * Downloads a list of theme zip archives one at a time, unpacks each under root and registers its
 * files in ThemeData. setPath stores the list, progress bar and caller handler and selects entry
 * count. createDialog reads that entry and starts a ServerBar thread, which deletes the theme's
 * old files, streams the URL into root+file, unzips it and calls setThemeData. setThemeData parses
 * data.xml into comma-separated path lists. On success it posts a step that advances count and
 * calls createDialog again, so entries run strictly in sequence. The caller handler gets what 1
 * with bytes read, 2 with the next theme number, 0 when all are done and 3 on failure.
 */
package kr.co.tk.skt.playdoll.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import kr.co.tk.app.view.pageloader.CardImageLoader;
import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;
import kr.co.tk.skt.playdoll.data.ThemeData;
import kr.co.tk.skt.playdoll.eng.R;
import kr.co.tk.skt.playdoll.thread.BaseThread;
import kr.co.tk.skt.playdoll.util.XmlParse;

public class fileDownload {
	/**
	 * Chunk size for each read from the HTTP stream.
	 */
	private final int BUF_SIZE = 4096;		
	/**
	 * Index of the entry being downloaded; it is advanced only in the step setThemeData posts to
	 * handler.
	 */
	private int count = 0;	
	
	private ArrayList<Map<String, String>> list;
	
	private String root;
	private String url, file;
	
	private Map<String, String> map;
	private ServerBar thread;
	private ThemeData themeData;
		
	private Context c;
	private Handler handler;
		
	private ProgressBar bar, defProg;
	private TextView textMsg;
	
	/**
	 * Codes for ServerBar's own handler: MSG_TEXT sets textMsg from obj, and MSG_DEF_PROG toggles
	 * defProg.
	 */
	private final int MSG_TEXT	= 0;
	private final int MSG_DEF_PROG = 1;
	
	private boolean cancel;
	
	public fileDownload(Context c){
		themeData = ThemeData.getInstance(c);
	}
		
	/**
	 * root is joined to names by plain concatenation, so it must end with a separator. Selects
	 * entry count, which is 0 on first use, so an empty list throws here. setMsg must be called
	 * before createDialog, because ServerBar's constructor writes to textMsg.
	 */
	public void setPath(String root, Context context, ArrayList<Map<String, String>> list, ProgressBar bar, Handler h){
		this.root 		= root;
		this.c 			= context;
		this.list 		= list;
		this.bar 		= bar;
		this.handler 	= h;
			
		map = list.get(count);		
	}
	
	public void createDialog(){		
		bar.setProgress(0);		
		// Progress is later set to bytes read, so themesize is taken as the download size in
		// bytes. A non-numeric value throws NumberFormatException.
		bar.setMax(Integer.parseInt(map.get("themesize").toString()));
		file = map.get("file");	
		url = map.get("theme");		
		
		// file must be set first, because the ServerBar constructor fixes its target from
		// root+file.
		thread = new ServerBar();
		thread.start();
	}	
	
	private void cancelAlert(){
		new AlertDialog.Builder(c).setMessage("").setCancelable(false).setNegativeButton("", new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}
		}).show();
	}
	
	/**
	 * Opens a connection with the default GET method and returns the response body; connect or
	 * read errors surface as IOException in ServerBar.run.
	 */
	private InputStream getServerStream(String url) throws MalformedURLException, IOException{		
		URL fileUrl = new URL(url);		
		HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
		
		conn.setDoInput(true);
		conn.connect();
		return conn.getInputStream();
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The separator
	 * appended to the base stops a sibling from matching: with root /a/b, a target /a/bc/x fails
	 * against "/a/b/". Any IOException counts as outside.
	 */
	private boolean isInsideRoot(File target){
		try {
			String base = new File(root).getCanonicalPath();
			String path = target.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Example: themenum 3 gives the key prefix theme3 and reads root+"theme3/data.xml". Old doll,
	 * thumb and stage lists are removed first, so a theme without data.xml leaves none behind.
	 */
	private void setThemeData(){
		String t = "theme" + map.get("themenum");

		themeData.removeThemeRes(t + "_doll");
		themeData.removeThemeRes(t + "_thumb");
		themeData.removeThemeRes(t + "_stage");
		
		fileControll fc = new fileControll();
		fc.setPath(root+t+"/");		

		String xml = fc.loadFile("data.xml");
		if(xml != null){
			themeData.setXmlData(t + "_data", xml);
			XmlParse parser = new XmlParse(xml);
			boolean change = parser.getDataString("change").equals("1") ? true : false;
						
			String type = parser.getDataString("type");
			StringBuilder sbDoll 	= new StringBuilder();
			StringBuilder sbThumb 	= new StringBuilder();

			Map<String, String> data;
			ArrayList<Map<String, String>> dataList;
			// Items come grouped, and every group is walked as one flat sequence.
			ArrayList<ArrayList> totaldataList = parser.getDataList("list", "item");
			
			String thumb; 
			String path = root+t+"/";
			String img  = "";
			
			for(int i=0; i<totaldataList.size(); i++){
				dataList = totaldataList.get(i);
								
				for(int j=0; j<dataList.size(); j++) {
					data = dataList.get(j);									
					
					thumb = path + "thumb/" + data.get("thumnail");		

					// Type "1" takes every item; any other type takes only items whose main is
					// "1". An item with thumnail a.png and img b.png adds
					// root+"theme3/thumb/a.png," and root+"theme3/doll/b.png," and maps that thumb
					// path to its em value. Every entry, including the last, ends with a comma.
					if(type.equals("1")){						
						sbThumb.append(thumb+",");
				    	themeData.setEmRes(thumb, data.get("em"));		    	
				    	img = path + "doll/" + data.get("img") + ",";
				    	sbDoll.append(img);
					}else{						
						if(data.get("main").equals("1")){
							sbThumb.append(thumb+",");
					    	themeData.setEmRes(thumb, data.get("em"));							
					    	img = path + "doll/" + data.get("img") + ",";
					    	sbDoll.append(img);
						}
					}				    
				}
			}						
			themeData.setThemeRes(t + "_doll", sbDoll.toString());									
			themeData.setThemeRes(t + "_thumb", sbThumb.toString());
			
			StringBuilder sbStage = new StringBuilder();		
			CardImageLoader loader = new CardImageLoader();
			loader.setPath(path + "stage/");			
			
			// Adds one comma-terminated path for each file the loader finds in stage/.
			for(int i=0; i<loader.length(); i++) sbStage.append(loader.getPath()+loader.getPath(i)+",");		

			themeData.setThemeRes(t + "_stage", sbStage.toString());			
			
			if(change){
				// change.xml is stored even when missing, as null.
				xml = fc.loadFile("change.xml");
				themeData.setXmlData(t + "_change", xml);			
			}
			
			// Only reached when data.xml loads. count and map change on handler's thread, and
			// createDialog starts a new ServerBar for the next entry unless cancel came first.
			handler.post(new Runnable() {				
				@Override
				public void run() {
					// Dropped after cancel, so no further entry starts.
					if(cancel) return;
					count++;
					// what 0 reports that all entries are done.
					if(count >= list.size()){
						handler.sendEmptyMessage(0);
						thread = null;
					}else{
						map = list.get(count);
						// what 2 carries the next theme number in obj before its download starts.
						handler.sendMessage(Message.obtain(handler, 2, 0, 0, Integer.parseInt(map.get("themenum").toString()) ));
						createDialog();	
					}					
				}
			});
		}else if(!cancel){
			// what 3: this theme could not be downloaded, so the rest is dropped too.
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Null before the first createDialog and after the last entry finishes.
	 */
	public BaseThread getThread(){
		return thread;
	}
	
	public void setMsg(TextView t){
		this.textMsg = t;
	}
	
	public void setDefProg(ProgressBar p){
		this.defProg = p;
	}
	
	public void cancel(){
		cancel = true;
	}
	
	private class ServerBar extends BaseThread{
		private File rootDir = new File(root);
		private File f;
		private float readSize;
		
		/**
		 * Bound to the Looper of the thread that constructs ServerBar, which is createDialog's
		 * caller or handler's thread. textMsg and defProg therefore change there and not on the
		 * download thread.
		 */
		private Handler h = new Handler(){
			public void handleMessage(Message msg) {				
				switch(msg.what){
				case MSG_TEXT:					
					textMsg.setText((String) msg.obj);					
					break;
				
				case MSG_DEF_PROG:
					if(defProg != null){
						int v = defProg.getVisibility();										
						// Each message toggles defProg; the two sends around unzipping show it and
						// then hide it.
						defProg.setVisibility(v==View.VISIBLE?View.GONE:View.VISIBLE);
					}					
					break;
				}
			}			
		};		
		
		public ServerBar() {
			if(!rootDir.exists())
				rootDir.mkdirs();
			
			readSize = 0f;
			// f is fixed here from root+file, so file must be set before construction.
			f = new File(root+file);			
			textMsg.setText(c.getResources().getString(R.string.dialog_themedown_msg_wait1));			
		}

		@Override
		public void run() {						
			// For themenum 3, this deletes PATH_THEME+"3_theme.zip" and the directory
			// PATH_THEME+"theme3/" before anything is fetched.
			int t = Integer.parseInt( map.get("themenum").toString() );
			CardImageLoader.delete(BaseActivity.PATH_THEME + t + "_"+ "theme" +".zip");
			CardImageLoader.deleteAll(new File( BaseActivity.PATH_THEME + "theme" +t+ "/"));
			
			try {				
				Thread.sleep(1000);		
				
				// When f already exists, createNewFile returns false: nothing is downloaded, and
				// the later steps work on whatever f holds.
				if(isInsideRoot(f) && f.createNewFile()) {
					FileOutputStream fos	= new FileOutputStream(f);
					InputStream is 			= getServerStream(url);
					
					byte[] buffer = new byte[BUF_SIZE];
					int n;
					
					while (true) {
						n = is.read(buffer, 0, BUF_SIZE);					
						if (n == -1) break;
						// When getState() is 0 the thread closes the streams and returns, and no
						// later step runs.
						if (getState() == 0) {
							fos.close();
							is.close();
							return;
						}
						
						fos.write(buffer, 0, n);
						readSize += n;
						
						// obj is the running byte total as a Float, so the receiver sees
						// cumulative progress.
						handler.sendMessage(Message.obtain(handler, 1, 0, 0, readSize));
						bar.setProgress((int)readSize);
					}
					fos.close();				
					is.close();
				}										
			} catch (Exception e) {
				// A failed download is not unpacked: without its zip, setThemeData finds no data.xml.
				f.delete();
			}
			
			h.sendMessage(Message.obtain(h, MSG_TEXT, 0, 0, c.getResources().getString(R.string.dialog_themedown_msg_wait2)));						
			h.sendEmptyMessage(MSG_DEF_PROG);
			
			UnZipFile unZip = new UnZipFile(); 
			// Unpacks the archive only when f is inside root.
			if(isInsideRoot(f))
				unZip.unpackCard(root+file, root);
			
			h.sendEmptyMessage(MSG_DEF_PROG);				
					
			h.sendMessage(Message.obtain(h, MSG_TEXT, 0, 0, c.getResources().getString(R.string.dialog_themedown_msg_wait3)));						
			setThemeData();
			
			// Checked after setThemeData, whose queued next step then does nothing. Everything
			// registered for this theme is removed with its files.
			if(cancel){								
				themeData.removeThemeRes("theme" + t + "_data");
				themeData.removeThemeRes("theme" + t + "_change");
				themeData.removeThemeRes("theme" + t + "_doll");
				themeData.removeThemeRes("theme" + t + "_thumb");
				themeData.removeThemeRes("theme" + t + "_stage");
				CardImageLoader.delete(BaseActivity.PATH_THEME + t + "_"+ "theme" +".zip");
				CardImageLoader.deleteAll(new File( BaseActivity.PATH_THEME + "theme" +t+ "/"));
			}
			
			stop();
		}
		
	}	
}
