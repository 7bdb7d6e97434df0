/*
 * Holds one table row as a map from lower-cased column name to EntityColumn, plus a random row key
 * and an optional collection of child rows. Typed setters turn their argument into a string and
 * pass it to setValue(String, String), which creates the column on first use. Typed getters read
 * that string back and parse it. getKeyColumn finds the column marked as primary key, and
 * EntityCollection uses its value to index rows. Subclasses supply the table name and getInstance.
 */
package net.calretor.framework.app.data.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * <PRE>
 *  DBF4A格納Entity基底クラス
 * </PRE>
 */
public abstract class Entity implements Serializable  {
	/**
	 * Keys are always lower-cased by add, so every lookup lower-cases the requested name first;
	 * "ID" and "id" reach the same column.
	 */
	protected HashMap<String, EntityColumn> _columnCollection = null;
	private String _rowIndex = "";
	protected String _tableName = "";
	
	EntityCollection  mChilds;

	public Entity(String tableName) {
		_columnCollection = new HashMap<String, EntityColumn>();
		_rowIndex = UUID.randomUUID().toString();
		_tableName = tableName;
	}
	
	/**
	 * インデックスを新しく取得
	 */
	public void newIndex() {
		_rowIndex = UUID.randomUUID().toString();
	}

	
	public void add(EntityColumn column) {
		// A column whose lower-cased name already exists replaces the earlier one.
		_columnCollection.put(column.getName().toLowerCase(), column);
	}
	
	protected void add(String name, int type) {
		EntityColumn col = new EntityColumn();
		col.setName(name);
		col.setType(type);
		add(col);
	}
	
	protected void add(String name, int type, boolean isPrimary) {
		EntityColumn col = new EntityColumn();
		col.setName(name);
		col.setType(type);
		col.setPrimaryKey(isPrimary);
		add(col);
	}

	
	public void setValue(String name, String value) {
		// Setting an unknown name adds a plain column (string type, not primary key) instead of
		// failing.
		EntityColumn col = get(name);
		if (col == null) {
			col = new EntityColumn();
			col.setName(name.toLowerCase());
			add(col);
		}
		col.setValue(value);
	}
	
	public void setValue(String name, double value) {
		setValue(name, Double.toString(value));
	}
	
	public void setValue(String name, Long value) {
		setValue(name, Long.toString(value));
	}

	public void setValue(String name, int value) {
		setValue(name, Integer.toString(value));
	}
	
	/**
	 * Stores true as "1" and false as "0", the form getIntToBoolValue reads back.
	 */
	public void setBoolToIntValue(String name , boolean value) {
		if(value){
			setValue(name, Integer.toString(1));
		}else{
			setValue(name, Integer.toString(0));
		}
	}
	
	public void setValue(String name, boolean value) {
		setValue(name, Boolean.toString(value));
	}


	public EntityColumn get(String name) {
		return _columnCollection.get(name.toLowerCase());
	}
	
	
	public String getValue(String name) {
		// The named column must exist; the getters below use the same map lookup and only handle a
		// null value, not a missing column.
		return _columnCollection.get(name.toLowerCase()).getValue();
	}
	
	public Long getLongValue(String name) {
		String value = _columnCollection.get(name.toLowerCase()).getValue();
		// A column holding null reads as 0; text that is not a number raises NumberFormatException
		// from Long.valueOf.
		return (value == null) ? 0 : Long.valueOf(value);
	}
	
	public int getIntValue(String name) {
		String value = _columnCollection.get(name.toLowerCase()).getValue();
		return (value == null) ? 0 : Integer.valueOf(value);
	}
	
	public int getIntValue(String name , int defaultaValue) {
		String value = _columnCollection.get(name.toLowerCase()).getValue();
		return (value != null) ? Integer.valueOf(value) : defaultaValue;
	}
	
	public boolean getBoolValue(String name) {
		return Boolean.valueOf(_columnCollection.get(name.toLowerCase()).getValue()).booleanValue() ; 
	}
	
	public boolean getIntToBoolValue(String name) {
		String value = _columnCollection.get(name.toLowerCase()).getValue();
		int intValue = 0;
		if(value != null){
			intValue = Integer.valueOf(value);
		}
		// Any non-zero integer, e.g. "2" or "-1", reads as true; a null value reads as false.
		return  (intValue == 0)  ? false : true ;  
	}
	
	
	public double getDoubleValue(String name) {
		double value = 0;
		
		try{
			// Any exception here, such as a missing column, a null value or unparseable text,
			// leaves the result at 0.
			value = Double.valueOf(_columnCollection.get(name.toLowerCase()).getValue());
		}catch(Exception ex){
			
		}
		
		return value; 
	}
	
	
	public HashMap<String, EntityColumn> getEntity() {
		return _columnCollection;
	}
	
	public Set<Map.Entry<String, EntityColumn>> getColumns() {
		return _columnCollection.entrySet();
	}
	
	public String getKey() {
		return _rowIndex;
	}
	
	public void setKey(String key) {
		_rowIndex = key;
	}

	public void load(EntityColumn col) {
		// Copies the name and value from this row's matching column into the caller's column,
		// keeping the caller's type and key flag.
		EntityColumn loadCol = _columnCollection.get(col.getName().toLowerCase());
		col.setName(loadCol.getName());
		col.setValue(loadCol.getValue());
	}

	public abstract Entity getInstance();

	public String getTableName() {
		return _tableName;
	}

	public Object getSqlParam(String keyName) {
		return _columnCollection.get(keyName.toLowerCase()).getSqlParam();
	}
	
	
	public EntityColumn getKeyColumn() {
		EntityColumn keyColumn = null;
		
		// HashMap order is unspecified, so with several primary-key columns any one of them may be
		// returned; null when none is marked.
		for(Map.Entry<String, EntityColumn> col : _columnCollection.entrySet()) {
			if(col.getValue().isPrimaryKey()) {
				keyColumn = col.getValue();
				break;
			}
		}
		return keyColumn;
	}
	
	
	public void setChilds(EntityCollection childs) {
		mChilds = childs;
	}
	
	public EntityCollection getChilds() {
		return mChilds;
	}
	
	
	public void addChild(Entity child) {
		// The child collection is created on the first addChild.
		if(mChilds == null) {
			mChilds = new EntityCollection();
		}
		
		mChilds.add(child);
	}



	public boolean hasCol(String colName) {
		return get(colName) != null;
	}

}
