package kr.co.tk.skt.playdoll.madang;

import kr.co.tk.skt.playdoll.activity.eng.BaseActivity;

// 다음 이슈에서 채울 화면.
public class MadangActivity extends BaseActivity {
}
