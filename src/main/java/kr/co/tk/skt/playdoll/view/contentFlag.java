/*
 * Holds one posting's scrap and recommend values as ints, read and changed by ViewStage.
 */
package kr.co.tk.skt.playdoll.view;

class contentFlag{
	int Screp=0, Recomm=0;

	public contentFlag(int screp, int re){	//screp, recommend
		Screp = screp;
		Recomm = re;
	}
	
	void SetScrep(int screp){
		Screp = screp;
	}
	
	void SetRecomm(int re){
		Recomm = re;	
	}
}
