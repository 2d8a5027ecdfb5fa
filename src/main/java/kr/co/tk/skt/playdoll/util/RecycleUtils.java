package kr.co.tk.skt.playdoll.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * 화면을 닫을 때 뷰 트리에서 drawable 을 떼어 낸다. 리소스 캐시와 공유하는 비트맵이라 recycle 하지 않는다.
 */
public class RecycleUtils {

	public static void recursiveRecycle(View root) {
		root.setBackgroundDrawable(null);
		if(root instanceof ImageView)
			((ImageView) root).setImageDrawable(null);
		if(root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for(int i = 0; i < g.getChildCount(); i++)
				recursiveRecycle(g.getChildAt(i));
			if(!(root instanceof AdapterView))
				g.removeAllViews();
		}
	}
}
