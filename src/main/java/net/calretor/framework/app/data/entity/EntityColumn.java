/*
 * Describes one column: its name, optional alias, string value, type code and primary-key flag.
 * getSqlParam turns the value into SQL literal text according to the type, and getAliasName falls
 * back to the name when no alias is set.
 */
package net.calretor.framework.app.data.entity;

import android.database.DatabaseUtils;

import java.io.Serializable;

/**
 * DBF4A保持用カラムクラス
 * 
 */
public class EntityColumn implements Cloneable,Serializable{
	/**
	 * Type codes stored in _type; only TYPE_INTEGER and TYPE_REAL change how getSqlParam formats
	 * the value.
	 */
	public static final int TYPE_STRING = 0;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_REAL = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_BOOLEAN = 4;
	public static final int TYPE_BLOB = 5;
	
	/**
	 * 各プロパティ
	 */
	private String _alias ="";
	private String _name ="";
	/**
	 * Every type keeps its value as a string; null means no value.
	 */
	private String _value = null;
	private int _type = TYPE_STRING;
	private boolean _isPrimaryKey = false;
	
	/**
	 * エイリアス名の設定
	 * @param alias
	 */
	public void setAlias(String alias) {
		_alias = alias;
	}
	
	/**
	 * コンストラクタ
	 */
	public EntityColumn() {}
	
	public EntityColumn(String name, String value, int type) {
		_name  = name;
		_value = value;
		_type = type;
	}
	
	/**
	 * 数値型以外ならエスケープして「'」つきの値を返す
	 * @return string
	 */
	public String getSqlParam() {
		String result = _value;
		String sqlParam = "";
		
		/**
		 * 1 数値型2 型ならそのまま返す
		 */
		if(_type == TYPE_INTEGER || _type == TYPE_REAL){
		}else{
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside, so
			// O'Neil becomes 'O''Neil'; numeric types skip this and go in unchanged.
			result = DatabaseUtils.sqlEscapeString(result);
		}
		
		
		return sqlParam + result + sqlParam;
	}

	/**
	 * @return string
	 */
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	public int getType() {
		return _type;
	}

	public void setType(int type) {
		this._type = type;
	}

	public boolean isPrimaryKey() {
		return _isPrimaryKey;
	}

	public void setPrimaryKey(boolean isPrimaryKey) {
		_isPrimaryKey = isPrimaryKey;
	}
	
	@Override
	public EntityColumn clone(){
		EntityColumn column = null;
		try {
			// All fields are strings or primitives, so the copy shares nothing that can change.
			column = (EntityColumn)super.clone();
		} catch (CloneNotSupportedException e) {}
		return column;
	}
	
	public String getAliasName() {
		return (_alias.equals("")) ? getName() : _alias;
	}
}
