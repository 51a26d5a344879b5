/*
 * Validates one interface annotated with Dao and records what a code builder needs to implement
 * it. Construction runs onParse: setTable reads the entity class named in the Dao annotation,
 * which must already have an EntityClassParser. checkMethods then requires each method to carry
 * exactly one of Query, Update, Delete or Insert and checks its parameters and return type. For
 * Query methods it also stores an SQL format string with JavaPoet placeholders. Finished parsers
 * are kept in a static map keyed by the interface's simple name.
 */
package com.soltetor.litez.compiler.processor.parser;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Delete;
import com.soltetor.litez.annotations.dao.In;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;
import com.soltetor.litez.annotations.dao.Update;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

public class DaoClassParser extends AbstractClassParser {


    Map<ExecutableElement, AnnotationInfo> method_AnnotationMap = new HashMap<>();

    String entity;
    String entityPackage;
    String table;

    /**
     * Shared by all parsers; a later interface with the same simple name replaces the earlier
     * entry.
     */
    private static final Map<String, DaoClassParser> daoClassParserMap = new HashMap<>();

    public DaoClassParser(TypeElement dao) {
        super(dao);
        supportedAnnotation.add(Query.class);
        supportedAnnotation.add(Update.class);
        supportedAnnotation.add(Delete.class);
        supportedAnnotation.add(Insert.class);

        // Field initializers such as querySqlFormatMap have already run here, so onParse can fill
        // them.
        onParse();
        daoClassParserMap.put(dao.getSimpleName().toString(), this);
    }

    @Override
    protected void onParse() {
        setTable(parsingElement);
        checkMethods();
    }

    private void setTable(TypeElement dao) {
        // Example: entity=com.x.User.class yields entity com.x.User, table User and entityPackage
        // com.x, so the table name is the entity's simple name.
        entity = AnnotationInfo.getValueOf(dao.getAnnotation(Dao.class), "entity").replaceFirst("\\.class$", "");

        String[] s = entity.split("\\.");
        table = s[s.length - 1];
        entityPackage = entity.substring(0, entity.length() - table.length() - 1);
        // Entity parsers must exist before any Dao parser is built, since this lookup decides
        // whether the entity counts as declared.
        if (EntityClassParser.getParser(entity) == null)
            throw new RuntimeException("必须在 Dao <" + parsingElement + "> 的注解上声明实体类");
    }

    private void checkMethods() {
        List<ExecutableElement> methods = getMethods(parsingElement, null);
        if (methods.isEmpty())
            throw new RuntimeException("这个 Dao <" + parsingElement + "> 没有任何方法");
        for (ExecutableElement method : methods) {
            checkAnnotation(method);

            // Query methods have their parameters checked while their SQL format is built; the
            // others go through paramCheck.
            AnnotationInfo annotationInfo = method_AnnotationMap.get(method);
            if (annotationInfo.getName().equals(Query.class.getSimpleName()))
                queryParamFormat(annotationInfo, method);
            else
                paramCheck(method);
            returnCheck(method);
        }
    }

    private void checkAnnotation(ExecutableElement method) {
        List<Annotation> annoList = new ArrayList<>();

        // Fails as soon as a second supported annotation is found, and a method with none also
        // fails, so each method ends with exactly one map entry.
        for (Class<? extends Annotation> annotation : supportedAnnotation) {
            Annotation anno = method.getAnnotation(annotation);
            if (anno != null)
                annoList.add(anno);
            if (annoList.size() > 1)
                throw new RuntimeException("<" + parsingElement + "> 里的方法 <" + method.getSimpleName() + "> 具有多个注解");
        }

        if (!annoList.isEmpty())
            method_AnnotationMap.put(method, new AnnotationInfo(annoList.get(0)));
        else
            throw new RuntimeException("<" + parsingElement + "> 里的方法 <" + method.getSimpleName() + "> 没有任何支持的注释");
    }

    private void paramCheck(ExecutableElement method) {
        for (VariableElement param : method.getParameters()) {
            String typeStr = param.asType().toString();
            checkType(method, typeStr);
            // checkType has already allowed entity, entity[] or a List/Set type; this test then
            // needs the entity name inside it, e.g. java.util.List<com.x.User>.
            if (!typeStr.contains(entity))
                throw new RuntimeException("参数必须是实体类或其数组或容器" + getAt(method, param));
        }
    }

    Map<ExecutableElement, String> querySqlFormatMap = new HashMap<>();

    private void queryParamFormat(AnnotationInfo queryInfo, ExecutableElement method) {
        String sql = queryInfo.getValue("sql");
        // An empty sql derives the query from parameter names; otherwise the given sql has its
        // wildcards rewritten.
        if (sql.isEmpty())
            querySqlFormatMap.put(method, getSimpleQuery(method));
        else
            querySqlFormatMap.put(method, getWildQuery(method, sql));
    }

    private String getSimpleQuery(ExecutableElement method) {
        StringBuilder sql = new StringBuilder("select * from " + table);

        if (!method.getParameters().isEmpty()) {
            sql.append(" where ");
            List<? extends VariableElement> parameters = method.getParameters();
            String sign = " = ";
            for (int i = 0; i < parameters.size(); i++) {
                VariableElement parameter = parameters.get(i);
                if (parameter.getAnnotation(In.class) != null)
                    sign = " like ";
                else
                    sign = " = ";
                // $L 是参数的位置，DaoImpBuilder 把它换成 ? 并绑定参数的值
                sql.append(getColumnName(method, parameter)).append(sign).append("$L");
                if (i != parameters.size() - 1)
                    sql.append(" and ");
            }
        }
        return sql.toString();
    }

    /**
     * The parameter name must equal an entity field name; its type is checked against that field,
     * and the field's column name is returned.
     */
    private String getColumnName(ExecutableElement method, VariableElement param) {
        EntityClassParser entityClassParser = EntityClassParser.getParser(entity);

        FieldInfo fieldInfo = entityClassParser.getInfoOfField(param.getSimpleName().toString());
        if (fieldInfo == null)
            throw new RuntimeException("错误的参数名称<" + param.getSimpleName() + ">，实体类<" + entity + ">中不存在这样命名的成员变量" + getAt(method, param));

        String paramType = param.asType().toString();
        FieldInfo entityTypePk = fieldInfo.getEntityTypePk();
        // With In, a field referring to another entity with a key accepts the entity type, the key
        // type or a key array when the field is an array, and otherwise only the key type. A plain
        // array field needs its element type.
        if (param.getAnnotation(In.class) != null) {
            if (entityTypePk != null) {
                if (fieldInfo.isArrayType()) {
                    if (!entityTypePk.getEntityName().equals(paramType) &&
                            !entityTypePk.getJavaType().equals(paramType) &&
                            !(entityTypePk.getJavaType() + "[]").equals(paramType))
                        throw new RuntimeException("2错误的参数类型<" + paramType + ">，实体类<" + entity + ">中的<" + param.getSimpleName() + ">应是<" + entityTypePk.getJavaType() + ">类型" + getAt(method, param));
                } else if (!entityTypePk.getJavaType().equals(paramType))
                    throw new RuntimeException("3错误的参数类型<" + paramType + ">，实体类<" + entity + ">中的<" + param.getSimpleName() + ">应是<" + entityTypePk.getJavaType() + ">类型" + getAt(method, param));
            } else if (fieldInfo.isArrayType() && !fieldInfo.getJavaType().equals(paramType + "[]"))
                throw new RuntimeException("4错误的参数类型<" + paramType + ">，实体类<" + entity + ">中的<" + param.getSimpleName() + ">应是<" + fieldInfo.getJavaType() + ">类型" + getAt(method, param));
        } else {
            // Without In, a field referring to another entity needs that entity type or its array,
            // a simple field needs its exact Java type, and an enum field needs the enum's full
            // name.
            if (entityTypePk != null &&
                    !entityTypePk.getEntityName().equals(paramType) &&
                    !(entityTypePk.getEntityName() + "[]").equals(paramType))
                throw new RuntimeException("5错误的参数类型<" + paramType + ">，实体类<" + entity + ">中的<" + param.getSimpleName() + ">应是<" + entityTypePk.getEntityName() + ">类型" + getAt(method, param));
            if (fieldInfo.isSimpleType() && !fieldInfo.getJavaType().equals(paramType) && !fieldInfo.isArrayType() ||
                    fieldInfo.isSimpleType() && !fieldInfo.getJavaType().equals(paramType) && fieldInfo.isArrayType() ||
                    fieldInfo.isEnumType() && !formatEnumFullName(fieldInfo.getEnumFullName()).equals(paramType))
                throw new RuntimeException("6错误的参数类型<" + paramType + ">，实体类<" + entity + ">中的<" + param.getSimpleName() + ">应是<" + fieldInfo.getJavaType() + ">类型" + getAt(method, param));

        }
        return fieldInfo.getColumnName();
    }

    /**
     * Joins the first two entries with a dot, for comparison with the parameter's type text.
     */
    private String formatEnumFullName(String[] fullName) {
        return fullName[0] + "." + fullName[1];
    }

    //  ? 或者 ?param
    private String getWildQuery(ExecutableElement method, String sql) {

        char[] sqlCharArray = sql.toCharArray();
        StringBuilder sqlBuilder = new StringBuilder(sql);

        boolean usingWild = false, usingNamedWild = false;
        int charArrayLength = sqlCharArray.length;
        for (int i = 0; i < charArrayLength; i++) {
            char c = sqlCharArray[i];
            if (c == '?') {
                if (i + 1 != sqlCharArray.length && Character.isJavaIdentifierPart(sqlCharArray[i + 1])) {
                    usingNamedWild = true;
                    namedWildFormat(method, i, charArrayLength, sqlCharArray, sqlBuilder);
                } else {
                    usingWild = true;
                    // replaceFirst hits this ? because every earlier bare ? is already $L.
                    sqlBuilder = new StringBuilder(sqlBuilder.toString().replaceFirst("\\?", "\\$L"));
                }
                sqlCharArray = sqlBuilder.toString().toCharArray();
                charArrayLength = sqlCharArray.length;
            }
            if (usingWild && usingNamedWild)
                throw new RuntimeException("请不要混用 ? 通配符和 ?columnName" + getAt(method, (String) null));
        }
        return sqlBuilder.toString();
    }

    private void namedWildFormat(ExecutableElement method, int i, int charArrayLength, char[] sqlCharArray, StringBuilder sqlBuilder) {
        StringBuilder paramFormat = new StringBuilder();
        // Collects the identifier characters after the ?, so ?age) yields age.
        int j = i + 1;
        while (j < charArrayLength) {
            if (Character.isJavaIdentifierPart(sqlCharArray[j]))
                paramFormat.append(sqlCharArray[j]);
            else
                break;
            j++;
        }

        for (VariableElement parameter : method.getParameters()) {
            // Parameters are scanned in order until one matches, and any parameter named L reached
            // first is refused.
            if (parameter.getSimpleName().toString().equals("L"))
                throw new RuntimeException("使用参数通配符时， 请勿将 <L> 作为 参数名称," + getAt(method, parameter));
            if (parameter.getSimpleName().toString().contentEquals(paramFormat)) {
                // Replaces the span from i to j with $name:L; if no parameter has that name, the
                // text stays as it is.
                sqlBuilder.replace(i, j, "$" + paramFormat + ":L");
                break;
            }
        }
    }

    private void returnCheck(ExecutableElement method) {
        String typeStr = method.getReturnType().toString();
        Query query = method.getAnnotation(Query.class);
        if (query != null) {
            // Only derived queries and sql starting with lowercase select get their return type
            // checked.
            if (query.sql().isEmpty() || query.sql().trim().startsWith("select"))
                checkType(method, typeStr);
        } else {
            // Update, Delete and Insert methods must return void.
            if (!typeStr.equals(void.class.getName()))
                throw new RuntimeException("不是 select 操作的方法只能返回 void" + getAt(method, (String) null));
        }
    }

    private String getAt(ExecutableElement method, VariableElement param) {
        return getAt(method, param.getSimpleName().toString());
    }

    private void checkType(ExecutableElement method, String typeStr) {
        // Other types are loaded by their raw name, the text before <, so only classes visible to
        // the processor pass; java.util.ArrayList<com.x.User> loads ArrayList, a List.
        if (!typeStr.equals(entity) && !typeStr.equals(entity + "[]")) {
            String at = getAt(method, typeStr);
            try {
                Class<?> klass = Class.forName(typeStr.split("<")[0]);
                if (!isContainer(klass))
                    throw new RuntimeException("使用了未实现 List 或 Set 的容器" + at);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("使用了不支持或自定义的泛型类" + at);
            }
        }
    }

    /**
     * True for List or Set itself, or when the interfaces, searched recursively, include one of
     * them; superclasses are not searched.
     */
    private boolean isContainer(Class<?> klass) {
        if (klass.equals(List.class) || klass.equals(Set.class))
            return true;
        else {
            Class<?>[] anInterfaces = klass.getInterfaces();
            for (Class<?> anInterface : anInterfaces) {
                if (anInterface.equals(List.class) || anInterface.equals(Set.class))
                    return true;
                else if (isContainer(anInterface))
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds the location suffix for error messages; a null method or parameter is left out.
     */
    private String getAt(ExecutableElement method, String param) {
        String at = "\n位于 Dao <" + parsingElement + "> 中的,";
        if (method != null)
            at += "方法 <" + method + ">的";
        if (param != null)
            at += "参数 <" + param + ">";
        return at;
    }

    public Map<ExecutableElement, AnnotationInfo> getAnnotatedMethods() {
        return method_AnnotationMap;
    }

    /**
     * Null for methods without Query, since only queryParamFormat fills this map.
     */
    public String getSqlFormat(ExecutableElement method) {
        return querySqlFormatMap.get(method);
    }

    public String getEntity() {
        return entity;
    }

    public String getTable() {
        return table;
    }

    public String getEntityPackage() {
        return entityPackage;
    }

    public static Map<String, DaoClassParser> getDaoClassParserMap() {
        return daoClassParserMap;
    }
}
