package kr.co.tk.skt.playdoll.data;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 *  [ClassName] : ThemeData.java
 *  [함수설명]
 *	 테마 데이터
 */

public class ThemeData {
	
	/**
	 * One shared instance; the Context given on the first getInstance call is the one kept.
	 */
	private static ThemeData instance;
	
	/* [Param] Context */
	private Context context;
	
	/* [Param] 서비스에서 받아온 XML 파일 */
	private HashMap<String, String> xmlData;
	
	/* [Param] 이모티콘 리소스 */
	private Map<String, String> themeRes;
	
	
	private Map<Integer, Map<String, String>> servData;
	
	
	/* [Param] 현재 캐릭터 이모티콘 */
	private Map<String, String> emRes;
	
	/**
	 * [Func] singleton
	 * @Param : Context
	 */
	public static ThemeData getInstance(Context context){
		// Only the first call builds the instance; later calls ignore their Context argument.
		if(instance == null){
			instance = new ThemeData(context);
			return instance;
		}else{
			return instance;
		}
	}
	
	/**
	 * [Func] 생성자, 데이터 맵 초기화
	 * @param 1.Context 
	 */
	public ThemeData(Context context){
		this.context = context;
		
		xmlData = new HashMap<String, String>();
		themeRes = new HashMap<String, String>();
		emRes = new HashMap<String, String>();
	}
	
	/**
	 * [Func] 테마 Data Set
	 * @param 1.String 테마 키
	 * @param 2.String 테마 text
	 */
	public void setXmlData(String key, String text){
		// The first value stored for a key wins; later calls with the same key are ignored.
		if(!xmlData.containsKey(key)){
			xmlData.put(key, text);
		}
	}
	/**
	 * [Func] 테마 Data Get
	 * @param 1.String 테마 키
	 * @return String 테마 text
	 */
	public String getXmlData(String key){
		if(xmlData.containsKey(key)){
			return xmlData.get(key);
		}else{
			return null;
		}
	}
	/***
	 * [Func] 테마 Data Size get
	 * @return int 테마 data size
	 */
	public int getXmlDataSize(){
		return xmlData.size();
	}
	/***
	 * [Func] 테마 Data size get
	 * @return int 테마 size
	 */
	public int getThemeSize(){
		int size = 0;
		// Counts only the keys theme1_data to theme5_data, so the result is between 0 and 5.
		for(int i = 0;i < 5;i++){
			String m = "theme"+(1+i)+"_data";
			if(xmlData.containsKey(m)) size++;
		}
		return size;
	}

	/**
	 * [Func] 이모티콘 리소스 반환
	 */
	public Map<String, String> getThemeRes() {
		return themeRes;
	}
	/**
	 * [Func] 이모티콘 리소스 set
	 * @param key,path
	 */
	public void setThemeRes(String key, String path){
		// First path stored for a key is kept; a repeated key does not overwrite it.
		if(!themeRes.containsKey(key)){
			themeRes.put(key, path);
		}
	}
	
	/**
	 * Also drops an XML text stored under name (the "_data" and "_change" keys live there).
	 */
	public void removeThemeRes(String name){
		if(themeRes.containsKey(name)){
			themeRes.remove(name);
		}
		xmlData.remove(name);
	}
	
	/**
	 * 이모티콘 리소스 반환함수
	 * @param name
	 * @return
	 */
	public String getEmRes(String name){
		if(emRes.containsKey(name)){
			return emRes.get(name);
		}else{
			return null;
		}
	}
	
	public void setEmRes(String name, String path){
		// First path stored for a name is kept; a repeated name does not overwrite it.
		if(!emRes.containsKey(name)){
			emRes.put(name, path);
		}
	}
	
	/**
	 * Set servData
	 * */
	public void setServData(Map<Integer, Map<String, String>> data){
		// Stores the given map as is; getServData(int) must not be called before this is set.
		servData = data;
	}
	
	/**
	 * Get servData
	 * */
	public Map<String, String> getServData(int num){
		if(servData.containsKey(num)){
			return servData.get(num);
		}else{
			return null;
		}
	}
	
	public Map<Integer, Map<String, String>> getServData(){
		return servData;
	}

}
