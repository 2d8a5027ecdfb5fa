/*
 * Holds a static field of its own type, a list of int arrays and a Context.
 */
package kr.co.tk.skt.playdoll.res;

import android.content.Context;

import java.util.ArrayList;

public class ThemeResourceId2 {
	
	private static ThemeResourceId2 res;
	
	private ArrayList<int[]> charList;
	
	private Context context;
}
