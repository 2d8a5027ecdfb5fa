package kr.co.tk.app.view.pageloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;

/**
 * 폴더 목록(이름만, 정렬, *.zip 과 숨김 파일 제외)과 인형집 파일 목록, 삭제 도우미.
 * 인형집 파일은 PATH_BASE 바로 아래: 인형 d<N>_theme<N>_<ms>.png, 무대 s<N>_theme<N>_<ms>.png,
 * 놀이 p<N>_theme<N>_<ms>.jpg (데이터는 PATH_BASE/play/<id>/).
 */
public class CardImageLoader {
	private String path;
	private ArrayList<String> names = new ArrayList<String>();

	public void setPath(String p) {
		path = p;
		names.clear();
		String[] l = new File(p).list();
		if(l == null) return;
		Arrays.sort(l);
		for(String n : l)
			if(!n.startsWith(".") && !n.endsWith(".zip")) names.add(n);
	}

	public String getPath() {
		return path;
	}

	public int length() {
		return names.size();
	}

	public String getPath(int i) {
		return names.get(i);
	}

	public ArrayList<String> getHouseDoll() {
		return house("d\\d_theme.*\\.png");
	}

	public ArrayList<String> getHouseStage() {
		return house("s\\d_theme.*\\.png");
	}

	public ArrayList<String> getHousePlay() {
		return house("p\\d_theme.*\\.jpg");
	}

	// PATH_BASE 바로 아래에서 이름이 맞는 파일의 절대 경로. 놀이(.jpg)는 play/<id>/ 폴더가 있을 때만.
	private ArrayList<String> house(String regex) {
		String b = BaseActivity.PATH_BASE;
		ArrayList<String> r = new ArrayList<String>();
		String[] l = new File(b).list();
		if(l == null) return r;
		for(String n : l)
			if(n.matches(regex) && (!n.endsWith(".jpg") || new File(b + "play/" + n.substring(0, n.length() - 4)).isDirectory()))
				r.add(b + n);
		return r;
	}

	public static void delete(String path) {
		new File(path).delete();
	}

	// 파일이든 폴더든 통째로 지운다.
	public static void deleteAll(File f) {
		File[] l = f.listFiles();
		if(l != null)
			for(File c : l) deleteAll(c);
		f.delete();
	}

	public static String getDate(String path) {
		return new SimpleDateFormat("yyyy.MM.dd").format(new Date(new File(path).lastModified()));
	}
}
