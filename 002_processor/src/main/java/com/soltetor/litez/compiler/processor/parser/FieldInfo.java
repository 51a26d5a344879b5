/*
 * Builds the processor's model of one entity field: its name, Java type, column metadata,
 * migration sign, and how generated code reads and writes it. Type classification is handed to a
 * TypeParser built in the constructor, which throws for unsupported types, so a FieldInfo only
 * exists for a recognised type. The annotation map must be supplied through setAnnotationInfoMap
 * before checkSign, getColumnName, getDefaultValue or isNullable read it. setGetter, setSetter and
 * setConstructorIndex match candidate methods or constructor parameters against the field, and
 * getGetter/getSetter then turn the result into code fragments.
 */
package com.soltetor.litez.compiler.processor.parser;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.ColumnDefine;
import com.soltetor.litez.annotations.entity.PrimaryKey;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

public class FieldInfo {
    public enum Access{
        byField,
        byMethod
    }
    /**
     * Keyed by annotation simple class name, as getAnnotationInfo looks it up; replaced wholesale
     * by setAnnotationInfoMap.
     */
    private Map<String, AnnotationInfo> annotationInfoMap = new HashMap<>();

    private final String name;
    private String javaType;
    /**
     * Key is the field name or accessor method name; the Access value decides whether
     * getGetter/getSetter render it as a field reference or a call. Null means no accessor has
     * been found yet.
     */
    private Map.Entry<String, Access> getter = null;
    private Map.Entry<String, Access> setter = null;
    String tableSign;
    /**
     * Stays empty until checkSign succeeds.
     */
    String sign = "";
    boolean tableSignAsPrefix;
    String entityName;
    /**
     * Position of the matching constructor parameter; -1 means none matched or setConstructorIndex
     * was given null.
     */
    int constructorIndex = -1;

    /**
     * Qualified names of the boxed wrappers and String mapped to SQL type names; getSqlType looks
     * up the full javaType here.
     */
    private final static Map<String, String> typeMap;
    static {
        typeMap = new HashMap<>();
        typeMap.put(String.class.getName(),       "text");
        typeMap.put(Integer.class.getName(),      "integer");
        typeMap.put(Long.class.getName(),         "bigint");
        typeMap.put(Short.class.getName(),        "smallint");
        typeMap.put(Byte.class.getName(),         "tinyint");
        typeMap.put(Boolean.class.getName(),      "boolean");
        typeMap.put(Float.class.getName(),        "float");
        typeMap.put(Double.class.getName(),       "double");
    }
    private final static List<String> originTypeList = new ArrayList<>();
    static {
        originTypeList.add(int.class.getName());
        originTypeList.add(long.class.getName());
        originTypeList.add(short.class.getName());
        originTypeList.add(byte.class.getName());
        originTypeList.add(boolean.class.getName());
        originTypeList.add(float.class.getName());
        originTypeList.add(double.class.getName());
    }
    private final static List<String> entityTypeList = new ArrayList<>();
    /**
     * When set, getSqlType returns it ahead of every other rule.
     */
    private String specialSqlType = null;
    TypeParser typeParser;

    FieldInfo(VariableElement field,
              String entityName,
              String tableSign,
              boolean tableSignAsPrefix) {
        this.name = field.getSimpleName().toString();
        this.javaType = field.asType().toString();
        this.tableSign = tableSign;
        this.tableSignAsPrefix = tableSignAsPrefix;
        this.entityName = entityName;
        //如果字段修饰符为public添加默认setter/getter
        if(field.getModifiers().contains(Modifier.PUBLIC)){
            getter = new AbstractMap.SimpleEntry<>(name,Access.byField);
            setter = new AbstractMap.SimpleEntry<>(name,Access.byField);
        }
        // Runs the type checks immediately, so an array of arrays, an unknown generic or an
        // unlinked entity fails here with a RuntimeException naming the entity and field.
        typeParser = new TypeParser(field,entityName);
    }

    public void setAnnotationInfoMap(Map<String, AnnotationInfo> annotationInfoMap) {
        this.annotationInfoMap = annotationInfoMap;
    }

    public void checkSign(){
        AnnotationInfo signAnno = getAnnotationInfo(AutoMigrationSign.class);
        // A missing @AutoMigrationSign or an empty value stops processing with a RuntimeException
        // naming the entity and field.
        if(signAnno == null || signAnno.getValue().isEmpty()){
            throw new RuntimeException("必须为所有字段添加 @AutoMigrationSign 注解\n位于 Entity<"+
                    entityName+">,Field<"+name+">");
        }else{
            if(tableSignAsPrefix){
                // With tableSign "usr" and annotation value "a1", the sign becomes "usr_a1".
                sign = tableSign+"_"+signAnno.getValue();
            }else{
                sign = signAnno.getValue();
            }
        }
    }

    //尝试寻找getter
    public void setGetter(List<ExecutableElement> methods){
        // An already set getter (a public field) is kept. Field "age" looks for "getAge"; a
        // java.lang.Boolean field also takes "isAge".
        if(getter != null) return;
        for(ExecutableElement method : methods){
            String first = String.valueOf(name.charAt(0));
            String Name = name.replaceFirst(first,first.toUpperCase());
            String getter = "get"+Name;
            // Because the candidate is rebuilt for every method, a method named getAge is still
            // tested as getAge, while each other method is tested against isAge.
            if(Objects.equals(javaType,Boolean.class.getName()) && !getter.equals(method.getSimpleName().toString())){
                getter = "is"+Name;
            }
            String returns = method.getReturnType().toString();
            // For array fields the brackets are stripped from the return type before the
            // comparisons below.
            if(isArrayType()){
                returns = returns.replace("[]","");
            }
            // The name must match and the return type must equal the field type, the joined enum
            // name (for example "com.a" and "Color" give "com.a.Color"), or the linked entity's
            // qualified name; the first method passing both wins and ends the search.
            if(getter.equals(method.getSimpleName().toString()) && (
                    returns.equals(javaType) ||
                            returns.equals(String.join(".",getEnumFullName())) ||
                            (isEntityType() && returns.equals(getEntityTypeParser().getParsingElement()
                                    .getQualifiedName().toString()))
            )){
                this.getter = new AbstractMap.SimpleEntry<>(getter,Access.byMethod);
                return;
            }
        }
    }

    public void setConstructorIndex(ExecutableElement constructor){
        if(constructor == null) return;
        List<? extends VariableElement> parameters = constructor.getParameters();
        // A parameter counts only when both its name and type match the field; there is no break,
        // so if several parameters match, the last index is kept.
        for(int i = 0 ; i < parameters.size() ; i++){
            VariableElement param = parameters.get(i);
            String paramType = param.asType().toString();
            if ((paramType.equals(javaType)
                        || paramType.equals(getEnumFullName()[0] + "." + getEnumFullName()[1])
                        || (isEntityType() && paramType.equals(getEntityTypeParser().entityName)))
                    && name.equals(param.getSimpleName().toString())) {
                constructorIndex = i;
            }
        }
    }

    //尝试寻找setter
    public void setSetter(List<ExecutableElement> methods){
        if(setter != null) return;
        for(ExecutableElement method : methods){
            String first = String.valueOf(name.charAt(0));
            String setter = "set"+name.replaceFirst(first,first.toUpperCase());
            // Only single-argument methods can be setters, which also keeps get(0) below from
            // failing.
            if(method.getParameters().size() != 1){
                continue;
            }
            String paramType = method.getParameters().get(0).asType().toString();
            if(isArrayType()){
                paramType = paramType.replace("[]","");
            }
            // Uses the same three accepted types as setGetter, checked against the parameter type;
            // the first match is stored as a method setter.
            if(setter.equals(method.getSimpleName().toString()) && (
                    paramType.equals(javaType) ||
                            paramType.equals(String.join(".",getEnumFullName())) ||
                            (isEntityType() && paramType.equals(getEntityTypeParser().getParsingElement()
                                    .getQualifiedName().toString()))
            )){
                this.setter = new AbstractMap.SimpleEntry<>(setter,Access.byMethod);
                return;
            }
        }
    }

    public String getGetter() {
        if(getter == null){
            return null;
        }
        // A public field yields "age"; a found method yields "getAge()".
        if(getter.getValue() == Access.byField){
            return getter.getKey();
        }
        return getter.getKey()+"()";
    }

    @SuppressWarnings("SpellCheckingInspection")
    public String getSetter(String value) {
        if(setter == null){
            return null;
        }
        // For value "v", a public field yields "age = v" and a method setter yields "setAge(v)";
        // null is returned when no setter was found.
        if(setter.getValue() == Access.byField){
            return setter.getKey()+" = "+value;
        }
        if(setter.getValue() == Access.byMethod){
            return setter.getKey()+"("+value+")";
        }
        return null;
    }

    public boolean hasGetter(){
        return getter != null;
    }

    public boolean hasSetter(){
        return setter != null;
    }

    public AnnotationInfo getAnnotationInfo(Class klass){
        return annotationInfoMap.get(klass.getSimpleName());
    }

    /**
     * Rules are tried in order: explicit override, enum stored as the String mapping ("text"), a
     * linked entity taking its primary key field's SQL type, then a lookup of the full javaType,
     * which returns null for names not in the map.
     */
    public String getSqlType(){
        if(specialSqlType != null){
            return specialSqlType;
        }
        if(isEnumType()){
            return typeMap.get(String.class.getName());
        }
        if(isEntityType()){
            return getEntityTypePk().getSqlType();
        }
        return typeMap.get(javaType);
    }

    public String getSqlType(Class<?> javaType){
        return typeMap.get(javaType.getName());
    }

    public String getJavaType() {
        return javaType;
    }

    public String getRealType() {
        return typeParser.realTypeStr;
    }

    public String getColumnName(){
        AnnotationInfo define = getAnnotationInfo(ColumnDefine.class);
        String sqlName = getName();
		if(define != null){
			sqlName = define.getValue("name");
		}
        // A ColumnDefine name of "" falls back to the field name, so the column is named after the
        // field unless a non-empty name is given.
        return sqlName.isEmpty() ? getName() : sqlName;
	}
	
	public String getSign(){
		return sign;
	}

    public String getDefaultValue() {
        AnnotationInfo define = getAnnotationInfo(ColumnDefine.class);
        String value = "";
        if(define != null){
            value = define.getValue("defaultValue");
        }
        return value;
    }

    public boolean isNullable(){
        // A primary key is never nullable, whatever ColumnDefine says.
        if(getAnnotationInfo(PrimaryKey.class) != null){
            return false;
        }
        AnnotationInfo define = getAnnotationInfo(ColumnDefine.class);
        if(define != null){
            // Boolean.parseBoolean is true only for "true" in any case, so any other notNull value
            // leaves the column nullable; with no ColumnDefine it is nullable too.
            return !Boolean.parseBoolean(define.getValue("notNull"));
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public String toString() {
        return name;
    }

    public String[] getEnumFullName() {
        return typeParser.getEnumFullName();
    }

    public static void addEntityType(TypeElement entity){
        entityTypeList.add(entity.getQualifiedName().toString());
    }

    public EntityClassParser getEntityTypeParser(){
        return typeParser.getEntityTypeParser();
    }

    public FieldInfo getEntityTypePk(){
        return typeParser.getEntityTypePk();
    }

    public boolean isSimpleType() {
        return typeParser.isSimpleType();
    }

    public boolean isEntityType() {
        return typeParser.isEntityType();
    }

    public boolean isEnumType() {
        return typeParser.isEnumType();
    }

    public boolean isArrayType(){
        return typeParser.isArray();
    }

    public boolean isContainer(){
        return typeParser.isContainer();
    }

    public String getContainerType(){
        return typeParser.getContainerType();
    }

    public int getConstructorIndex() {
        return constructorIndex;
    }

    public void setSpecialSqlType(String specialSqlType) {
        this.specialSqlType = specialSqlType;
    }
}
