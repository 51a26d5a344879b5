/*
 * Classifies one annotated field's declared type as a simple value, an enum or a linked entity,
 * after unwrapping one level of array or generic container. All checks run from the constructor,
 * so a parser exists only for a type that passed them; failures throw a RuntimeException tagged
 * with the entity and field name. The entity check relies on the static entityTypeList, so every
 * entity must be registered through addEntityType before a TypeParser for a field of that type is
 * constructed. FieldInfo reads the results through the getters.
 */
package com.soltetor.litez.compiler.processor.parser;

import com.soltetor.litez.annotations.entity.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

public class TypeParser {
    VariableElement type;
    String entityName;
    String name;
    /**
     * Its keys are the boxed wrapper names and java.lang.String, so a primitive name such as "int"
     * is not matched by checkSimpleType.
     */
    private final static Map<String, String> typeMap;
    static {
        typeMap  = new HashMap<>();
        typeMap.put(String.class.getName(),       "text");
        typeMap.put(Integer.class.getName(),      "integer");
        typeMap.put(Long.class.getName(),         "bigint");
        typeMap.put(Short.class.getName(),        "smallint");
        typeMap.put(Byte.class.getName(),         "tinyint");
        typeMap.put(Boolean.class.getName(),      "boolean");
        typeMap.put(Float.class.getName(),        "float");
        typeMap.put(Double.class.getName(),       "double");
    }
    private final static List<String> originTypeList;
    static {
        originTypeList = new ArrayList<>();
        originTypeList.add(int.class.getName());
        originTypeList.add(long.class.getName());
        originTypeList.add(short.class.getName());
        originTypeList.add(byte.class.getName());
        originTypeList.add(boolean.class.getName());
        originTypeList.add(float.class.getName());
        originTypeList.add(double.class.getName());
    }
    /**
     * Shared registry of entity qualified names consulted by checkEntityType; filled only through
     * addEntityType.
     */
    private final static List<String> entityTypeList = new ArrayList<>();

    boolean isSimpleType = false;
    String typeStr;
    String sqlType = null;
    /**
     * Starts equal to typeStr and is narrowed to the element type: "java.lang.String[]" or
     * "java.util.List<java.lang.String>" both become "java.lang.String".
     */
    String realTypeStr;

    boolean isEnumType = false;
    /**
     * Index 0 holds the qualified prefix and index 1 the simple name; filled only when
     * checkEnumType matches.
     */
    String[] enumFullName = new String[2];

    boolean isEntityType = false;
    EntityClassParser entityTypeParser = null;
    /**
     * The linked entity's key field whose value stands in for the entity in this column.
     */
    FieldInfo entityTypePk = null;

    private boolean isArray = false;
    private boolean isContainer = false;
    private String  containerType = null;


    public TypeParser(VariableElement type,String entityName){
        this.type = type;
        this.entityName = entityName;
        this.name = type.getSimpleName().toString();

        this.typeStr = type.asType().toString();
        realTypeStr = typeStr;

        onParse();
    }

    private void onParse(){
        // Array and container checks must run first because they set realTypeStr, which every
        // later check reads.
        checkArrayType();
        checkContainerType();
        if(isArray && isContainer){
            throwExp("数组和容器不能嵌套");
        }
        // Simple, enum and entity are tried in that order and the first match wins; a type
        // matching none throws.
        if(!checkSimpleType()){
            if(!checkEnumType()){
                if(!checkEntityType()){
                    throwExp("不支持的类型"+realTypeStr+","+typeStr);
                }
            }
        }
    }

    private boolean checkSimpleType(){
        if(typeMap.containsKey(realTypeStr)){
            sqlType = typeMap.get(realTypeStr);
            isSimpleType = true;
            return true;
        }
        return false;
    }

    private boolean checkEntityType(){
        if(entityTypeList.contains(realTypeStr)){
            Link link = type.getAnnotation(Link.class);
            if(link == null){
                throwExp("Entity类型的字段必须加上@Link注解");
            }
            entityTypeParser = EntityClassParser.getParser(realTypeStr);
            String entityTypePkStr = new AnnotationInfo(link).getValue("primaryKey");
            if(entityTypePkStr.isEmpty()){
                // With no primaryKey given, the first primary key that is not the auto-increment
                // column is chosen.
                if(!entityTypeParser.getPrimaryKeys().isEmpty()){
                    for(FieldInfo pk : entityTypeParser.getPrimaryKeys()){
                        if(!pk.equals(entityTypeParser.getAutoInc())){
                            entityTypePk = pk;
                            break;
                        }
                    }
                    if(entityTypePk == null){
                        entityTypePk = entityTypeParser.getInfoOfField(entityTypePkStr);
                    }
                    if(entityTypePk == null){
                        throwExp("没有找到可用的主键，请为 <"+ entityTypeParser.getEntityFullName() +
                                "> 或其父类设置一个非自增的主键");
                    }
                }else{
                    throwExp("这个Entity类型的字段没有任何主键");
                }
            }else{
                // An explicit primaryKey is resolved by field name on the linked entity and must
                // exist.
                entityTypePk = entityTypeParser.getInfoOfField(entityTypePkStr);
                if(entityTypePk == null){
                    throwExp("不存在的主键 <"+entityTypePkStr+">");
                }
            }
            // Also rejects an explicitly named key that is the auto-increment column.
            if(entityTypePk.equals(entityTypeParser.getAutoInc())){
                throwExp("Link Entity时不能将自增列作为Link值,将它的@Link注解的primaryKey值设置为其他的主键列");
            }
            if(entityTypePk.getRealType() == null){
                throwExp("不支持使用枚举或Entity类型作为Link的主键");
            }
            isEntityType = true;
            return true;
        }
        return false;
    }

    public boolean checkEnumType(){
        TypeElement enumElement;
        if((enumElement = EnumParser.getSupportedEnumMap().get(realTypeStr)) != null){
            enumFullName[1] = enumElement.getSimpleName().toString();
            String fullName = enumElement.getQualifiedName().toString();
            // For "com.a.Color" the simple name "Color" (5 chars) leaves 11 - 5 - 1 = 5
            // characters, giving "com.a"; a nested enum "com.a.Outer.Color" gives "com.a.Outer".
            enumFullName[0] = fullName.substring(0,fullName.length() - enumFullName[1].length() - 1);
            isEnumType = true;
            return true;
        }
        return false;
    }

    private void checkArrayType() {
        int i = typeStr.indexOf("[]");
        // "int[]" has one "[]" at index 3, so first and last match and realTypeStr becomes "int";
        // "int[][]" gives different indexes and throws; no brackets gives -1 twice and leaves
        // isArray false.
        if(i == typeStr.lastIndexOf("[]")){
            isArray = i > -1;
            if(isArray){
                realTypeStr = typeStr.substring(0,typeStr.indexOf("[]"));
            }
        }else if(i != -1){
            throwExp("不能使用复杂数组类型");
        }
    }

    private void checkContainerType() {
        // Splitting at the first "<" gives "java.util.List" and "java.lang.String>"; the trailing
        // ">" is cut off below.
        String[] splitType = typeStr.split("<",2);
        if(splitType.length == 1){
            isContainer = false;
            return;
        }
        Class<?> klass;
        try {
            // The raw type must be loadable by the processor's class loader; a class it cannot
            // load throws.
            klass = Class.forName(splitType[0]);
            if(!isContainer(klass)){
                throwExp("使用了未实现 List 或 Set 的容器"+typeStr);
            }
            realTypeStr = splitType[1].substring(0,splitType[1].length()-1);
            containerType = splitType[0];
            isContainer = true;
        } catch (ClassNotFoundException e) {
            throwExp("使用了不支持或自定义的泛型类，");
        }
    }

    private boolean isContainer(Class<?> klass) {
        // Walks the interface hierarchy recursively, so ArrayList qualifies through List,
        // Collection and then Iterable.
        for(Class<?> anInterface : klass.getInterfaces()){
            if(anInterface.equals(Iterable.class)){
                return true;
            }
            if(isContainer(anInterface)){
                return true;
            }
        }
        return false;
    }

    private void throwExp(String msg){
        // Appends the entity and field names so the compile error points at the offending field.
        throw new RuntimeException(msg+",\n位于 <"+entityName+"> 中的 <"+name+">");
    }

    public String getSqlType() {
        return sqlType;
    }

    public String[] getEnumFullName() {
        return enumFullName;
    }

    public VariableElement getType() {
        return type;
    }
    public static void addEntityType(TypeElement entity){
        entityTypeList.add(entity.getQualifiedName().toString());
    }

    public boolean isArray() {
        return isArray;
    }

    public boolean isContainer(){
        return isContainer;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getName() {
        return name;
    }

    public boolean isSimpleType() {
        return isSimpleType;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public boolean isEnumType() {
        return isEnumType;
    }

    public boolean isEntityType() {
        return isEntityType;
    }

    public EntityClassParser getEntityTypeParser() {
        return entityTypeParser;
    }

    public FieldInfo getEntityTypePk(){
        return entityTypePk;
    }

    public String getContainerType() {
        return containerType;
    }
}
