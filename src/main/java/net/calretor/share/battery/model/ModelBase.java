/*
 * Base for the models. Each instance keeps the context and opens its own DbAccesser, and every
 * helper builds an SQL string from an Entity's table name and columns, then passes it to that
 * accessor. Insert and update use only the columns whose value is not null and render each value
 * with getSqlParam. The select helpers return an EntityCollection built with the given dao.
 */
package net.calretor.share.battery.model;

import android.content.Context;

import java.util.Map;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.app.data.entity.EntityColumn;
import net.calretor.share.battery.dao.BatteryInfoDao;

public abstract class ModelBase {
	
	protected DbAccesser _db = null;
	protected Context _context = null;
	
	/**
	 * selectOrder treats any value other than SORT_TYPE_ASC as descending.
	 */
	public static int SORT_TYPE_ASC = 0;	//昇順
	public static int SORT_TYPE_DESC = 1;	//降順
	
	//インスタンス生成
	public ModelBase(Context context) {
		this._context = context;
		this._db = new DbAccesser(context);
	}
	
	/**
	 * 引数のDaoをインサートする.
	 * @param dao
	 */
	@SuppressWarnings("rawtypes")
	protected void insert(Entity dao) throws Exception {
		StringBuilder sqlI = new StringBuilder();
		StringBuilder sqlV = new StringBuilder();
		for (Map.Entry<String, EntityColumn> entry : dao.getColumns()) {
			EntityColumn col = entry.getValue();

			// Null-valued columns are skipped, so the table's defaults apply to them.
			if (col.getValue() != null) {

				// A comma goes before every column except the first; e.g. user_id and gender set
				// with user_name null gives "( user_id,gender )" and two matching values.
				if (sqlI.length() > 0) {
					sqlI.append(",");
					sqlV.append(",");
				}

				sqlI.append(col.getName());
				sqlV.append(col.getSqlParam());
			}
		}

		// If no column has a value, nothing is inserted and no error is raised.
		if (sqlI.length() == 0) {
			return;
		}

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO");
		sql.append(" ").append(dao.getTableName()).append(" ");
		sql.append(" ( ").append(sqlI.toString()).append(" ) ");
		sql.append(" VALUES ");
		sql.append(" ( ").append(sqlV.toString()).append(" ) ");

		// Insert
		this._db.insert(sql);

	}

	/**
	 * Has no WHERE clause, so every row of the dao's table is removed.
	 */
	public void deleteAll(Entity dao) throws Exception {
		StringBuilder sql = new StringBuilder(); 				
		sql.append("  DELETE FROM ");
		sql.append(dao.getTableName());
		sql.append(";");
		this._db.delete(sql);
	}
	
	/**
	 * 引数に取ったテーブルのデータ数を取得する.
	 * @param tableName 対象のテーブル名
	 * @return
	 */
	protected int selectCount(String tableName) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT").append(" COUNT( * ) ");
		sql.append(" FROM ").append(tableName);

		// 実行
		return this._db.selectCount(sql);
	}

	/**
	 * 引数のDaoを更新する.
	 * @param dao更新したいDaoを指定
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	protected void update(Entity dao) throws Exception {
		StringBuilder sqlS = new StringBuilder();
		for (Map.Entry<String, EntityColumn> entry : dao.getColumns()) {
			EntityColumn col = entry.getValue();

			// Uses the same null-skipping as insert, so only set columns are overwritten.
			if (col.getValue() != null) {
				if (sqlS.length() > 0) {
					sqlS.append(",");
				}
				sqlS.append(col.getName());
				sqlS.append("=");
				sqlS.append(col.getSqlParam());
			}
		}

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(dao.getTableName());
		sql.append(" SET ");
		sql.append(sqlS.toString());

		// The WHERE clause is added only when the dao has a key column; without one, the UPDATE
		// applies to every row of the table.
		EntityColumn col = dao.getKeyColumn();
		if (col != null) {
			sql.append(" WHERE ");
			sql.append(col.getName());
			sql.append("=");
			sql.append(col.getSqlParam());
		}

		// Exec
		this._db.update(sql);

	}

	protected EntityCollection selectAll(Entity dao) throws Exception {
		StringBuilder sql = new StringBuilder(); 				
		sql.append(" SELECT * ");
		sql.append(" FROM ");
		sql.append(dao.getTableName());
		sql.append(";");
		return this._db.select(sql,  dao);
	}
	
	/**
	 * 引数のDaoから情報を＋Orderを返す.
	 * <br>※利用状況用
	 * @param dao
	 * @param sortColName ソートカラムの名前
	 * @return
	 */
	public EntityCollection selectAllOrder(Entity dao, String sortColName) {
		
		StringBuilder sql = new StringBuilder(); 				
		sql.append(" SELECT ");
		sql.append(" * ");
		sql.append(" FROM ");
		sql.append(dao.getTableName());
		sql.append(" ORDER BY ");
		sql.append(" " + sortColName + " ");
		// The order is always descending; use selectOrder to choose the direction or to limit the
		// row count.
		sql.append(" DESC ");
		sql.append(";");
		
		return this._db.select(sql,  dao);
	}
	
	/**
	 * 引数のテーブルから、指定したカラムでソートし、limit件数分選択し返す。
	 * @param dao
	 * @param sortColName
	 * @param limit
	 * @return
	 */
	public EntityCollection selectOrder(BatteryInfoDao dao, String sortColName, int limit) {
		// Defaults to descending order.
		return selectOrder(dao, sortColName, ModelBase.SORT_TYPE_DESC, limit);
	}
	public EntityCollection selectOrder(BatteryInfoDao dao, String sortColName, int sortType, int limit) {
		// Select
		StringBuilder sql = new StringBuilder(); 				
		sql.append(" SELECT ");
		sql.append(" * ");
		sql.append(" FROM ");
		sql.append(dao.getTableName());
		sql.append(" ORDER BY ");
		sql.append(" " + sortColName + " ");
		
		// e.g. sortType SORT_TYPE_ASC and limit 10 give "ORDER BY col ASC LIMIT 10"; any other
		// sortType gives DESC.
		if(sortType == SORT_TYPE_ASC)
			sql.append(" ASC ");
		else
			sql.append(" DESC ");
		
		sql.append(" LIMIT ");
		sql.append(limit);
		
		sql.append(";");
		
		return this._db.select(sql,  dao);
	}

}
