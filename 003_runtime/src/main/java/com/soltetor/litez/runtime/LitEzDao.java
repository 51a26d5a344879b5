/*
 * Base for generated data-access objects that turn entities into SQL text through an
 * EntityFormatter and run it over the LitEzSupporter's connection. Both collaborators are injected
 * through the __$$__ setters and must be set before any do* method runs. Inserts append the
 * entity's value text to a caller-supplied prefix and return generated keys. Updates pick a
 * single-row statement or one CASE-based statement for many rows, and reads map a scrollable
 * result set into a caller-sized array. A mutable merge list collects entities between
 * startMergeEntities and getMergedEntities.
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

    public abstract String __$$__getName();

    protected LitEzSupporter supporter;
    public void __$$__setSupporter(LitEzSupporter supporter) {
        this.supporter = supporter;
    }

    protected EntityFormatter<T> formatter;
    public void __$$__setFormatter(EntityFormatter<T> formatter) {
        this.formatter = formatter;
    }

    /**
     * The insert text must end where the entity's value text can follow directly; the statement is
     * prepared for generated-key retrieval, so the returned result set holds any keys the database
     * created.
     */
    protected final ResultSet doInsert(String insert, T entity) throws SQLException {
        PreparedStatement stmt = supporter.getStmt(insert + formatter.valuesOf(entity), true);
        stmt.executeUpdate();
        return stmt.getGeneratedKeys();
    }

    /**
     * Copies rows into arr from index 0 starting at the first row, which needs a scrollable result
     * set such as getStmt gives for non-insert statements. arr must have a slot per row; slots
     * past the last row stay as given, and a null or empty result returns arr untouched. SQL
     * errors surface as RuntimeException.
     */
    protected T[] resultSetToEntityArray(ResultSet resultSet, T[] arr) {
        int i = 0;
        try {
            if (resultSet != null && resultSet.first()) {
                do {
                    arr[i] = formatter.resultSetToEntity(resultSet);
                    i++;
                } while (resultSet.next());
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return arr;
    }

    /**
     * Builds one statement updating many rows: each column except the auto-increment one gets a
     * CASE choosing the value by primary key. For entities with keys K1 and K2 and a column called
     * name, the clause is "name = case when K1 then V1 when K2 then V2 else name end,\n".
     */
    protected final String getLongUpdateSql(T[] t, String name) {
        StringBuilder sql = new StringBuilder("update " + name + " set ");
        for (int i = 0; i < formatter.getColumnCount(); i++) {
            if (formatter.getAutoIncIndex() == null || i != formatter.getAutoIncIndex()) {
                String columnName = formatter.getNameOf(i);
                StringBuilder cases = new StringBuilder().append(columnName).append(" = ").append("case");
                for (T value : t) {
                    String when = formatter.getPrimaryKeyValue(value);
                    cases.append(" when ").append(when).append(" then ").append(formatter.getValueOrDefaultOf(value, i));
                }
                // The else branch keeps a row's current value when no key condition matches.
                cases.append(" else ").append(columnName).append(" end");
                cases.append(",\n");
                sql.append(cases);
            }
        }
        // 去掉最后一列后的逗号，自增列可能是最后一列
        sql.deleteCharAt(sql.length() - 2);
        // The where clause limits the statement to the given entities, e.g. "(K1) or (K2)".
        sql.append(" where ").append(formatter.getPrimaryKeyValues(t));
        return sql.toString();
    }

    /**
     * Sets every column, auto-increment included, in one clause list, e.g. "update t set a = 1,b =
     * 'x' where K" for key condition K.
     */
    protected final String getSingleUpdateSql(T t, String name) {
        StringBuilder stmt = new StringBuilder("update " + name);
        StringBuilder sets = new StringBuilder(" set ");
        for (int i = 0; i < formatter.getColumnCount(); i++) {
            sets.append(formatter.getNameOf(i)).append(" = ").append(formatter.getValueOrDefaultOf(t, i));
            if (i < formatter.getColumnCount() - 1) {
                sets.append(",");
            }
        }
        stmt.append(sets).append(" where ").append(formatter.getPrimaryKeyValue(t));
        return stmt.toString();
    }

    @SafeVarargs
    protected final int doUpdate(String name, T... t) throws SQLException {
        String sql = "";
        if (t.length == 0) {
            return 0;
        } else if (t.length == 1) {
            for (T entity : t) {
                sql = getSingleUpdateSql(entity, name);
            }
        } else {
            sql = getLongUpdateSql(t, name);
        }
        return doUpdateDelete(sql);
    }

    /**
     * Same choice as the varargs overload, keyed on the collection size.
     */
    protected final int doUpdate(String name, Collection<T> t) throws SQLException {
        String sql = "";
        if (t.isEmpty()) {
            return 0;
        } else if (t.size() == 1) {
            for (T entity : t) {
                sql = getSingleUpdateSql(entity, name);
            }
        } else {
            sql = getLongUpdateSql((T[]) t.toArray(), name);
        }
        return doUpdateDelete(sql);
    }

    /**
     * Runs any update or delete text through a non-insert statement and returns its affected row
     * count.
     */
    protected final int doUpdateDelete(String sql) throws SQLException {
        return supporter.getStmt(sql, false).executeUpdate();
    }

    /**
     * Replaces the merge list with a new empty one, dropping anything added earlier.
     */
    protected final void startMergeEntities() {
        mergedEntities = new ArrayList<>();
    }

    /**
     * Accumulates entities across addMergeEntity calls until the next startMergeEntities; shared
     * by the three merge methods.
     */
    List<T> mergedEntities = new ArrayList<>();
    @SafeVarargs
    protected final void addMergeEntity(T... t) {
        mergedEntities.addAll(Arrays.asList(t));
    }
    /**
     * List.toArray fills arr if it is big enough and otherwise allocates a new array of the same
     * runtime type, so a zero-length arr is enough.
     */
    protected T[] getMergedEntities(T[] arr) {
        return mergedEntities.toArray(arr);
    }

}
