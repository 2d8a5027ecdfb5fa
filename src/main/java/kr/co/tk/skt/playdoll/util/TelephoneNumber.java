package kr.co.tk.skt.playdoll.util;

import android.telephony.TelephonyManager;

/**
 * 전화번호와 SIM 국가 코드. 권한이 없거나 값이 없으면 "" 이다.
 */
public class TelephoneNumber {
	private TelephonyManager tm;

	public TelephoneNumber(TelephonyManager tm) {
		this.tm = tm;
	}

	// 기기 번호 그대로 (서버 키 "<번호>_<국가>" 에 쓴다)
	public String getPhoneNumber() {
		try {
			String n = tm.getLine1Number();
			return n == null ? "" : n;
		} catch(Exception e) {
			return "";
		}
	}

	public String getSimCountryIso() {
		try {
			String n = tm.getSimCountryIso();
			return n == null ? "" : n;
		} catch(Exception e) {
			return "";
		}
	}

	// 숫자만 남긴 번호 (+82 는 0 으로). 닉네임이 끝 4자리를 쓰므로 4자리가 안 되면 "0000".
	public String getTelephoneNumber() {
		String n = getPhoneNumber().replaceAll("^\\+82", "0").replaceAll("[^0-9]", "");
		return n.length() < 4 ? "0000" : n;
	}
}
