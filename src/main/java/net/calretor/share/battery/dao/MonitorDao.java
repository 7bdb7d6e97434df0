/*
 * Stores one sample for a running process as columns of the Entity base class: a timestamp, a
 * display name, class and package names, an activity-or-service type, and CPU and memory values.
 * Setters write through setValue and getters read back through the typed Entity accessors.
 */
package net.calretor.share.battery.dao;

import net.calretor.framework.app.data.entity.Entity;

public class MonitorDao extends Entity{

	public static final String TABLE_NAME = "monitor";

	/**
	 * Maps to auto_no, the same name as BatteryInfoDao.COL_AUTO_NO, and is not registered by the
	 * constructor.
	 */
	public static final String COL_ID = "auto_no";
	public static final String COL_DATE = "date";
    public static final String COL_PROCESS_CLS_NAME = "process_cls_name";
    public static final String COL_PROCESS_PKG_NAME = "process_pkg_name";
    public static final String COL_DISPLAY_NAME = "display_name";
    public static final String COL_CPU = "cpu";
    public static final String COL_MEMORY = "memory";
    public static final String COL_TYPE = "app_type";
    
    /**
     * Values stored in the app_type column through setType.
     */
    public static final int TYPE_ACTIVITY = 0;
    public static final int TYPE_SERVICE = 1;

    public MonitorDao() {
        super(TABLE_NAME);
        
        super.add(COL_DATE, 1);
        super.add(COL_DISPLAY_NAME, 0);
        super.add(COL_PROCESS_CLS_NAME, 0);
        super.add(COL_PROCESS_PKG_NAME, 0);
        super.add(COL_TYPE, 1);
        super.add(COL_CPU, 2);
        super.add(COL_MEMORY, 2);
    }

    @Override
    public Entity getInstance() {
        return new MonitorDao();
    }

    public long getDate() {
        return getLongValue(COL_DATE);
    }
    
    public void setDate(Long date) {
        setValue(COL_DATE, date);
    }

    public int getType() {
        return getIntValue(COL_TYPE);
    }
    
    public void setType(int type) {
        setValue(COL_TYPE, type);
    }

    public String getDisplayName() {
        return getValue(COL_DISPLAY_NAME);
    }
    
    public void setDisplayName(String name) {
        setValue(COL_DISPLAY_NAME, name);
    }

    public String getProcessClsName() {
        return getValue(COL_PROCESS_CLS_NAME);
    }

    public void setProcessClsName(String name) {
        // A null name is stored as an empty string; setProcessPkgName does the same.
        setValue(MonitorDao.COL_PROCESS_CLS_NAME, name == null ? "" : name);
    }
    
    public String getProcessPkgName() {
        return getValue(COL_PROCESS_PKG_NAME);
    }

    public void setProcessPkgName(String name) {
        setValue(COL_PROCESS_PKG_NAME, name == null ? "" : name);
    }

    public double getCpu() {
        return getDoubleValue(COL_CPU);
    }

    public void setCpu(double cpu) {
        setValue(COL_CPU, cpu);
    }

    public double getMemory() {
        return getDoubleValue(COL_MEMORY);
    }

    public void setMemory(double memory) {
        setValue(COL_MEMORY, memory);
    }
    
    public String getUseCount() {
        // Reads the value under the key USE_COUNT, which the constructor does not register.
        return getValue("USE_COUNT");
    }
}
