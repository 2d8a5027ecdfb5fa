package kr.co.tk.skt.playdoll.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 로컬 DB. data 테이블에는 광장 항목(seq, state, screp, recommend)과 집 놀이(playdate, subject) 행이 들어간다.
 */
public class makeTable extends SQLiteOpenHelper {

	public makeTable(Context c) {
		super(c, "playdoll.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY AUTOINCREMENT, seq TEXT, state INTEGER,"
			+ " screp INTEGER DEFAULT 0, recommend INTEGER DEFAULT 0, playdate TEXT, subject TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
