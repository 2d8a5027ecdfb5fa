package kr.co.tk.skt.playdoll.view;

/**
 * Same fields and setters as contentFlag2: scrap and recommend as ints.
 */
class contentFlag3{
	int Screp=0, Recomm=0;
		
	public contentFlag3(int screp, int re){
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
