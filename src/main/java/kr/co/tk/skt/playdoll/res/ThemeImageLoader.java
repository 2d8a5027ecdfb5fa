/*
 * Keeps a process-wide map from theme id to a theme map. The map is shared through static methods.
 * A put with an existing id replaces the old entry.
 */
package kr.co.tk.skt.playdoll.res;

import java.util.HashMap;
import java.util.Map;

public class ThemeImageLoader {
	
	private static Map<String, Map> themeMap = new HashMap<String, Map>();
	
	public static void setThemeMap(String themeId, Map theme){
		themeMap.put(themeId, theme);
	}
	
	public static Map getTheme(String themeId){
		// Returns null for an id that was never set.
		return themeMap.get(themeId);
	}
	
	public static int size(){
		return themeMap.size();
	}
}
