/*
 * Turns entity objects into SQL literal text and maps rows back to entities; subclasses supply
 * each column's name and literal by index, an entity's key predicate and the row mapper. The final
 * methods build value lists and where clauses from those accessors. A static registry keyed by
 * qualified entity name lets one formatter reach another's, both to load a referenced entity and
 * to flatten a list of them into JSON. Loaded entities are cached per key column and checked
 * before any query.
 */
package com.soltetor.litez.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.boot.json.GsonJsonParser;

public abstract class EntityFormatter<T> {

    /**
     * Keyed by fully qualified entity name; selectEntity and the custom list/array helpers cast
     * the entry to the element type they handle, so each key must map to that type's formatter.
     */
    protected static Map<String, EntityFormatter<?>> formatterMap = new HashMap<>();

    // 数组和容器的值都以同一个 Gson 写成 JSON，不转义 HTML 字符
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Entities already read, keyed by primary-key column name; selectEntity scans these before
     * querying, and clearQueried empties the lists but keeps the keys.
     */
    protected Map<String, List<T>> queriedPrimaryKeysEntities = new HashMap<>();

    // For Format Values, if some value is String, then it must begin with "'" and end with "'"
    protected abstract String getValueOrDefaultOf(T obj, int index);
    protected abstract String getNameOf(int index);

    @SafeVarargs
    public final String values(T... objs) {
        List<String> values = new ArrayList<>();
        for (T obj: objs) { values.add(valuesOf(obj)); }
        // List.toString wraps the items in brackets joined by ", "; stripping the first and last
        // character leaves e.g. (1,'a'), (2,'b'). No objects give an empty string.
        String arrStr = values.toString();
        return arrStr.substring(1, arrStr.length() - 1);
    }
    /**
     * @param obj 需要插入的对象
     * @return 对象对应的sql语句
     */
    protected abstract String valuesOf(T obj);
    public abstract void setGeneratedKeysValue(T obj, ResultSet resultSet) throws SQLException;

    protected abstract <E> E resultSetToEntity(ResultSet resultSet, LitEzSupporter supporter);

    protected <E> E selectEntity(LitEzSupporter supporter, String qualifiedName, String primaryKey,
                                 String value, boolean strValue, int primaryIndex) throws SQLException {
        String literal = strValue ? "'" + escape(value) + "'" : value; // 字符串类型的主键值需转义并加上引号
        // A null string key is bound as empty text; a null non-string key is bound as null.
        String bound = strValue && value == null ? "" : value;

        // 取全名的最后一段作为表名，可能存在表同名的情况
        String[] splitName = qualifiedName.split("\\.");
        String tableName = splitName[splitName.length - 1];

        @SuppressWarnings("unchecked")
        EntityFormatter<E> formatter = (EntityFormatter<E>) formatterMap.get(qualifiedName);

        List<E> primaryKeysEntities = formatter.getQueriedPrimaryKeysEntities(primaryKey);
        if (primaryKeysEntities != null) {
            for (E entity : primaryKeysEntities) {
                // Matching is exact text, so cached literals and this literal must quote and
                // escape alike, e.g. O'Brien as 'O\'Brien' on both sides.
                if (formatter.getValueOrDefaultOf(entity, primaryIndex).equals(literal)) {
                    return entity;
                }
            }
        }

        PreparedStatement stmt = supporter.getStmt("select * from " + tableName + " where " + primaryKey + " = ?", false);
        stmt.setString(1, bound);
        ResultSet resultSet = stmt.executeQuery();
        // first() works because getStmt makes non-insert statements scrollable.
        resultSet.first();
        return formatter.resultSetToEntity(resultSet, supporter);
    }

    protected void clearQueried() {
        // Putting to an existing key changes no map structure, so replacing lists while iterating
        // keySet is allowed.
        for (String s: this.queriedPrimaryKeysEntities.keySet()) {
            this.queriedPrimaryKeysEntities.put(s, new ArrayList<>());
        }
    }

    /**
     * LitEzDao puts the result after where and each key predicate after case when, so each
     * predicate is a full boolean condition.
     */
    @SafeVarargs
    public final String getPrimaryKeyValues(T... objs) {
        StringBuilder str = new StringBuilder();
        if (objs.length == 0) {
            str.append("false"); // 没有实体时不匹配任何行
        } else if (objs.length > 1) {
            for (int i = 0; i < objs.length; i++) {
                T obj = objs[i];
                str.append("(").append(getPrimaryKeyValue(obj)).append(")");
                if (i < objs.length - 1) {
                    str.append(" or ");
                }
            }
        } else {
            str.append(getPrimaryKeyValue(objs[0]));
        }
        return str.toString();
    }
    // return String.valueOf(primitive_value) OR String(with "'" and "'")
    protected abstract String getPrimaryKeyValue(T obj);

    protected abstract int getColumnCount();
    /**
     * Null when there is no auto-increment column; only the multi-row update skips this index.
     */
    protected abstract Integer getAutoIncIndex();

    protected void throwNotnull(String table, String field) {
        throw new RuntimeException("Entity<" + table + ">的 field<" + field + ">不能为空值");
    }

    public static EntityFormatter<?> getFormatter(String qualifiedName) {
        return formatterMap.get(qualifiedName);
    }

    /**
     * Elements go into a String[], so a non-string element raises ArrayStoreException; the writers
     * here store non-null elements as JSON strings. Null or empty input returns null.
     */
    protected String[] parseStrArray(String value) {
        List<?> list = parseList(value);
        if (list == null) { return null; }
        return list.toArray(new String[0]);
    }
    protected List<?> parseList(String value) {
        if (value == null || value.isEmpty()) { return null; }
        GsonJsonParser parser = new GsonJsonParser();
        return parser.parseList(value);
    }

    protected <L> String simpleListToString(Collection<L> value) {
        // 基本数据类型，每个值存为 JSON 字符串，如 "1","2"
        if (value == null || value.isEmpty()) { return ""; }
        StringBuilder str = new StringBuilder();
        Iterator<L> iterator = value.iterator();
        // Counts by size while pulling from the iterator; a null element is written as bare null,
        // others as JSON strings such as "1". No brackets: LitEzDao adds them.
        for (int i = 0; i < value.size(); i++) {
            L l = iterator.next();
            str.append(l == null ? null : gson.toJson(l.toString()));
            if (i < value.size() - 1) {
                str.append(",");
            }
        }
        return str.toString();
    }
    protected <L extends Enum<?>> String listToString(Collection<L> value) {
        // 枚举类型，每个值存为 JSON 字符串，如 "RED","BLUE"
        if (value == null || value.isEmpty()) { return ""; }
        StringBuilder str = new StringBuilder();
        Iterator<L> iterator = value.iterator();
        for (int i = 0; i < value.size(); i++) {
            L l = iterator.next();
            // Enum names are Java identifiers and need no JSON escaping; a null element throws
            // NullPointerException here.
            str.append('"').append(l.name()).append('"');
            if (i < value.size() - 1) {
                str.append(",");
            }
        }
        return str.toString();
    }
    protected <L> String listToString(Collection<L> value, String qualifiedName, int index) {
        // 数组类型, 自定义
        if (value == null || value.isEmpty()) { return ""; }
        List<String> arr = new ArrayList<>();
        @SuppressWarnings("unchecked")
        EntityFormatter<L> formatter = (EntityFormatter<L>) formatterMap.get(qualifiedName);
        for (L l: value) {
            String fieldValue = formatter.getValueOrDefaultOf(l, index);
            // 注意：SQL中字符串应使用单引号，即'，此处去掉两侧引号并还原转义
            if (fieldValue.startsWith("'") && fieldValue.endsWith("'")) {
                // Drops the quotes and undoes escape(), so 'O\'Brien' becomes O'Brien; unquoted
                // literals such as 12 keep their text.
                fieldValue = fieldValue.substring(1, fieldValue.length() - 1).replaceAll("\\\\([\\\\'])", "$1");
            }
            arr.add(fieldValue);
        }
        // Unlike the simple helpers this returns a whole JSON array with brackets, e.g.
        // ["12","O'Brien"].
        return gson.toJson(arr.toArray());
    }

    protected <A> String arrayToString(A[] value) {
        // 基本数据类型，每个值存为 JSON 字符串，如 "1","2"
        if (value == null || value.length == 0) { return ""; }
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            A l = value[i];
            str.append(l == null ? null : gson.toJson(l.toString()));
            if (i < value.length - 1) {
                str.append(",");
            }
        }
        return str.toString();
    }
    protected <A extends Enum<?>> String arrayToString(A[] value) {
        // 枚举类型，每个值存为 JSON 字符串，如 "RED","BLUE"
        if (value == null || value.length == 0) { return ""; }
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            A l = value[i];
            str.append('"').append(l.name()).append('"');
            if (i < value.length - 1) {
                str.append(",");
            }
        }
        return str.toString();
    }
    protected <A> String arrayToString(A[] value, String qualifiedName, int index) {
        // 数组类型, 自定义
        if (value == null || value.length == 0) { return ""; }
        List<String> arr = new ArrayList<>();
        @SuppressWarnings("unchecked")
        EntityFormatter<A> formatter = (EntityFormatter<A>) formatterMap.get(qualifiedName);
        for (A l: value) {
            String fieldValue = formatter.getValueOrDefaultOf(l, index);
            if (fieldValue.startsWith("'") && fieldValue.endsWith("'")) {
                fieldValue = fieldValue.substring(1, fieldValue.length() - 1).replaceAll("\\\\([\\\\'])", "$1");
            }
            arr.add(fieldValue);
        }
        return gson.toJson(arr.toArray());
    }

    @SuppressWarnings("unchecked")
    protected <E> List<E> getQueriedPrimaryKeysEntities(String key) {
        return (List<E>) this.queriedPrimaryKeysEntities.get(key);
    }

    protected String escape(String value) {
        if (value == null) { return ""; }
        // Backslashes must be doubled first, else the backslash added before a quote would be
        // doubled too; a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
