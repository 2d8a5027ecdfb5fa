/*
 * Holds a static field of its own type, a list of int arrays and a Context.
 */
package kr.co.tk.skt.playdoll.res;

import android.content.Context;

import java.util.ArrayList;

public class ThemeResourceId1 {
	
	private static ThemeResourceId1 res;
	
	private ArrayList<int[]> charList;
	
	private Context context;
}
