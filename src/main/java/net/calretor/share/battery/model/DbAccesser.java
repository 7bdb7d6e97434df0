/*
 * Opens the "batteleaf.db" SQLite database at schema version 2. The first time, it builds the
 * schema from the "sql/create" script. Moving from version 1 to 2 adds the two user columns that
 * UserDao reads as model nickname and profile image path.
 */
package net.calretor.share.battery.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import net.calretor.framework.io.LogWriter;
import net.calretor.framework.io.db.DBAccessHelper;

public class DbAccesser extends DBAccessHelper{

	static String _dbName = "batteleaf.db";

	public DbAccesser(Context context) {
		super(context, _dbName, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			super.execSql(db, "sql/create");
		} catch (IOException e) {
			// The IOException is only logged, so a failed script leaves the database without its
			// tables and no error reaches the caller.
			LogWriter.error(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact step from 1 to 2 is handled; any other pair of versions changes nothing.
		if (oldVersion == 1 && newVersion == 2){

			// 機種名・プロフィール画像のパス
			db.execSQL("ALTER TABLE `user` ADD `model_nickname` TEXT;");
			db.execSQL("ALTER TABLE `user` ADD `profile_image_path` TEXT;");

		}
	}
	
}
