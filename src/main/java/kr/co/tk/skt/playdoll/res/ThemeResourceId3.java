/*
 * Holds a static field of its own type, a list of Integer values and a Context.
 */
package kr.co.tk.skt.playdoll.res;

import android.content.Context;

import java.util.ArrayList;

public class ThemeResourceId3 {

	private static ThemeResourceId3 res;

	private ArrayList<Integer> charList;

	private Context context;
}
