/*
 * Wraps an SQLite database for raw-SQL writes, reads into entity collections, count queries and
 * SQL scripts run from assets. Each write and read opens the database through SQLiteOpenHelper,
 * does its work and closes it in a finally block, keeping the handle in the shared _db field in
 * between. Writes run in a transaction that commits only when execSQL returns. Reads fill fresh
 * copies of a template entity.
 */
package net.calretor.framework.io.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.io.LogWriter;

// SqlLite Helper
public class DBAccessHelper extends SQLiteOpenHelper {

	/**
	 * Holds the handle from the most recent call. Each public query method reassigns and closes
	 * it, so it does not stay open between calls.
	 */
	SQLiteDatabase _db = null;
	protected Context _context = null;

	public DBAccessHelper(Context context, String dbNanme, int dbVersion) {
		super(context, dbNanme, null, dbVersion);
		_context = context;
	}

	/**
	 * Empty, so a new database file gets no schema from this class itself.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void delete(StringBuilder sqlDelete) throws Exception {
		update(sqlDelete);
	}

	public void insert(StringBuilder sqlInsert) throws Exception {
		update(sqlInsert);
	}

	/**
	 * Takes one statement. The transaction is marked successful only if execSQL returns, so
	 * endTransaction in finally rolls back on failure, and the exception is logged and rethrown.
	 */
	public void update(StringBuilder sqlUpdate) throws Exception {
		try {
			_db = getWritableDatabase();
			_db.beginTransaction();
			_db.execSQL(sqlUpdate.toString());
			_db.setTransactionSuccessful();
		} catch (Exception e) {
			LogWriter.error(e);
			throw e;
		} finally {
			if (_db != null) {
				_db.endTransaction();
				_db.close();
			}
		}
	}

	public EntityCollection select(StringBuilder sqlSelect, Entity colsBase) {
		return select(sqlSelect.toString(), colsBase, -1);
	}

	public EntityCollection select(String sqlName, Entity colsBase) {
		return select(sqlName, colsBase, -1);
	}

	public EntityCollection selectTop(StringBuilder sqlSelect, Entity colsBase) {
		return select(sqlSelect.toString(), colsBase, 1);
	}

	/**
	 * Reads the rows into copies of colsBase, keyed by the key column or by row
	 * number. A selectCount of -1 reads all rows.
	 */
	public EntityCollection select(String sqlName, Entity colsBase, int selectCount) {

		EntityCollection entityCollection = null;
		Cursor cursor = null;
		try {

			_db = getReadableDatabase();
			cursor = _db.rawQuery(sqlName, null);
			// Exceptions are logged, not thrown. The caller gets whatever rows were added so far,
			// or null if opening or querying failed before this line.
			entityCollection = new EntityCollection();

			int cntRow = cursor.getCount();

			cursorLoop: for (int i = 0; i < cntRow; i++) {
				cursor.moveToPosition(i);

				String[] colName = cursor.getColumnNames();

				String column = null;
				String value = null;
				int colCount = colName.length;

				Entity instance = colsBase.getInstance();
				for (int j = 0; j < colCount; j++) {
					column = cursor.getColumnName(j);
					value = cursor.getString(j);
					instance.setValue(column, value);
				}
				String key;
				if (colsBase.getKeyColumn() != null) {
					key = instance.getKeyColumn().getValue();
				} else {
					// Without a key column, rows are keyed by zero-padded position: the third row
					// added gets "00000002" because the count is 2 at that moment.
					key = String.format("%08d", entityCollection.count());
				}

				entityCollection.add(key, instance);

				// selectTop passes 1, so the loop stops right after the first row is added.
				if (selectCount != -1) {
					if (selectCount == entityCollection.count()) {
						break cursorLoop;
					}
				}

			}

		} catch (Exception e) {
			LogWriter.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (_db != null) {
				_db.close();
			}
		}
		return entityCollection;
	}

	public int selectCount(StringBuilder sqlSelect) {

		int count = 0;
		Cursor cursor = null;

		String sqlName = sqlSelect.toString();
		try {
			_db = getReadableDatabase();
			cursor = _db.rawQuery(sqlName, null);
			// Keeps the first column of the last row, which suits a single COUNT(*) row. Returns 0
			// when there are no rows or the query fails.
			while (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}

		} catch (Exception e) {
			LogWriter.error(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (_db != null) {
				_db.close();
				_db = null;
			}
		}
		return count;
	}

	/**
	 * Executes the SQL statements of every file in an assets directory
	 *
	 * @param db
	 *            SQLiteDatabase
	 * @param commandDir
	 *            assets path
	 */
	protected void execSql(SQLiteDatabase db, String commandDir) throws IOException {
		AssetManager as = _context.getResources().getAssets();
		try {
			String[] names = as.list(commandDir);
			// Files run in the order AssetManager.list returns them. An IOException from listing
			// or reading is logged and the remaining files are skipped.
			for (int i = 0; i < names.length; i++) {
				String value = readFile(as.open(commandDir + "/" + names[i]));
				// The file is split on every ';', including one inside a string literal. A chunk
				// of only whitespace is skipped.
				String[] sqlList = value.split(";");
				for (String sql : sqlList) {
					if (sql.trim().length() == 0) {
						continue;
					}
					db.execSQL(sql);
				}
			}
		} catch (IOException e) {
			LogWriter.error(e);
		}
	}

	protected String readFile(InputStream is) throws IOException {
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				// Each line gets "\n" appended, so CRLF files come back with LF endings.
				sb.append(line + "\n");
			}
			return sb.toString();
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

}
