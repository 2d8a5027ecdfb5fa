package kr.co.tk.skt.playdoll.activity.eng;


// 다음 이슈에서 채울 화면.
public class ChoiceDollActivity extends BaseActivity {
}
