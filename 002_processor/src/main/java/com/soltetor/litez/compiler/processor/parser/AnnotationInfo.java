/*
 * Turns an annotation's toString text into its simple name plus a map from attribute names to
 * value strings with braces and quotes removed. Query gets its own parser so the whole sql string
 * stays one value. getValueOf reads a single attribute straight from an annotation without
 * building the map.
 */
package com.soltetor.litez.compiler.processor.parser;

import com.soltetor.litez.annotations.dao.Query;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationInfo {
    private final String strAnno;
    private final String name;
    private final Map<String, String> valuesMap = new HashMap<>();

    public AnnotationInfo(Annotation anno) {
        this(anno.toString());
    }

    public AnnotationInfo(String strAnno) {
        this.strAnno = strAnno;
        // The name is the last dotted segment before the first parenthesis, so @com.x.Query(...)
        // gives Query.
        String[] fullName = strAnno.split("\\(")[0].split("\\.");
        name = fullName[fullName.length - 1];

        if (name.equals(Query.class.getSimpleName()))
            parseQueryValue();
        else
            parseValue();
    }

    /**
     * Splitting on '=' leaves each middle piece as "previous value, next key", which the loop cuts
     * at its last comma-space. Trace: a=1, b={x, y} gives pieces a | 1, b | {x, y}, so the map
     * holds a=1 and b=x, y. With no '=' the whole stripped text goes under value.
     */
    private void parseValue() {
        String allValue = strAnno.split("\\(", 2)[1];
        List<String> valuesTemp = Arrays.asList(allValue.substring(0, allValue.length() - 1).split("="));
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        String first = valuesTemp.get(0).replaceAll("[{}\"]", "");
        if (valuesTemp.size() == 1)
            valuesMap.put("value", first);
        else {
            keys.add(first);
            for (int i = 1; i < valuesTemp.size() - 1; i++) {
                String str = valuesTemp.get(i);
                int sp = str.lastIndexOf(", ");
                values.add(str.substring(0, sp).replaceAll("[{}\"]", ""));
                keys.add(str.substring(sp + 2).replaceAll("[{}\"]", ""));
            }
            values.add(valuesTemp.get(valuesTemp.size() - 1).replaceAll("[{}\"]", ""));

            for (int i = 0; i < keys.size(); i++)
                valuesMap.put(keys.get(i), values.get(i));
        }
    }

    private void parseQueryValue() {
        String valueStr = strAnno.split("\\(", 2)[1];
        // Splitting only at the first =" keeps sql text holding '=' whole; sql="select 1" maps sql
        // to select 1, and text without =" maps to an empty value.
        String[] arr = valueStr.substring(0, valueStr.length() - 1).split("=\"", 2);
        String value = "";
        if (arr.length > 1)
            value = arr[1].substring(0, arr[1].length() - 1);
        valuesMap.put(arr[0], value);
    }

    public String getValue(String name) {
        return valuesMap.get(name);
    }

    public String getValue() {
        return valuesMap.get("value");
    }

    public static <T extends Annotation> String getValueOf(T annotation, String name) {
        String strAnno = annotation.toString();
        String allValues = strAnno.split("\\(")[1];
        // Prefixing ", " lets the first attribute match like the rest, and the index lands just
        // after name=. Trace: entity=com.x.User.class, n=2) yields com.x.User.class, cut at the
        // next comma and stripped of a closing parenthesis.
        int index = (", " + allValues).indexOf(", " + name + "=") + name.length() + 1;
        String value = allValues.substring(index).split(",", 2)[0];
        if(value.endsWith(")")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public Collection<String> getValues() {
        return valuesMap.values();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + ", " + this.valuesMap + "}";
    }
}
