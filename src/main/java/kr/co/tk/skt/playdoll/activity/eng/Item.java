/*
 * Package-private holder for one string, Seq, which its constructor sets.
 */
package kr.co.tk.skt.playdoll.activity.eng;

class Item 
{
	/**
	 * The only constructor always overwrites this default, even with null.
	 */
	String Seq  = "";

	Item( String Seq ) 
	{
		this.Seq = Seq;
	}

}
