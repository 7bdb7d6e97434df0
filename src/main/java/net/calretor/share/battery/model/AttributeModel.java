/*
 * Reads and writes the display attributes kept in the attribute table through ModelBase's database
 * helper. Loading takes the first stored row, or builds default values from the context when the
 * table is empty. Saving clears the table, then inserts the given row.
 */
package net.calretor.share.battery.model;

import android.content.Context;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.dao.AttributeDao;

/**
 * 利用状況用の表示設定モデル
 * 
 */
public class AttributeModel extends ModelBase {

	//インスタンス生成
	public AttributeModel(Context context) {
		super(context);
	}
	
	/**
	 * 表示属性をロードしてModelを返す
	 * @return
	 */
	public AttributeDao loadAttribute() {
		AttributeDao result = new AttributeDao();
		
		//DBから取得
		StringBuilder sql = new StringBuilder(); 
		sql.append(" SELECT * ");
		sql.append(" FROM ")
			.append("attribute");
		EntityCollection rows = this._db.select(sql,  new AttributeDao());
		if ( (rows != null) && (rows.count() > 0) ) {
			// If several rows exist, only the first one returned is used.
			result = (AttributeDao)rows.get(0);
		}
		else {	//初期データを作成
			// The defaults are set only on the returned object; nothing is written to the database
			// until updateAttribute is called.
			result.setDefault(this._context);
		}

		return result;
	}
	
	/**
	 * 利用状況用の表示属性を更新する.
	 * @param dao
	 * @throws Exception
	 */
	public void updateAttribute(AttributeDao dao) throws Exception {
		//一旦全削除
		super.deleteAll(dao);
		//１行追加
		super.insert(dao);
	}
	
}
