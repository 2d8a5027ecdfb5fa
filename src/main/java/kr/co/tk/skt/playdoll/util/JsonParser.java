package kr.co.tk.skt.playdoll.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 서버 JSON 응답. 잘못된 응답이나 null 은 빈 객체로 본다.
 */
public class JsonParser {
	private JSONObject json;

	public JsonParser(String s) {
		try {
			json = new JSONObject(s);
		} catch(Exception e) {
			json = new JSONObject();
		}
	}

	// 값은 문자열로, 키가 없으면 null
	public String GetJsonString(String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	// 배열 key 의 원소마다 keys 만 담은 Map 하나. 없는 키는 "".
	public List<Map> GetJsonArray(String key, ArrayList<String> keys) {
		List<Map> list = new ArrayList<Map>();
		JSONArray a = json.optJSONArray(key);
		for(int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			Map<String, String> m = new HashMap<String, String>();
			for(String k : keys) m.put(k, o.optString(k));
			list.add(m);
		}
		return list;
	}
}
