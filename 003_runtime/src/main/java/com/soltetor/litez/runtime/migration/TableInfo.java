/*
 * Parses a CREATE TABLE statement of a fixed lower-case, single-space form into a table name,
 * per-column info and primary keys. Each column is tied to a signature from a separate
 * comma-separated list. The constructor splits the signatures first and then runs onParse, so
 * every field is filled when construction returns. Columns and signatures are paired by position:
 * the i-th column definition gets the i-th signature.
 */
package com.soltetor.litez.runtime.migration;

import com.soltetor.litez.runtime.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableInfo {

    String tableSign;

    String tableName;
    String sql;
    String columnSignStr;

    List<String> columnSigns;

    List<ColumnInfo> columnInfoList = new ArrayList<>();
    List<ColumnInfo> primaryKeys = new ArrayList<>();

    ColumnInfo autoInc;

    Map<String, ColumnInfo> signColumnInfoHashMap = new HashMap<>();

    public TableInfo(String sign, String sql, String columnSigns) {
        this.tableSign = sign;
        this.sql = sql;
        this.columnSignStr = columnSigns;
        // All spaces are removed before splitting, e.g. "a, b" gives [a, b]; Arrays.asList yields
        // a fixed-size list.
        this.columnSigns = Arrays.asList(columnSigns.replaceAll(" ", "").split(","));

        LogUtil.log("asList", columnSigns);
        LogUtil.log("asList", columnSigns.length());

        onParse();
    }


    private void onParse() {
        // Splits only at the first "(", e.g. "create table t(id integer,name text)" gives "create
        // table t" and "id integer,name text)".
        String[] sqlS = sql.split("[(]", 2);

        parseTableName(sqlS[0]);
        // Drops the last character, the closing parenthesis of the statement.
        parseColumns(sqlS[1].substring(0, sqlS[1].length() - 1));

    }

    private void parseTableName(String stmt) {
        String[] stmts = stmt.split(" ");
        // Takes the last space-separated token, e.g. "create table t" gives "t".
        tableName = stmts[stmts.length - 1];
    }

    private void parseColumns(String stmt) {
        // Separates a table-level primary key clause from the column definitions that precede it.
        String[] split = stmt.split(",primary key[(]");

        String[] defines = split[0].split(",");
        for (int i = 0; i < defines.length; i++) {
            String define = defines[i];
            LogUtil.log("parseColumns", define);

            ColumnInfo columnInfo = parseColumn(define);
            columnInfoList.add(columnInfo);

            // Pairs by index, so fewer signatures than columns throws IndexOutOfBoundsException.
            signColumnInfoHashMap.put(columnSigns.get(i), columnInfo);
        }


        // split[1] looks like "id,name)", the key columns plus the closing parenthesis.
        if (split.length > 1) {
            parsePrimaryKeys(split[1]);
        }
    }

    private ColumnInfo parseColumn(String colDefines) {
        // Token 0 is the name and token 1 the type, so a definition needs at least two
        // space-separated words.
        String[] columnDefine = colDefines.split(" ");

        ColumnInfo columnInfo = new ColumnInfo(colDefines);

        columnInfo.setName(columnDefine[0]);
        columnInfo.setType(columnDefine[1]);

        if (colDefines.contains("not null")) {
            columnInfo.setNotnull(true);
        }

        // An inline primary key is recorded here; autoincrement counts only when it appears
        // together with it.
        if (colDefines.contains("primary key")) {
            primaryKeys.add(columnInfo);
            if (colDefines.contains("autoincrement")) {
                autoInc = columnInfo;
            }
        }


        // Takes the token after the first "default", e.g. "age integer default 0" gives "0".
        for (int i = 2; i < columnDefine.length; i++) {
            String define = columnDefine[i];
            if (define.equals("default")) {
                columnInfo.setDefaultValue(columnDefine[i + 1]);
                break;
            }
        }

        return columnInfo;
    }

    private void parsePrimaryKeys(String s) {
        // Strips the trailing ")" and splits, e.g. "id,name)" gives [id, name]. Keys are added in
        // column order, not key-list order.
        String pks = s.substring(0, s.length() - 1);
        String[] _pks = pks.split(",");
        for (ColumnInfo columnInfo : columnInfoList) {
            for (String pk : _pks) {
                if (columnInfo.getName().equals(pk)) {
                    primaryKeys.add(columnInfo);
                }
            }
        }
    }

    public String getTableSign() {
        return tableSign;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSql() {
        return sql;
    }

    public List<String> getColumnSigns() {
        return columnSigns;
    }

    public String getColumnSignStr() {
        return columnSignStr;
    }

    public List<ColumnInfo> getColumnInfoList() {
        return columnInfoList;
    }

    public List<ColumnInfo> getPrimaryKeys() {
        return primaryKeys;
    }

    public ColumnInfo getAutoInc() {
        return autoInc;
    }

    /**
     * Returns null for a signature that matched no column.
     */
    public ColumnInfo getColumnInfo(String sign) {
        return signColumnInfoHashMap.get(sign);
    }

    @Override
    public String toString() {
        return "TableInfo{" +
                "tableName='" + tableName + '\'' +
                ", sql='" + sql + '\'' +
                ", columnInfoList=" + columnInfoList +
                ", \nprimaryKeys=" + primaryKeys +
                ", \nautoInc=" + autoInc +
                '}';
    }

}
