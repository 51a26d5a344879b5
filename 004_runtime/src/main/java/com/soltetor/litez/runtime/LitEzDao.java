/*
 * Base for per-entity data access objects, which receive a shared supporter and an entity
 * formatter through the setters before use. Insert, update and delete SQL is assembled as text
 * from the formatter's literals and run through the supporter's statements. Query rows come back
 * through the formatter's mapper into a caller-sized array, and a merge list lets several partial
 * results be joined into one array.
 */
package com.soltetor.litez.runtime;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class LitEzDao<T> {
    protected LitEzSupporter supporter;
    protected EntityFormatter<T> formatter;

    /**
     * The caller sizes arr to the row count; an empty result leaves arr untouched. first() needs
     * the scrollable statements getStmt makes for non-inserts.
     */
    protected T[] resultSetToEntityArray(ResultSet resultSet, T[] arr) {
        int i = 0;
        try {
            if (resultSet != null && resultSet.first()) {
                do {
                    arr[i] = formatter.resultSetToEntity(resultSet, supporter);
                    i++;
                } while (resultSet.next());
            }
            return arr;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Used in order: startMergeEntities resets, addMergeEntity appends, getMergedEntities copies
     * out, giving a new array of arr's type if arr is too small.
     */
    List<T> mergedEntities = new ArrayList<>();
    protected final void startMergeEntities() {
        mergedEntities = new ArrayList<>();
    }
    @SafeVarargs
    protected final void addMergeEntity(T... entity) {
        mergedEntities.addAll(Arrays.asList(entity));
    }
    protected T[] getMergedEntities(T[] arr) {
        return mergedEntities.toArray(arr);
    }

    /**
     * insert is the SQL prefix before the values list; the statement returns generated keys so the
     * formatter's setGeneratedKeysValue can copy them into obj.
     */
    protected final ResultSet doInsert(String insert, T obj) throws SQLException {
        String preparedSql = insert + formatter.valuesOf(obj);
        PreparedStatement stmt = supporter.getStmt(preparedSql, true);
        stmt.executeUpdate();
        return stmt.getGeneratedKeys();
    }

    /**
     * One statement updates several rows: each column becomes e.g. name = case when P1 then 'a'
     * when P2 then 'b' else name end, and the where clause is (P1) or (P2).
     */
    protected final String getLongUpdateSql(T[] objs, String table) {
        StringBuilder sql = new StringBuilder("update " + table + " set ");
        for (int i = 0; i < formatter.getColumnCount(); i++) {
            // 如果自增列存在，则不向其更新
            if (formatter.getAutoIncIndex() != null && i == formatter.getAutoIncIndex()) {
                continue;
            }
            String columnName = formatter.getNameOf(i);
            StringBuilder cases = new StringBuilder(columnName + " = case");
            for (T obj: objs) {
                String when = formatter.getPrimaryKeyValue(obj);
                cases.append(" when ").append(when).append(" then ").append(formatter.getValueOrDefaultOf(obj, i));
            }
            cases.append(" else ").append(columnName).append(" end");
            cases.append(",\n");
            sql.append(cases);
        }
        // 去掉最后一列后的逗号，自增列可能是最后一列
        sql.deleteCharAt(sql.length() - 2);
        sql.append(" where ").append(formatter.getPrimaryKeyValues(objs));
        return sql.toString();
    }

    /**
     * Unlike the multi-row form, every column is set, including any auto-increment one.
     */
    protected final String getSingleUpdateSql(T obj, String table) {
        StringBuilder stmt = new StringBuilder("update " + table);
        StringBuilder sets = new StringBuilder(" set ");
        for (int i = 0; i < formatter.getColumnCount(); i++) {
            sets.append(formatter.getNameOf(i))
                    .append(" = ")
                    .append(formatter.getValueOrDefaultOf(obj, i));
            if (i < formatter.getColumnCount() - 1) {
                sets.append(",");
            }
        }
        stmt.append(sets).append(" where ").append(formatter.getPrimaryKeyValue(obj));
        return stmt.toString();
    }

    @SafeVarargs
    protected final int doUpdate(String table, T... objs) throws SQLException {
        String sql = "";
        // No entities run no SQL and report zero rows.
        if (objs.length == 0) {
            return 0;
        } else if (objs.length == 1) {
            sql = getSingleUpdateSql(objs[0], table);
        } else {
            // 将同表的多条更新合并为一条语句
            sql = getLongUpdateSql(objs, table);
        }
        return doUpdateDelete(sql);
    }

    protected final int doUpdate(String table, Collection<T> objs) throws SQLException {
        String sql = "";
        if (objs.isEmpty()) {
            return 0;
        } else if (objs.size() == 1) {
            for (T t : objs) {
                sql = getSingleUpdateSql(t, table);
                break;
            }
        } else {
            // 将同表的多条更新合并为一条语句
            sql = getLongUpdateSql((T[]) objs.toArray(), table);
        }
        return doUpdateDelete(sql);
    }

    protected final int doUpdateDelete(String sql) throws SQLException {
        // Prints the SQL to standard output, then returns the affected row count.
        System.out.println(sql);
        PreparedStatement stmt = supporter.getStmt(sql, false);
        return stmt.executeUpdate();
    }

    // 整个数组或容器按插入时写入的形式比较，如 ["1","2"]
    protected final <E> String getPrimaryKeys(E[] objs, Getter<E> getter) {
        String[] values = new String[objs.length];
        for (int i = 0; i < objs.length; i++) {
            // String.valueOf turns a null key into the text null; keys 1 and 2 give ["1","2"].
            values[i] = String.valueOf(getter.getPrimaryKey(objs[i]));
        }
        return values.length == 0 ? "" : arrayToString(values);
    }
    protected final <A> String arrayToString(A[] value) { return "[" + formatter.arrayToString(value) + "]"; }
    protected final <A extends Enum<?>> String arrayToString(A[] value) { return "[" + formatter.arrayToString(value) + "]"; }
    protected final <L> String simpleListToString(Collection<L> value) { return "[" + formatter.simpleListToString(value) + "]"; }
    protected String escape(String value) {
        if (value == null) { return ""; }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    protected interface Getter<E> {
        Object getPrimaryKey(E obj);
    }

    public abstract String __$$__getName();
    /**
     * Both setters must run before any method that touches supporter or formatter.
     */
    public void __$$__setSupporter(LitEzSupporter supporter) { this.supporter = supporter; }
    public void __$$__setFormatter(EntityFormatter<T> formatter) { this.formatter = formatter; }

}
