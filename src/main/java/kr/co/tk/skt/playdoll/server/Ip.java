package kr.co.tk.skt.playdoll.server;

/**
 * 게임 서버 주소. 기준 주소는 시스템 속성 playdoll.server ("/" 로 끝난다).
 */
public class Ip {
	private String base = System.getProperty("playdoll.server", "http://127.0.0.1:8080/");

	public String versionCheck() {
		return base + "version";
	}

	public String agreement() {
		return base + "agree";
	}

	public String nickName() {
		return base + "nick";
	}

	public String click() {
		return base + "click";
	}

	public String list() {
		return base + "list";
	}

	public String upload() {
		return base + "upload";
	}
}
