package kr.co.tk.skt.playdoll.util;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 테마 data.xml. xml 이 null 이거나 깨졌으면 getDataString 은 null, 목록은 비어 있다.
 */
public class XmlParse {
	private Document doc;

	public XmlParse(String xml) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch(Exception e) {
			Log.e("XmlParse", e.toString());
		}
	}

	// 첫 번째 tag 요소의 글자, 없으면 null
	public String getDataString(String tag) {
		Node n = doc == null ? null : doc.getElementsByTagName(tag).item(0);
		return n == null ? null : n.getTextContent();
	}

	// <list> 마다 목록 하나, 그 안에 <item> 마다 (자식 요소 이름 → 글자) Map 하나
	public ArrayList<ArrayList> getDataList(String list, String item) {
		ArrayList<ArrayList> r = new ArrayList<ArrayList>();
		NodeList ls = doc == null ? null : doc.getElementsByTagName(list);
		for(int i = 0; ls != null && i < ls.getLength(); i++) {
			ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
			NodeList is = ((Element) ls.item(i)).getElementsByTagName(item);
			for(int j = 0; j < is.getLength(); j++) {
				Map<String, String> m = new HashMap<String, String>();
				for(Node c = is.item(j).getFirstChild(); c != null; c = c.getNextSibling())
					if(c.getNodeType() == Node.ELEMENT_NODE) m.put(c.getNodeName(), c.getTextContent());
				items.add(m);
			}
			r.add(items);
		}
		return r;
	}

	// 모든 <list> 의 item 중 key 값이 value 인 것
	public ArrayList<Map<String, String>> getDataList(String list, String item, String key, String value) {
		ArrayList<Map<String, String>> r = new ArrayList<Map<String, String>>();
		for(ArrayList l : getDataList(list, item))
			for(Object o : l)
				if(value.equals(((Map) o).get(key))) r.add((Map<String, String>) o);
		return r;
	}
}
