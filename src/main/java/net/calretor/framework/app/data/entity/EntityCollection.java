/*
 * Keeps rows in insertion order. Each row is keyed by its primary-key value or, when it has no
 * primary-key column, by a fresh random UUID. Rows with the same key value overwrite one another,
 * and get(int) walks the entries in order to reach a position.
 */
package net.calretor.framework.app.data.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.calretor.framework.io.LogWriter;

/**
 * @see Entity
 */
public class EntityCollection  implements Serializable{
	private static final long serialVersionUID = -1607017904428281580L;
	/**
	 * 行のコレクションを保持
	 */
	public LinkedHashMap<String, Entity> _rowList = null;
	
	/**
	 * コンストラクタ
	 */
	public EntityCollection() {
		_rowList = new LinkedHashMap<String, Entity>();
	}

	/**
	 * 主キーの値をキーとして追加する。主キーが無ければランダムなキーを使う
	 * 
	 * @param itemCols
	 */
	public void add(Entity itemCols) {
		EntityColumn keyColumn = itemCols.getKeyColumn(); 
		String key = null;
		
		if (keyColumn == null) {
			key = UUID.randomUUID().toString();
		} else {
			// Two rows with the same key value, e.g. both "10", leave only the later row, which
			// stays at the first row's position.
			key = keyColumn.getValue();
		}
		
		_rowList.put(key, itemCols);
	}
	

	public void remove(Entity itemCols) {
		EntityColumn keyColumn = itemCols.getKeyColumn();
		if (keyColumn == null) {
			// Without a key column, removes the first entry that equals this row.
			_rowList.values().remove(itemCols);
		} else {
			_rowList.remove(keyColumn.getValue());
		}
	}


	public void add(String key, Entity itemCols) {
		_rowList.put(key, itemCols);
	}
	
	public Entity get(String key) {
		return _rowList.get(key);
	}
	
	public Entity get(int index) {
		// Linear scan: index 2 returns the third row inserted; an index outside 0..count()-1
		// returns null.
		int count = 0;
		Entity result = null;
		try {
			for(Map.Entry<String, Entity> row : _rowList.entrySet()) {
				if (count == index) {
					result = row.getValue();
					break;
				}
				count++;
			}
		} catch (Exception e) {
			LogWriter.error(e);
		}
		return result;
	}
	
	public void clear() {
		_rowList.clear(); 
	}

	public int count() {
		return (_rowList == null) ? 0 : _rowList.size();
	}
	
	public boolean containRow(String key) {
		return (_rowList == null) ? false : _rowList.containsKey(key);
	}
	

	
	public Set<Map.Entry<String, Entity>> getRowCollection() {
		return  _rowList.entrySet();
	}

}
