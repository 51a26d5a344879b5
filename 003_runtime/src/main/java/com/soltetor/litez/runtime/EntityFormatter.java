/*
 * Abstract per-entity mapper that turns entity fields into SQL text and result-set rows back into
 * entities. Subclasses supply column names, value literals, primary-key conditions and the
 * auto-increment column index. The final helpers combine these per-entity pieces into multi-entity
 * values lists and where conditions, which callers concatenate into whole statements.
 */
package com.soltetor.litez.runtime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class EntityFormatter<T> {

    public abstract String getNameOf(int index);

    public abstract String getValueOrDefaultOf(T t, int index);

    public abstract String valuesOf(T t);

    public abstract T resultSetToEntity(ResultSet resultSet);

    public abstract String getPrimaryKeyValue(T t);

    public abstract int getColumnCount();

    public abstract Integer getAutoIncIndex();

    public abstract void setGeneratedKeysValue(T t, ResultSet resultSet) throws SQLException;

    /**
     * Always throws, with a message naming the entity and the field that must not be null.
     */
    protected void throwNotnull(String eName, String fName) {
        throw new RuntimeException("Entity<" + eName + ">的 field<" + fName + ">不能为空值");
    }

    @SafeVarargs
    public final String values(T... ts) {
        List<String> values = new ArrayList<>();
        for (T t : ts) {
            values.add(valuesOf(t));
        }
        // List.toString joins elements with ", " inside brackets, so for two entities whose value
        // text is A and B, "[A, B]" becomes "A, B" once the first and last characters are
        // stripped; with no entities the result is an empty string.
        String arrStr = values.toString();
        return arrStr.substring(1, arrStr.length() - 1);
    }

    @SafeVarargs
    public final String getPrimaryKeyValues(T... ts) {
        StringBuilder str = new StringBuilder();
        if (ts.length == 0) {
            str.append("false"); // 没有实体时不匹配任何行
        } else if (ts.length > 1) {
            for (int i = 0; i < ts.length; i++) {
                T t = ts[i];
                // Each key condition is parenthesised and joined with or, so keys K1 and K2 give
                // "(K1) or (K2)" and conditions that contain and keep their grouping.
                str.append("(").append(getPrimaryKeyValue(t)).append(")");
                if (i < ts.length - 1) {
                    str.append(" or ");
                }
            }
        } else {
            // A single entity's condition is returned bare, without parentheses.
            str.append(getPrimaryKeyValue(ts[0]));
        }
        return str.toString();
    }

}
