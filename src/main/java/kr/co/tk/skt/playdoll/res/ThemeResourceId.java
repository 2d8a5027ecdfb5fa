/*
 * Declares eleven methods. getThemeThumb, characterSize and allLength return an int. The other
 * eight return int arrays, and allCharacter is overloaded with an int parameter.
 */
package kr.co.tk.skt.playdoll.res;

public interface ThemeResourceId {

	public int getThemeThumb();
	
	public int[] mainCharacter();
	
	public int[] allCharacter(int bottom);
	
	public int[] visiText();
	
	public int[] goneText();
	
	public int[] allBackground();
	
	public int[] allCharacter();
	
	public int[] goneCharacter();
	
	public int[] visiCharacter();
	
	public int characterSize();
	
	public int allLength();
}
