package com.soltetor.litez.runtime.migration;

/**
 * One column of a "create table" statement: its whole definition and the parts TableInfo reads
 * from it.
 */
public class ColumnInfo {

    String define;
    String name;
    String type;
    boolean notnull = false;
    String defaultValue = null;

    public ColumnInfo(String define) {
        this.define = define;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNotnull(boolean notnull) {
        this.notnull = notnull;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefine() {
        return define;
    }
}
