/*
 * Generates, for one @Dao interface, a class named after it with the suffix _Imp that implements
 * the interface and extends the runtime LitEzDao parameterized by the entity. Each annotated
 * method gets a body picked by its @Insert, @Delete, @Update or @Query annotation. The SQL text
 * comes from the Dao parser's table name and the entity parser's field info. The body calls
 * helpers inherited from the superclass (doInsert, doUpdate, the merge methods,
 * resultSetToEntityArray) and uses its supporter and formatter members. The constructor builds the
 * class and writes it right away.
 */
package com.soltetor.litez.compiler.processor.file_builder;

import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.soltetor.litez.annotations.dao.Delete;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;
import com.soltetor.litez.annotations.dao.Update;
import com.soltetor.litez.compiler.processor.parser.DaoClassParser;
import com.soltetor.litez.compiler.processor.parser.EntityClassParser;
import com.soltetor.litez.compiler.processor.parser.EnumParser;
import com.soltetor.litez.compiler.processor.parser.FieldInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

public class DaoImpBuilder extends FileBuilder<DaoClassParser> {

    /**
     * Name of the formatter member that the generated method bodies use.
     */
    String formatter = "formatter";
    /**
     * Name of the local Entity[] variable that the generated merge code declares.
     */
    String merged = "merged";

    public DaoImpBuilder(DaoClassParser parser, Element e) {
        super(parser, e.getSimpleName()+"_Imp", e);
        // onBuilding must run before finish so that every method is on the class builder when the
        // file is written.
        onBuilding();
        finish();
    }

    @Override
    protected void onBuilding() {
        getClassBuilder().addSuperinterface(ClassName.get((TypeElement) e)).superclass(superClass());
        // 添加所有实现方法
        for (MethodSpec method : buildMethods()) {
            getClassBuilder().addMethod(method);
        }
        // 添加获取名字的方法
        getClassBuilder().addMethod(getName());
    }

    // LitEzDao<Book>
    private ParameterizedTypeName superClass(){
        // For a Dao on Book this yields LitEzDao<pkg.Book>, with the package and simple name both
        // taken from the Dao parser.
        return ParameterizedTypeName.get(ClassName.get(runtimePackage, "LitEzDao"), ClassName.get(parser.getEntityPackage(), parser.getTable()));
    }

    // public String __$$__getName(){ return "DaoName"; }
    private MethodSpec getName(){
        // The literal is the Dao element's string form; the generated access method compares it
        // with Class.getName() of the requested Dao.
        return MethodSpec.methodBuilder("__$$__getName")
                .addModifiers(Modifier.PUBLIC).addAnnotation(Override.class)
                .returns(String.class).addStatement("return $S", e).build();
    }

    // 获取所有重载 Dao 方法
    protected List<MethodSpec> buildMethods() {
        List<MethodSpec> methodSpecList = new ArrayList<>();
        // One override is made for each method the Dao parser recorded as annotated, in the
        // iteration order of that map.
        for (ExecutableElement method : parser.getAnnotatedMethods().keySet()) {
            // method
            MethodSpec.Builder builder = MethodSpec.methodBuilder(method.getSimpleName().toString())
                    .addAnnotation(Override.class).addModifiers(Modifier.PUBLIC)
                    .returns(TypeName.get(method.getReturnType()));
            // params
            addParameters(builder, method);
            // content
            addContent(builder, method);

            methodSpecList.add(builder.build());
        }
        return methodSpecList;
    }

    // 添加传入参数列表
    private void addParameters(MethodSpec.Builder builder, ExecutableElement method){
        for (VariableElement parameter : method.getParameters()) {
            builder.addParameter(TypeName.get(parameter.asType()),parameter.getSimpleName().toString());
        }
    }

    // 添加每个方法不同的具体方法内容
    private void addContent(MethodSpec.Builder builder, ExecutableElement method){
        // try block
        builder.beginControlFlow("try");
        // content code
        if(method.getAnnotation(Insert.class) != null) {
            builder.addCode(insertContent(method));
        }else if(method.getAnnotation(Delete.class) != null){
            builder.addCode(deleteContent(method));
        }else if(method.getAnnotation(Update.class) != null){
            builder.addCode(updateContent(method));
        }else if(method.getAnnotation(Query.class) != null){
            builder.addCode(queryContent(method));
        }
        // A method with none of the four annotations gets an empty try block, and only the first
        // match in the order Insert, Delete, Update, Query is used. Any SQLException is rethrown
        // wrapped in a RuntimeException, so the generated methods declare no checked exceptions.
        builder.endControlFlow();
        // catch block
        builder.beginControlFlow("catch ($T e)", SQLException.class)
                .addStatement("throw new $T(e)", RuntimeException.class)
                .endControlFlow();
    }

    private CodeBlock insertContent(ExecutableElement method){

        List<? extends VariableElement> parameters = method.getParameters();

        StringBuilder columns = new StringBuilder();
        // The entity's field list supplies the column names for the insert statement.
        EntityClassParser entityParser = EntityClassParser.getParser(parser.getEntity());
        List<FieldInfo> fieldInfoList = entityParser.getAllInfoOfField();
        int size = fieldInfoList.size();
        for (int i = 0; i < size; i++) {
            FieldInfo fieldInfo = fieldInfoList.get(i);
            // The auto-increment column is left out. For fields id (auto-increment), title and
            // author, columns becomes "title, author".
            if(entityParser.getAutoInc() != null && fieldInfo.equals(entityParser.getAutoInc())){
                continue;
            }
            if(columns.length() > 0) columns.append(", ");
            columns.append(fieldInfo.getColumnName());
        }

        // 拼装 sql
        CodeBlock.Builder code = CodeBlock.builder();
        // For the example above this generates String insert = "insert into Book(title, author)
        // values".
        code.addStatement("String insert = \"insert into $L($L) values\"", parser.getTable(), columns);

        // code for each insert param
        for (VariableElement param : parameters) {
            // A parameter whose type text equals the entity type is inserted once. Any other
            // parameter is walked with a for-each loop, so both arrays and iterable collections of
            // the entity work.
            if(param.asType().toString().equals(parser.getEntity())){
                // 执行单个实体类插入
                code.addStatement(getDoInsert(param.getSimpleName().toString()));
            }else {
                // 遍历子元素执行单个实体类插入
                code.beginControlFlow("for($L entity: $L)", parser.getTable(), param.getSimpleName())
                        .addStatement(getDoInsert("entity"))
                    .endControlFlow();
            }
        }

        return code.build();
    }

    private String getDoInsert(String name){
        // For name book this gives formatter.setGeneratedKeysValue( book, doInsert(insert, book)),
        // which hands the result of doInsert back to the formatter together with the same entity.
        return formatter + ".setGeneratedKeysValue( " + name + ", doInsert(insert, " + name + "))";
    }

    private CodeBlock deleteContent(ExecutableElement method){
        CodeBlock.Builder code = CodeBlock.builder();
        // 判断参数处理
        String entityName;
        List<? extends VariableElement> parameters = method.getParameters();
        // A single parameter is passed on through convertType; several parameters are first merged
        // into one Book[] named merged.
        if(parameters.size() == 1){
            // A non-array parameter such as a List<Book> becomes list.toArray(new Book[]{}), while
            // an array is used by its name.
            entityName= convertType(parameters.get(0));
        }else {
            // 将所有实体合并
            code.add(getMergeBlock(parameters).build());
            // merged is already declared as an array, so no conversion is added.
            entityName = convertType(merged, false);
        }
        // 执行删除实体
        String sqlCode = CodeBlock.builder()
                .add("delete from $L where \" + $L.getPrimaryKeyValues($L)",
                        parser.getTable(), formatter, entityName)
                .build().toString();
        code.addStatement(execSql(sqlCode));
        return code.build();
    }

    private CodeBlock updateContent(ExecutableElement method){

        String tableName = "tableName";
        CodeBlock.Builder codeBlock = CodeBlock.builder()
                // 拿到表名
                .addStatement("$T $L = $S", String.class, tableName, parser.getTable());

        // 判断update参数
        List<? extends VariableElement> parameters = method.getParameters();
        String entity;
        if(parameters.size() == 1){
            entity = parameters.get(0).getSimpleName().toString();
        }else {
            // 将所有实体合并
            codeBlock.add(getMergeBlock(parameters).build());
            entity = merged;
        }
        // 执行更新实体
        codeBlock.addStatement("doUpdate($L, $L)", tableName, entity);
        return codeBlock.build();
    }

    /**
     * Entity and array parameters are passed directly; any other parameter is turned into Entity[]
     * with toArray(new Entity[0]).
     */
    private CodeBlock.Builder getMergeBlock(List<? extends VariableElement> parameters){
        // The generated code calls startMergeEntities, then addMergeEntity once per parameter in
        // declaration order, then collects everything with getMergedEntities.
        CodeBlock.Builder mergeBlock = CodeBlock.builder()
                // 开始合并实体
                .addStatement("startMergeEntities()");
        // 将所有实体参数加入集合中
        for (VariableElement parameter : parameters) {
            String paramType = parameter.asType().toString();
            // isArray is true when the type text occurs inside the entity name followed by "[]",
            // which holds for Book[] and also for Book itself.
            if(paramType.equals(parser.getEntity()) || isArray(parameter)){
                mergeBlock.addStatement("addMergeEntity($L)", parameter.getSimpleName().toString());
            }else {
                // For example, a List<Book> named list becomes addMergeEntity(list.toArray(new
                // Book[0])).
                mergeBlock.addStatement("addMergeEntity($L.toArray(new $L[0]))", parameter.getSimpleName().toString(), parser.getTable());
            }
        }
        // 将合并后的多个实体转为单个实体
        mergeBlock.addStatement("$L[] $L = getMergedEntities(new $L[0])", parser.getTable(), merged, parser.getTable());
        return mergeBlock;
    }

    private CodeBlock queryContent(ExecutableElement method){

        List<? extends VariableElement> paramList = method.getParameters();

        // 处理 sql
        String sqlFormat = formatSqlTable( parser.getSqlFormat(method) );
        // 将变量替换到 sql 中
        // Every "@" has become the table name, e.g. "select * from @ where id = $L" turns into
        // "select * from Book where id = ?", with the expression for the first parameter bound to
        // it. Each $L takes the next parameter in declaration order; the named form $name:L takes
        // the parameter of that name itself.
        Object[] paramArr = sqlFormat.contains("$L") ? paramListToStringArr(paramList) : new Object[0];
        List<Object> values = new ArrayList<>();
        // Group 1 captures the name in $name:L and is null for a plain $L, so each match adds one
        // bound value in order of appearance.
        Matcher wildcard = Pattern.compile("\\$(\\w+):L|\\$L").matcher(sqlFormat);
        while (wildcard.find()) {
            // For "... where id = $L and title = $title:L" the values are the expression built for
            // the first parameter, then the bare name title, with no conversion applied to the
            // named one.
            values.add(wildcard.group(1) != null ? wildcard.group(1) : paramArr[values.size()]);
        }
        // replaceAll resets the matcher and turns both placeholder forms into "?", so the count of
        // "?" equals values.size().
        sqlFormat = wildcard.replaceAll("?");

        // 执行查询
        ClassName entityClass = ClassName.get(parser.getEntityPackage(), parser.getTable());
        CodeBlock.Builder code = CodeBlock.builder()
                .addStatement("$T stmt = $L", ClassName.get("java.sql", "PreparedStatement"), rawQuery(sqlFormat));
        for (int i = 0; i < values.size(); i++) {
            // JDBC parameter indexes start at 1, hence i + 1.
            code.addStatement("stmt.setObject($L, $L)", i + 1, values.get(i));
        }
        code.addStatement("$T cursor = stmt.executeQuery()", ClassName.get("java.sql", "ResultSet"))
                .addStatement("cursor.last()")
                .addStatement("int count = cursor.getRow()")
                .addStatement("$T entities = resultSetToEntityArray(cursor, new $T[count])", ArrayTypeName.of(entityClass), entityClass);

        // 处理查询结果，并适配返回类型

        CodeBlock.Builder returnBuilder = CodeBlock.builder();
        // The return type is matched by its text form, for example pkg.Book, pkg.Book[] or
        // java.util.List<pkg.Book>.
        String returnType = method.getReturnType().toString();

        // 如果不是返回 void 类型
        if (!returnType.equals(void.class.getName())) {
            // A single-entity return gives null for no rows and otherwise the first row, ignoring
            // any further rows.
            if (returnType.equals(entityClass.toString())) {
                returnBuilder.beginControlFlow("if ($L.length == 0)", "entities")
                        .addStatement("return null")
                        .nextControlFlow("else")
                        .addStatement("return $L[0]", "entities")
                        .endControlFlow();
            } else if (returnType.equals(entityClass + "[]")) {
                returnBuilder.addStatement("return $L", "entities");
            } else if (returnType.contains(Set.class.getName())) {
                returnBuilder.addStatement("return new $T($T.asList($L))", HashSet.class, Arrays.class, "entities");
            } else if (returnType.contains(List.class.getName())) {
                // Arrays.asList gives a fixed-size list backed by the entities array.
                returnBuilder.addStatement("return $T.asList($L)", Arrays.class, "entities");
            } else {
                // Any other type is built by calling its constructor with the list, for example
                // new java.util.ArrayList<Book>(Arrays.asList(entities)).
                returnBuilder.addStatement("return new $T($T.asList($L))", method.getReturnType(), Arrays.class, "entities");
            }
        }

        code.add(returnBuilder.build());
        return code.build();
    }

    /**
     * No closing quote is appended here, unlike rawQuery: sql must end the string literal this
     * opens. rawQuery only prepares the statement; the caller binds its values and runs it.
     */
    private String execSql(String sql){
        return "supporter.getStmt(\"" + sql + ", false).executeUpdate()";
    }
    private String rawQuery(String sql){
        return "supporter.getStmt(\"" + sql + "\", false)";
    }

    /**
     * When toArray is true, this gives merged.toArray(new Book[]{}); otherwise the name is
     * returned unchanged.
     */
    private String convertType(String param, boolean toArray){
        if(toArray){
            return param + ".toArray(new " + parser.getTable() + "[]{})";
        }else{
            return param;
        }
    }

    private String convertType(VariableElement param){
        if(!isArray(param)){
            return param.getSimpleName() + ".toArray(new " + parser.getTable() + "[]{})";
        }else {
            return param.getSimpleName().toString();
        }
    }

    private String formatterValues(VariableElement param){
        return formatterValues(param.getSimpleName().toString(), !isArray(param));
    }

    private boolean isArray(VariableElement param) {
        return (parser.getEntity()+"[]").contains(param.asType().toString());
    }

    private String formatterValues(String param, boolean toArray){
        String values = formatter + ".values(";
        values += convertType(param, toArray);
        values += ")";
        return values;
    }

    private String formatSqlTable(String sql){
        // Each "@" in the SQL becomes the table name, for example "select * from @" turns into
        // "select * from Book".
        return sql.replace("@", parser.getTable());
    }

    /**
     * Builds one Java expression string per method parameter, in declaration order, to be bound to
     * the matching "?". Each parameter name must match a field of the entity, because its field
     * info is read without a null check.
     */
    private Object[] paramListToStringArr(List<? extends VariableElement> paramList){
        List<String> arr = new ArrayList<>();
        FieldInfo fieldInfo;
        EntityClassParser entityClassParser = EntityClassParser.getParser(parser.getEntity());
        for (VariableElement param: paramList){
            // 解析方法参数
            fieldInfo = entityClassParser.getInfoOfField(param.getSimpleName().toString());
            FieldInfo entityTypePk = fieldInfo.getEntityTypePk();
            CodeBlock.Builder v = CodeBlock.builder();
            if(entityTypePk != null){
                // When the field refers to another entity and the parameter's type names that
                // entity, only its key is bound: entity.<getter> for a single value, or
                // getPrimaryKeys with that getter for an array.
                if (param.asType().toString().contains(entityTypePk.getEntityName())) {
                    // fieldInfo 是 Entity 类型
                    if (param.asType().toString().contains("[]")) {
                        v.add("getPrimaryKeys($L, entity -> entity.$L)", param.getSimpleName(), entityTypePk.getGetter());
                    } else {
                        v.add(param.getSimpleName().toString()+ "." +entityTypePk.getGetter());
                    }
                } else {
                    // 参数数据的主键类型 或 Entity 数组
                    onNormalType(param, v);
                }
            } else {
                onNormalType(param, v);
            }
            // 如果实体中对应字段是集合类型，而参数是其中一个值，SQL语句要用 like
            String paramType = param.asType().toString();
            // A single value compared with an array or container field is wrapped for like
            // matching. A tag parameter becomes "%\"" + tag + "\"%", which matches a stored text
            // such as ["1","3"] for tag 3.
            if((fieldInfo.isArrayType() || fieldInfo.isContainer()) && !paramType.contains("[]") && !paramType.contains("<")){
                v = CodeBlock.builder().add("$S + $L + $S", "%\"", v.build(),"\"%");
            }
            arr.add(v.build().toString());
        }
        return arr.toArray(new Object[]{});
    }

    private static void onNormalType(VariableElement param, CodeBlock.Builder v) {
        // Whole arrays and containers are written as insert stores them, e.g. {1, 2} as ["1","2"].
        // Enums are bound by their text, every other value as it is.
        if (param.asType().toString().contains("[]")) {
            v.add("arrayToString($L)", param.getSimpleName());
        } else if (param.asType().toString().contains("<")) {
            v.add("simpleListToString($L)", param.getSimpleName());
        } else if (EnumParser.getSupportedEnumMap().containsKey(param.asType().toString())) {
            v.add("String.valueOf($L)", param.getSimpleName());
        } else {
            v.add(param.getSimpleName().toString());
        }
    }

}
