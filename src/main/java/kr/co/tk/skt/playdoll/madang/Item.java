/*
 * Holds one sequence string, set only through the constructor.
 */
package kr.co.tk.skt.playdoll.madang;

class Item {

	String Seq = "";

	Item(String seq) {
		Seq = seq;
	}
}
