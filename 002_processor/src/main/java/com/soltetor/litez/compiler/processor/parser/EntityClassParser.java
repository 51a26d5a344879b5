/*
 * Parses a class carrying @Entity into column metadata and a create-table statement for it. The
 * constructor reads the class annotation, checks its sign against every parser already registered,
 * then registers itself in a static map. onParse then picks the builder constructor before walking
 * the class and its superclasses for fields. Accepted fields start as null placeholders in
 * fieldMap and are filled by parseField, at once for primary keys and later through
 * getInfoOfField. Each time no placeholder is left, setCreateTableSQL rebuilds the statement from
 * fieldMap, primaryKeys and autoInc.
 */
package com.soltetor.litez.compiler.processor.parser;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.Builder;
import com.soltetor.litez.annotations.entity.ColumnDefine;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.Ignored;
import com.soltetor.litez.annotations.entity.Link;
import com.soltetor.litez.annotations.entity.PrimaryKey;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;

// 对有 @Entity 注解的类进行的解析
public class EntityClassParser extends AbstractClassParser{

    /**
     * Registry of every constructed parser, keyed by entity.toString(); sign() scans it for
     * clashes and getParser looks entries up in it.
     */
    static Map<String,EntityClassParser> entityClassParserMap = new HashMap<>();

    AnnotationInfo classAnnoInfo;
    List<VariableElement> foundFields = new ArrayList<>();
    Map<VariableElement,FieldInfo> fieldMap = new LinkedHashMap<>();
    /**
     * Accepted fields grouped by the class that declares them, superclasses included;
     * getInfoOfField searches it by simple field name.
     */
    Map<TypeElement,List<VariableElement>> entityFieldsMap = new HashMap<>();
    List<FieldInfo> primaryKeys = new ArrayList<>();
    /**
     * The primary key marked autoIncrement; a later such key overwrites it.
     */
    FieldInfo autoInc = null;
    String createTableSQL = "";
    String entityName;
    String entityFullName;
    String sign = "";
    boolean signAsPrefix = false;
    /**
     * Constructor used to set fields that lack a setter; chosen by setBuilder and null when it
     * finds none.
     */
    ExecutableElement builder = null;

    /**
     * Collects inaccessible fields across the findFields recursion; since superclasses are scanned
     * first, the first class holding such a field raises the error.
     */
    private List<VariableElement> cannotAccess = new ArrayList<>();  //保存为获取setter和getter而报错的字段List

    public EntityClassParser(TypeElement entity) {
        super(entity);
        classAnnoInfo = new AnnotationInfo(entity.getAnnotation(Entity.class));

        supportedAnnotation.add(ColumnDefine.class);
        supportedAnnotation.add(PrimaryKey.class);
        supportedAnnotation.add(AutoMigrationSign.class);
        supportedAnnotation.add(Link.class);

        entityName = entity.getSimpleName().toString();
        entityFullName = entity.getQualifiedName().toString();
        // Runs before this parser is put into entityClassParserMap, so the duplicate-sign scan
        // never compares the parser with itself.
        sign();

        entityClassParserMap.put(entity.toString(),this);
        TypeParser.addEntityType(entity);    //为 TypeParser 添加该实体类型
    }

    @Override
    public void onParse(){
        // The builder is chosen first because isFieldAccessible falls back on its parameters and
        // parseField records each field's index in it.
        setBuilder(getConstructors(parsingElement,ele ->
                ele.getModifiers().contains(Modifier.PUBLIC)));
        findFields(parsingElement);
    }


    //递归查找父类中的字段
    private void findFields(TypeElement element){
        // Recursing before reading this class's own fields puts superclass fields first in
        // foundFields and fieldMap, and so first among the columns; recursion stops at a direct
        // subclass of Object.
        TypeElement superClass = (TypeElement)((DeclaredType)element.getSuperclass()).asElement();
        if(!superClass.getQualifiedName().toString().equals(Object.class.getName())) {
            findFields(superClass);
        }

        List<VariableElement> fieldList = new ArrayList<>();
        List<VariableElement> fields = getFields(element,null);
        for (VariableElement field : fields) {
            // 如果成员没有 @Ignored 注解
            if (field.getAnnotation(Ignored.class) == null) {
                if (isFieldAccessible(element, field)) {
                    foundFields.add(field);
                    fieldList.add(field);
                    // Each accepted field gets a null placeholder in this insertion-ordered map.
                    // parseField builds the create statement only once no value is null, that is,
                    // after every field has been parsed.
                    fieldMap.put(field, null);

                    PrimaryKey primaryKey = field.getAnnotation(PrimaryKey.class);
                    // Primary keys are parsed at once so primaryKeyCheck can record them; other
                    // fields wait for getInfoOfField.
                    if (primaryKey != null) primaryKeyCheck(primaryKey, parseField(field, element));
                } else {
                    cannotAccess.add(field);
                }
            }
        }

        // Any inaccessible field stops processing here, and the message names those fields
        // separated by commas.
        if(!cannotAccess.isEmpty()){
            StringBuilder list = new StringBuilder();
            for(int i =0;i<cannotAccess.size();i++){
                list.append(cannotAccess.get(i));
                if(i != cannotAccess.size()-1) list.append(", ");
            }
            throw new RuntimeException("无法获取或修改 <"+element
                    +"> 或其父类里的成员变量<" + list + ">。\n" +
                    "将它们设置为 public，或添加相应的 getter 和 setter，或添加到构造方法（多个构造方法需通过@Builder注解指定）的参数列表中\n"
                    +"如果这些变量不是数据表中的列，为它们添加 @Ignore 注解");
        }

        entityFieldsMap.put(element,fieldList);
    }

    /**
     * 根据函数的修饰符及一些特点判断该变量是否直接可被访问
     * @param entity entity类
     * @param field 要判断的变量
     * @return 是否可被访问
     */
    private boolean isFieldAccessible(TypeElement entity,VariableElement field) {
        // A public field needs nothing else; otherwise both a getter and a way to set the field
        // are needed.
        if (field.getModifiers().contains(Modifier.PUBLIC)) return true;   //如果可被公访问

        boolean gettable = false;
        boolean settable = false;

        // 筛选出 public 函数
        List<ExecutableElement> publicMethods = getMethods(entity,ele ->
                ele.getModifiers().contains(Modifier.PUBLIC));

        for (ExecutableElement method:publicMethods) {
            if (method.getModifiers().contains(Modifier.PUBLIC)) {  //如果他是公函数

                String name = field.getSimpleName().toString();
                // The field name is capitalised to form accessor names, e.g. userName gives
                // getUserName, isUserName and setUserName.
                String first = String.valueOf(name.charAt(0));  //首字母
                name = name.replaceFirst(first, first.toUpperCase());  //首字母变大写

                // A getter has no parameters and returns exactly the field's type, compared as
                // type strings; the is prefix is accepted on the same terms as get.
                if (method.getParameters().isEmpty() &&
                        method.getReturnType().toString().equals(field.asType().toString())) {
                    // 如果是无参数的 getter 函数且返回值的类型和该字段的类型相同
                    if(method.getSimpleName().toString().equals("get"+name)){
                        gettable = true;
                    }
                    else if(method.getSimpleName().toString().equals("is"+name)){
                        // 如果为 boolean 类型，则取名为 isXxx 也可被识别为 getter 函数
                        gettable = true;
                    }
                }
                else if(method.getParameters().size() == 1 &&
                        method.getParameters().get(0).asType().toString().equals(field.asType().toString())){
                    // 如果是具有单个参数的 setter 函数且参数的类型和该字段的类型相同
                    if(method.getSimpleName().toString().equals("set"+name)){
                        settable = true;
                    }
                }
            }
        }
        // Without a setter, a builder parameter with both the same type and the same name as the
        // field makes it settable.
        if(!settable && builder != null){    // 如果上述方式都找不到setter，则遍历Builder的参数列表
            for(VariableElement parameter:builder.getParameters()){
                if(parameter.asType().toString().equals(field.asType().toString()) &&
                    parameter.getSimpleName().equals(field.getSimpleName())){
                    settable = true;
                    break;
                }
            }
        }

        // A getter alone or a way to set alone is not enough to accept the field.
        return settable && gettable;
    }

    //保存所有经过一次初始化的FieldInfo
    List<FieldInfo> allInfoOfField = new ArrayList<>();

    public List<FieldInfo> getAllInfoOfField() {
        // Rebuilt whenever its size differs from foundFields, e.g. an empty list against three
        // found fields; entries come from getInfoOfField by simple name.
        if(allInfoOfField.size()!=foundFields.size()){
            allInfoOfField.clear();
            for(VariableElement field : foundFields){
                allInfoOfField.add(getInfoOfField(field.getSimpleName().toString()));
            }
        }

        return allInfoOfField;
    }

    public FieldInfo getInfoOfField(String fieldName) {
        // Returns the first field whose simple name matches, or null when none does; HashMap key
        // order decides which class is searched first.
        for (TypeElement entity : entityFieldsMap.keySet()) {
            for (VariableElement field : entityFieldsMap.get(entity)) {
                if (field.getSimpleName().toString().equals(fieldName)) {
                    FieldInfo info = fieldMap.get(field);   //查找缓存
                    // A null cache entry means the field was not yet parsed or failed parseField's
                    // accessor check, so it is parsed again.
                    if (info == null) {
                        info = parseField(field, entity);
                    }
                    return info;
                }
            }
        }
        return null;
    }

    private FieldInfo parseField(VariableElement field,TypeElement entity){
        // The declaring class, not the entity itself, supplies the owner name and the public
        // methods searched for accessors.
        FieldInfo info = new FieldInfo(field,entity.getQualifiedName().toString(),sign,signAsPrefix);
        info.setConstructorIndex(builder);

        List<ExecutableElement> publicMethods = getMethods(entity,ele ->
                ele.getModifiers().contains(Modifier.PUBLIC));

        info.setGetter(publicMethods);
        info.setSetter(publicMethods);


        //需要有 setter 或能通过构造函数赋值(因为有些变量没有setter赋值，只能通过一个特定的构造函数)，并且有 getter
        if (!(!info.hasSetter() && info.getConstructorIndex() == -1) && info.hasGetter()) {
            // constructorIndex!=-1 说明该字段是通过构造函数赋值的

            Map<String,AnnotationInfo> annotationInfoMap = new HashMap<>();

            // Reached only when the field has a getter and either a setter or a builder parameter
            // (constructor index other than -1); each supported annotation present is stored under
            // its AnnotationInfo name.
            for(Class<? extends Annotation> anno : supportedAnnotation){
                Annotation annotation = field.getAnnotation(anno);
                if(annotation!=null) {
                    AnnotationInfo annotationInfo = new AnnotationInfo(annotation);
                    annotationInfoMap.put(annotationInfo.getName(),annotationInfo);
                }
            }

            info.setAnnotationInfoMap(
                    annotationInfoMap
            );
            info.checkSign();

            // Replacing the null placeholder marks the field parsed; a field failing the check
            // keeps null, which holds back the create statement.
            fieldMap.put(field, info);
        }
        // Rebuilt each time no placeholder is left, so the last such call during parsing leaves
        // the statement in force.
        if(!fieldMap.containsValue(null)) setCreateTableSQL();

        return info;
    }

    private void sign(){
        // Both values come from the @Entity annotation read in the constructor.
        sign = classAnnoInfo.getValue("autoMigrationSign");
        signAsPrefix = Boolean.parseBoolean(classAnnoInfo.getValue("asColumnSignPrefix"));

        //遍历已经解析过的Entity实例，查看Sign是否重复
        for(EntityClassParser classParser : entityClassParserMap.values()){
            // Only parsers constructed earlier are compared, so of two entities with equal signs
            // the second one fails.
            if(classParser.sign.equals(sign)){
                throw new RuntimeException("不同的实体类不能有相同的Sign， 位于<" +
                        entityName + "> 和 <" + classParser.getEntityName() + ">");
            }
        }
    }

    private void primaryKeyCheck(PrimaryKey primaryKey,FieldInfo fieldInfo){
        AnnotationInfo annoInfo = new AnnotationInfo(primaryKey);
        // A String key becomes varchar of the annotation's textSize, e.g. textSize 64 gives
        // varchar(64); this happens before the autoIncrement test, which needs the sql type
        // integer.
        if(fieldInfo.getRealType().equals(String.class.getName())){ //如果字段类型为 String
            fieldInfo.setSpecialSqlType("varchar("+annoInfo.getValue("textSize")+")");
        }

        primaryKeys.add(fieldInfo);

        boolean autoInc = Boolean.parseBoolean(annoInfo.getValue("autoIncrement"));
        if(autoInc && !fieldInfo.getSqlType().equals("integer")){
            throw new RuntimeException("不能设置非整数类型的字段为 autoIncrement 位于 Class <"
                    + parsingElement +"> 的 <"+ fieldInfo.getName() +">");
        }

        if(autoInc) {
            this.autoInc = fieldInfo;
            // The error message states the setter is needed to assign the value generated after
            // insertion.
            if(!this.autoInc.hasSetter()){
                throw new RuntimeException("自增字段必须有一个Setter用于赋予插入后的自增值,\n" +
                        "位于 Class <" + parsingElement+"> 的 <"+ this.autoInc.getName() +">");
            }
        }
        // parseField built the statement before this key was recorded
        if(!fieldMap.containsValue(null)) setCreateTableSQL();
    }

    private void setCreateTableSQL(){
        StringBuilder sql = new StringBuilder(
                "create table if not exists "+parsingElement.getSimpleName()+"(");
        StringBuilder pks = new StringBuilder();
        int i = 0;
        // Values follow fieldMap's insertion order, superclass fields first.
        for(FieldInfo fieldInfo : fieldMap.values()){
            String name = fieldInfo.getColumnName();
            String type = fieldInfo.getSqlType();

            // Array and container fields are stored with the sql type of String.
            if(fieldInfo.isArrayType() || fieldInfo.isContainer()){
                //判断是否为数组类型 并修改相应type为String
                type = fieldInfo.getSqlType(String.class);
            }

            sql.append(
                    String.join(" ",name,type)
            );

            AnnotationInfo annoInfo = fieldInfo.getAnnotationInfo(ColumnDefine.class);
            if(annoInfo != null){
                if(annoInfo.getValue("notNull").equals("true")){
                    sql.append(" not null");
                }

                String defaultValue = annoInfo.getValue("defaultValue");
                if(!defaultValue.isEmpty()){
                    if(fieldInfo.getRealType().equals(String.class.getName()) || fieldInfo.isEnumType()){
                        // Only String and enum defaults are quoted; for example abc becomes default
                        // 'abc'. Other types are appended as written.
                        defaultValue = "'"+defaultValue+"'";
                    }
                    sql.append(" default ").append(defaultValue);
                }

                String binary = annoInfo.getValue("binary");
                // The binary flag is appended only when its text parses as true.
                if(!binary.isEmpty() && Boolean.parseBoolean(binary)){
                    sql.append(" binary ");
                }
            }

            // The auto-increment key gets auto_increment, and a sole primary key column gets
            // unique. The columns of a composite key are unique only together.
            if(fieldInfo.equals(autoInc))
                sql.append(" auto_increment");
            else if(primaryKeys.contains(fieldInfo) && primaryKeys.size() == 1)
                sql.append(" unique");

            // The counter i also walks primaryKeys, filling the key list during the first
            // primaryKeys.size() columns; e.g. keys a and b yield primary key(a,b).
            if(i < primaryKeys.size()) {
                pks.append(primaryKeys.get(i).getColumnName());
                if (i != primaryKeys.size() - 1)  pks.append(',');
            }

            // No comma after the last column; foundFields and fieldMap grow together in
            // findFields, so their sizes match.
            if(i != foundFields.size()-1)
                sql.append(',');
            i++;
        }
        // Example: for class User with key id marked autoIncrement and a second field name, the
        // result is create table if not exists User(id integer auto_increment,name ...,primary
        // key(id)).
        if(!pks.isEmpty()) {
            pks.insert(0, "primary key(");
            sql.append(',').append(pks).append(')');
        }
        sql.append(')');
        createTableSQL = sql.toString();
    }

    private void setBuilder(List<ExecutableElement> constructors) {
        // With several public constructors only the one marked @Builder is used, and a second
        // marked one is an error; with none marked, builder stays null.
        if(constructors.size()>1){
            ExecutableElement builder = null;
            for(ExecutableElement constructor : constructors){
                Builder anno = constructor.getAnnotation(Builder.class);
                if(anno != null){
                    if(builder == null) builder = constructor;
                    else throw new RuntimeException("不能在Entity中声明多个 Builder 构造方法，\n" +
                            "位于 Entity<"+entityName+">");
                }
            }
            if(builder!=null) this.builder = builder;
        }
        else if(constructors.size() == 1){
            // A single constructor becomes the builder without needing the annotation. Without a
            // public constructor, builder stays null.
            builder = constructors.get(0);
        }
    }

    public String getCreateTableSQL() {
        return createTableSQL;
    }

    public List<FieldInfo> getPrimaryKeys() {
        return primaryKeys;
    }

    public static EntityClassParser getParser(String name) {
        return EntityClassParser.entityClassParserMap.get(name);
    }

    public static Map<String, EntityClassParser> getEntityClassParserMap() {
        return entityClassParserMap;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityFullName() {
        return entityFullName;
    }

    public FieldInfo getAutoInc() {
        return autoInc;
    }

    public String getSign() {
        return sign;
    }

    @Override
    public String toString() {
        return "EntityClassParser{" +
                "classAnnoInfo=" + classAnnoInfo +
                ", foundFields=" + foundFields +
                ", primaryKeys=" + primaryKeys +
                ", autoInc=" + autoInc +
                ", createTableSQL='" + createTableSQL + '\'' +
                ", entityName='" + entityName + '\'' +
                ", sign='" + sign + '\'' +
                ", signAsPrefix=" + signAsPrefix +
                ", builder=" + builder +
                '}';
    }

    public int getBuilderParamCount(){
        // Zero when no builder constructor was chosen.
        if(builder==null) return 0;
        else return builder.getParameters().size();
    }
}
