package kr.co.tk.skt.playdoll.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 놀이 data.xml (ImageViewBg.save / tempSave 가 쓴 것). 쓰는 쪽이 XML 이스케이프를 하지 않으므로
 * (nick, title 에 & 나 < 가 그대로 들어간다) XML 파서 대신 태그 사이 글자를 그대로 읽는다.
 * <data><tab/><lastTime/>[<nick/><title/>]<list num='k'><t/><bg/><item><p/><x/><y/><sx/><sy/><d/></item>…</list>…</data>
 */
public class MyXmlPullParser {
	private String tab, lastTime, nick, title;
	private ArrayList<String> bg = new ArrayList<String>(), timeList = new ArrayList<String>(), path = new ArrayList<String>();
	private ArrayList<ArrayList<Map<String, String>>> list = new ArrayList<ArrayList<Map<String, String>>>();
	private static final String[] KEYS = {"p", "x", "y", "sx", "sy", "d"};

	public MyXmlPullParser(String xml) {
		if(xml == null) return;
		// 프레임은 title 뒤에서부터 찾는다 (title 에는 아무 글자나 올 수 있다)
		int i = xml.indexOf("<list ", Math.max(xml.indexOf("</title>"), 0));
		String head = i < 0 ? xml : xml.substring(0, i);
		tab = tag(head, "tab");
		lastTime = tag(head, "lastTime");
		nick = tag(head, "nick");
		title = tag(head, "title");
		while(i >= 0) {
			int e = xml.indexOf("</list>", i);
			if(e < 0) break;
			String[] f = xml.substring(i, e).split("<item>");
			timeList.add(tag(f[0], "t"));
			bg.add(tag(f[0], "bg"));
			ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
			for(int j = 1; j < f.length; j++) {
				Map<String, String> m = new HashMap<String, String>();
				for(String k : KEYS) m.put(k, tag(f[j], k));
				path.add(m.get("p"));
				items.add(m);
			}
			list.add(items);
			i = xml.indexOf("<list ", e);
		}
	}

	// <t>…</t> 사이 글자, 없으면 null
	private static String tag(String s, String t) {
		int a = s.indexOf("<" + t + ">");
		if(a < 0) return null;
		a += t.length() + 2;
		int b = s.indexOf("</" + t + ">", a);
		return b < 0 ? null : s.substring(a, b);
	}

	public String getTab() {
		return tab;
	}

	public String getLastTime() {
		return lastTime;
	}

	public String getNick() {
		return nick;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<String> getBg() {
		return bg;
	}

	public ArrayList<String> getTimeList() {
		return timeList;
	}

	public ArrayList<String> getPath() {
		return path;
	}

	public ArrayList<ArrayList<Map<String, String>>> getList() {
		return list;
	}
}
