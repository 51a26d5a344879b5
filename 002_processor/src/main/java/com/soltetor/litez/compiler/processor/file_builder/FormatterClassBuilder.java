/*
 * Generates, with JavaPoet, the source of a class named after the entity plus "_Formatter". That
 * class extends the runtime EntityFormatter for the entity and converts between entity objects and
 * SQL value text or JDBC result rows. The constructor drives onBuilding and then finish.
 * onBuilding first collects the cycle-linked primary keys, then emits a static list of
 * non-nullable field indexes and each generated method. Generated methods address fields by their
 * position in parser.getAllInfoOfField(), so valuesOf, getPrimaryKeyValue, getNameOf and the
 * not-null list agree only while that list keeps one order. resultSetToEntity reads a row by
 * picking an enum, entity or simple reader per field, and wraps arrays and collections in a
 * string-splitting loop.
 */
package com.soltetor.litez.compiler.processor.file_builder;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.soltetor.litez.compiler.processor.parser.EntityClassParser;
import com.soltetor.litez.compiler.processor.parser.FieldInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.Element;

import static javax.lang.model.element.Modifier.PRIVATE;
import static javax.lang.model.element.Modifier.PROTECTED;
import static javax.lang.model.element.Modifier.PUBLIC;
import static javax.lang.model.element.Modifier.STATIC;

/**
 * @see FileBuilder
 * @see EntityFormatter
 * Build formatter class.
 * Formatter class create for each entity class to help convert between entity and database.
 */
public class FormatterClassBuilder extends FileBuilder<EntityClassParser> {
    /**
     * These strings name the parameters and variables in the generated code, so signatures and
     * bodies built by separate methods below use the same spelling.
     */
    String entity = "entity";
    String index = "index";
    String resultSet = "resultSet";
    String notNullIndexes = "notNullIndexes";
    /**
     * One ResultSet parameter spec, named by resultSet, shared by resultSetToEntity and
     * setGeneratedKeysValue.
     */
    ParameterSpec resultSetParam = ParameterSpec.builder(ClassName.get("java.sql", "ResultSet"), resultSet).build();

    /**
     * Building runs inside the constructor: onBuilding fills the class builder, and finish is
     * called after it. For an entity element User the generated class is User_Formatter.
     */
    public FormatterClassBuilder(EntityClassParser parser, Element element) {
        super(parser, element.getSimpleName() + "_Formatter", element);
        onBuilding();
        finish();
    }

    @Override
    protected void onBuilding() {
        // Must run first, because constructor() and resultSetToEntity(), added below, read
        // cycleLinkedFieldInfos.
        findCycleLinkedFieldInfos();

        CodeBlock.Builder notNullsInit = CodeBlock.builder();
        Collection<FieldInfo> searchResult = parser.getAllInfoOfField();
        Iterator<FieldInfo> infoIterator = searchResult.iterator();
        // i counts every field, nullable or not, so it matches the position used by
        // getValueOrDefaultOf. With fields a (nullable), b and c, the static block adds 1 and 2.
        int i = 0;
        while (infoIterator.hasNext()) {
            FieldInfo fieldInfo = infoIterator.next();
            if (!fieldInfo.isNullable()) {
                notNullsInit.addStatement("$L.add($L)", notNullIndexes, i);
            }

            i++;
        }

        // The static list starts empty and is filled by the static block added last.
        getClassBuilder().superclass(superClass())
                .addField(FieldSpec.builder(ParameterizedTypeName.get(List.class, Integer.class), notNullIndexes, PRIVATE, STATIC)
                        .initializer("new $T<>()", ArrayList.class).build())
                .addMethod(constructor())
                .addMethod(valuesOf())
                .addMethod(resultSetToEntity())
                .addMethod(getPrimaryKeyValue())
                .addMethod(getValueOrDefaultOf())
                .addMethod(getColumnCount())
                .addMethod(getAutoIncIndex())
                .addMethod(setGeneratedKeysValue())
                .addMethod(getNameOf())
                .addStaticBlock(notNullsInit.build());
    }

    /**
     * List of a primary key field info that already built on memory.
     */
    private final List<FieldInfo> cycleLinkedFieldInfos = new ArrayList<>();

    /**
     * Find the fields info that created an infinite call cycle.
     */
    private void findCycleLinkedFieldInfos() {
        // For each entity-type field, scans the linked entity's fields for one that links back to
        // this entity, and records that link's key, which is this entity's key as seen from the
        // other side.
        var entityFieldInfo = parser.getAllInfoOfField();
        for (var fieldInfo : entityFieldInfo) {
            if (!fieldInfo.isEntityType()) continue;
            var fieldsOfEntity = fieldInfo.getEntityTypeParser().getAllInfoOfField();
            for (var f : fieldsOfEntity) {
                if (f.isEntityType() && f.getEntityTypeParser().equals(parser)) {
                    // contains keeps one entry per key when several fields link back. break is
                    // reached only on a new key, so after a duplicate the scan of that entity goes
                    // on.
                    if (!cycleLinkedFieldInfos.contains(f.getEntityTypePk())) {
                        cycleLinkedFieldInfos.add(f.getEntityTypePk());
                        break;
                    }
                }
            }
        }
    }

    /**
     * The generated constructor registers the instance in formatterMap under the entity's
     * qualified name. For each cycle-linked key it creates an empty ArrayList in
     * queriedPrimaryKeysEntities under the key field's name, which resultSetToEntity later appends
     * to.
     */
    public MethodSpec constructor() {
        var builder = MethodSpec.constructorBuilder().addModifiers(PROTECTED)
                .addStatement("formatterMap.put($S, this)", parser.getParsingElement().getQualifiedName().toString());
        for (var fieldInfo : cycleLinkedFieldInfos) {
            builder.addStatement("queriedPrimaryKeysEntities.put($S, new $T<>())", fieldInfo.getName(), ArrayList.class);
        }
        return builder.build();
    }

    /**
     * The generated class extends EntityFormatter parameterised with the entity class, both
     * resolved by package and simple name.
     */
    private ParameterizedTypeName superClass() {
        return ParameterizedTypeName.get(ClassName.get(runtimePackage, "EntityFormatter"), ClassName.get(parser.getElementPackage(), e.getSimpleName().toString()));
    }

    /**
     * Generates getValueOrDefaultOf(entity, index), which switches on the field position and
     * leaves v as the field's SQL literal text, or null. Strings, enum names and string keys are
     * wrapped in single quotes around escape(...); other values go through String.valueOf. After
     * the switch, a null v at an index listed in notNullIndexes throws through throwNotnull with
     * the column name. An index outside the fields gives null.
     */
    private MethodSpec getValueOrDefaultOf() {
        CodeBlock.Builder code = CodeBlock.builder();
        code.addStatement("$T v = null", String.class)
                .beginControlFlow("switch ($L)", index);
        List<FieldInfo> infoList = parser.getAllInfoOfField();
        for (int i = 0; i < infoList.size(); i++) {
            FieldInfo info = infoList.get(i);
            CodeBlock.Builder caseCode = CodeBlock.builder().indent();
            String getter = entity + "." + info.getGetter();
            // With a default, the getter text becomes a ternary: for getter g() and default 5 it
            // reads entity.g() == null ? "5":entity.g(). The default is placed between double
            // quotes as it stands.
            boolean hasDefault = !info.getDefaultValue().isEmpty();
            if (hasDefault)
                getter += " == null ? \"" + info.getDefaultValue() + "\":" + getter;
            else if (!info.isNullable()) {
                caseCode.beginControlFlow("if($L.$L == null)", entity, info.getGetter())
                        .addStatement("throwNotnull($S,$S)", e.toString(), info.getName())
                        .endControlFlow();
            }
            // Arrays and collections become one quoted text value through arrayToString,
            // listToString or simpleListToString, the prefix being chosen from type.
            if (info.isArrayType() || info.isContainer()) {
                String type = info.isArrayType() ? "array" : "list";
                if (info.isEntityType()) {
                    List<FieldInfo> fieldInfoList = info.getEntityTypeParser().getAllInfoOfField();
                    // Position of the linked entity's key in that entity's field list; it stays 0
                    // when no name matches. It shadows the index field only inside this block.
                    int index = 0;
                    for (int j = 0; j < fieldInfoList.size(); j++) {
                        FieldInfo fieldInfo = fieldInfoList.get(j);
                        if (fieldInfo.getName().equals(info.getEntityTypePk().getName())) {
                            index = j;
                            break;
                        }
                    }

                    // With the key third among the linked entity's fields, the call is
                    // arrayToString(getter, qualified name, 2), and the result sits between single
                    // quotes.
                    caseCode.addStatement("v = $S + escape($LToString($L, $S, $L)) + $S", "'", type, getter,
                            info.getEntityTypeParser().getParsingElement().getQualifiedName(),
                            index, "'");
                } else {
                    // Plain arrays keep arrayToString and plain collections use
                    // simpleListToString. The text is wrapped as '[...]'.
                    if (info.isContainer()) type = "simpleList";
                    caseCode.addStatement("v = $S + escape($LToString($L)) + $S", "'[", type, getter, "]'");
                }
            } else {
                // Among simple types only java.lang.String is quoted and escaped; a Long 7, for
                // example, becomes the bare text 7.
                if (info.isSimpleType()) {
                    if (info.getRealType().equals(String.class.getName())) {
                        caseCode.addStatement("v = $S + escape($L) + $S", "'", getter, "'");
                    } else caseCode.addStatement("v = $T.valueOf($L)", String.class, getter);
                } else {
                    // With a default, getter already stands in for null, so there is no check.
                    if (!hasDefault) caseCode.beginControlFlow("if($L != null)", getter);
                    if (info.isEnumType()) {
                        caseCode.addStatement("v = $S + escape($L) + $S", "'", getter + ".name()", "'");
                    } else if (info.isEntityType()) {
                        // A linked entity is written as its key value, so the key's getter is
                        // chained onto the field getter.
                        getter += "." + info.getEntityTypePk().getGetter();
                        //if entity pk is String type it will append '
                        if (info.getEntityTypePk().getRealType().equals(String.class.getName())) {
                            caseCode.addStatement("v = $S + escape($L) + $S", "'", getter, "'");
                        } else caseCode.addStatement("v = $T.valueOf($L)", String.class, getter);
                    }
                    // Generated shape: if (getter != null) { v = ...; break; } v = null;. A null
                    // enum or link therefore leaves v null, and the not-null check after the
                    // switch decides.
                    if (!hasDefault)
                        caseCode.addStatement("break").endControlFlow().addStatement("v = $L", "null");
                }
            }
            // Each case here gets a trailing break from getCase.
            var aCase = getCase("$L", i, caseCode.unindent().build(), true);
            code.add(aCase);
        }

        // Here index is the field holding the parameter name, so the generated check reads the
        // method's index argument.
        code.endControlFlow().beginControlFlow("if (v == null && $L.contains($L))", notNullIndexes, index)
                .addStatement("throwNotnull($S, getNameOf($L))", e.toString(), index)
                .endControlFlow()
                .addStatement("return v");
        return MethodSpec.methodBuilder("getValueOrDefaultOf").addModifiers(PROTECTED)
                .returns(String.class).addParameter(buildEntityClass(), entity)
                .addParameter(int.class, index).addCode(code.build())
                .build();
    }

    /**
     * Each case returns directly, so getCase adds no break. The default returns null for positions
     * outside the field list.
     */
    private MethodSpec getNameOf() {
        CodeBlock.Builder code = CodeBlock.builder().beginControlFlow("switch ($L)", index);

        var accessibleFieldInfoList = parser.getAllInfoOfField();
        for (int i = 0; i < accessibleFieldInfoList.size(); i++) {
            FieldInfo info = accessibleFieldInfoList.get(i);
            var caseCode = CodeBlock.builder().addStatement("return $S", info.getColumnName())
                    .build();
            code.add(getCase("$L", i, caseCode, false));
        }

        code.add("default:\n\t").addStatement("return null");

        code.endControlFlow();

        return MethodSpec.methodBuilder("getNameOf").addModifiers(PROTECTED)
                .returns(String.class).addParameter(int.class, index).addCode(code.build())
                .build();
    }

    /**
     * The count is fixed at generation time: an entity with five fields generates return 5.
     */
    private MethodSpec getColumnCount() {
        int c = parser.getAllInfoOfField().size();
        return MethodSpec.methodBuilder("getColumnCount").addModifiers(PROTECTED)
                .returns(int.class).addStatement("return $L", c).build();
    }

    /**
     * If no field equals the auto-increment field, index stays null and $L writes the literal
     * null, which the Integer return type allows. With the key second among the fields, the method
     * returns 1.
     */
    private MethodSpec getAutoIncIndex() {
        Integer index = null;
        List<FieldInfo> allInfoOfField = parser.getAllInfoOfField();
        for (int i = 0; i < allInfoOfField.size(); i++) {
            if (allInfoOfField.get(i).equals(parser.getAutoInc())) {
                index = i;
            }
        }
        return MethodSpec.methodBuilder("getAutoIncIndex").addModifiers(PROTECTED)
                .returns(Integer.class).addStatement("return $L", index).build();
    }


    private MethodSpec valuesOf() {
        // The block is one string expression, not statements. It starts with the literal "(" and
        // joins each value with +, so the generated method returns a single concatenation.
        CodeBlock.Builder valuesStrArr = CodeBlock.builder().add("$S ", "(");
        var accessibleFieldInfoList = parser.getAllInfoOfField();
        int size = accessibleFieldInfoList.size();
        boolean first = true;
        for (int j = 0; j < size; j++) {
            var fieldInfo = accessibleFieldInfoList.get(j);
            if (fieldInfo.equals(parser.getAutoInc())) continue;
            // The auto-increment field is skipped, wherever it stands. With three fields and
            // auto-increment at 0, the output is "(" + getValueOrDefaultOf(entity, 1) + ", " +
            // getValueOrDefaultOf(entity, 2) + ")".
            if (!first) valuesStrArr.add(" + $S", ", ");
            valuesStrArr.add(" + getValueOrDefaultOf($L, $L)", entity, j);
            first = false;
        }
        // addStatement ends the expression with a semicolon, so the return below forms a complete
        // statement. With only an auto-increment field the result is "(" + ")".
        valuesStrArr.addStatement(" + $S", ")");

        return MethodSpec.methodBuilder("valuesOf").addModifiers(PROTECTED)
                .returns(String.class).addParameter(buildEntityClass(), entity)
                .addCode("return $L", valuesStrArr.build().toString())
                .build();
    }

    /**
     * Generates the row reader. If the entity has constructor parameters, those fields are read
     * into locals first and passed to new Entity(...) in constructor-index order; otherwise the
     * entity is created with no arguments and every field is set afterwards. Cycle-linked keys are
     * then set, and the entity is appended to queriedPrimaryKeysEntities before the remaining
     * fields, including entity links, are read. clearQueried() runs after all fields, and
     * SQLException is rethrown as RuntimeException.
     */
    private MethodSpec resultSetToEntity() {
        CodeBlock.Builder setter = CodeBlock.builder();
        // Slots indexed by constructor position hold the local names passed to the generated
        // constructor call.
        String[] builderFields = new String[parser.getBuilderParamCount()];
        List<FieldInfo> allFieldInfoList = parser.getAllInfoOfField(),
                fieldInfoList = new ArrayList<>(allFieldInfoList);
        boolean builderHasField = builderFields.length != 0;
        if (!builderHasField)
            setter.addStatement("$T $L = new $T()", buildEntityClass(), entity, buildEntityClass());
        List<FieldInfo> removeInfo = new ArrayList<>();
        for (var fieldInfo : fieldInfoList) {
            // -1 marks a field that is not a constructor parameter.
            if (fieldInfo.getConstructorIndex() == -1) continue;
            buildSetter(fieldInfo, setter, allFieldInfoList.indexOf(fieldInfo), builderHasField);
            if (fieldInfo.getConstructorIndex() >= builderFields.length) break;
            builderFields[fieldInfo.getConstructorIndex()] = fieldInfo.getName();
            removeInfo.add(fieldInfo);
        }

        if (builderHasField) {
            setter.addStatement("$T $L = new $T($L)",
                    buildEntityClass(), entity, buildEntityClass(), String.join(", ", builderFields));
            // From here buildSetter emits setter calls on the built entity instead of local
            // declarations.
            builderHasField = false;
        }

        fieldInfoList.removeAll(removeInfo);
        // Key fields already passed to the constructor are set, so the entity is registered under
        // each cycle-linked one right after construction.
        for (var fieldInfo : removeInfo) {
            if (cycleLinkedFieldInfos.contains(fieldInfo)) {
                setter.addStatement("queriedPrimaryKeysEntities.get($S).add($L)", fieldInfo.getName(), entity);
            }
        }
        removeInfo.clear();
        // Cycle-linked keys not taken by the constructor are set and registered next, ahead of
        // every other remaining field.
        for (var fieldInfo : fieldInfoList) {
            if (cycleLinkedFieldInfos.contains(fieldInfo)) {
                buildSetter(fieldInfo, setter, allFieldInfoList.indexOf(fieldInfo), builderHasField);
                setter.addStatement("queriedPrimaryKeysEntities.get($S).add($L)", fieldInfo.getName(), entity);
                removeInfo.add(fieldInfo);
            }
        }
        fieldInfoList.removeAll(removeInfo);
        removeInfo.clear();

        // All other fields are set in their declared order.
        for (var fieldInfo : fieldInfoList) {
            buildSetter(fieldInfo, setter, allFieldInfoList.indexOf(fieldInfo), builderHasField);
        }

        return MethodSpec.methodBuilder("resultSetToEntity").addModifiers(PROTECTED)
                .returns(buildEntityClass()).addParameter(resultSetParam)
                .addParameter(ClassName.get(runtimePackage, "LitEzSupporter"), "supporter")
                .beginControlFlow("try").addCode(setter.build())
                .addStatement("clearQueried()")
                .addStatement("return $L", entity)
                .endControlFlow()
                .beginControlFlow("catch ($T $L)", SQLException.class, "e")
                .addStatement("throw new $T($L)", RuntimeException.class, "e")
                .endControlFlow().build();
    }

    /**
     * Chooses the reader by kind: enum first, then entity, then simple. A field of none of these
     * kinds produces no code. builderHasField true yields a local declaration named after the
     * field; false yields a setter call on entity.
     */
    private void buildSetter(FieldInfo fieldInfo, CodeBlock.Builder setter, int i, boolean builderHasField) {
        if (fieldInfo.isEnumType())
            setter.add(onEnumType(fieldInfo, i, !builderHasField));
        else if (fieldInfo.isEntityType()) {
            setter.add(onEntityType(fieldInfo, i, !builderHasField));
        } else if (fieldInfo.isSimpleType())
            setter.add(onNormalType(fieldInfo, i, !builderHasField));
    }

    /**
     * Maps a type name to the ResultSet getter suffix: the last dotted segment, except Integer,
     * which becomes Int. java.lang.Long gives Long for getLong, and java.lang.Integer gives Int
     * for getInt.
     */
    private static String getGetType(String fieldType) {
        String[] splitType = fieldType.split("\\.");
        String getType = splitType[splitType.length - 1];
        if (fieldType.equals(Integer.class.getName())) getType = "Int";
        return getType;
    }

    /**
     * Builds a where-clause expression. Keys id at position 0 and code at position 2 give "id = "
     * + getValueOrDefaultOf(entity, 0) + " and code = " + getValueOrDefaultOf(entity, 2). With no
     * key the generated method returns null.
     */
    private MethodSpec getPrimaryKeyValue() {
        var pks = parser.getPrimaryKeys();
        StringBuilder value = new StringBuilder("null");
        if (!pks.isEmpty()) {
            value = new StringBuilder("\"");
            var allInfoOfField = parser.getAllInfoOfField();
            for (int i = 0; i < pks.size(); i++) {
                var pkInfo = pks.get(i);
                String pk = pkInfo.getColumnName();
                // The position comes from the full field list, so it matches the cases of
                // getValueOrDefaultOf.
                value.append(pk).append(" = \" + ").append("getValueOrDefaultOf(").append(entity).append(", ").append(allInfoOfField.indexOf(pkInfo)).append(")");
                if (i != pks.size() - 1) value.append(" + ").append("\" and ");
            }
        }

        return MethodSpec.methodBuilder("getPrimaryKeyValue").addModifiers(PROTECTED)
                .returns(String.class).addParameter(buildEntityClass(), entity)
                .addStatement("return $L", value.toString())
                .build();
    }

    private MethodSpec setGeneratedKeysValue() {
        // The getter suffix follows the field type: a Long key reads resultSet.getLong(1) and an
        // Integer key reads resultSet.getInt(1).
        var autoInc = parser.getAutoInc();
        CodeBlock.Builder code = CodeBlock.builder();
        if (autoInc != null) {
            // The generated keys hold the one key in column 1, wherever the field stands. Only
            // the first row is read. Without an auto-increment field the method body is empty.
            var valueCode = CodeBlock.builder().add("$L.get$L(1)",
                    resultSet, getGetType(autoInc.getRealType())).build();
            code.beginControlFlow("if ($L.first())", resultSet)
                    .addStatement("$L.$L", entity, autoInc.getSetter(valueCode.toString()))
                    .endControlFlow();
        }
        return MethodSpec.methodBuilder("setGeneratedKeysValue").addModifiers(PUBLIC)
                .addParameter(buildEntityClass(), entity)
                .addParameter(resultSetParam)
                .addException(SQLException.class)
                .addCode(code.build())
                .build();
    }

    /**
     * Emits "case <value>:" and then the case code, adding a break line when asked. type is the
     * JavaPoet format used for the case value.
     */
    private CodeBlock getCase(String type, Object caseValue, CodeBlock caseCode, boolean addBreak) {
        return CodeBlock.builder().add("case " + type + ":\n\t", caseValue)
                .add(caseCode)
                .add(addBreak ? "\tbreak;\n" : "")
                .build();
    }

    /**
     * The entity class in the parser's element package, used for parameters, return types and
     * construction in the generated code.
     */
    private ClassName buildEntityClass() {
        return ClassName.get(parser.getElementPackage(), e.getSimpleName().toString());
    }

    /**
     * Columns are located by name at run time, so the readers do not depend on the order of
     * columns in the query.
     */
    private CodeBlock findColumn(String name) {
        return CodeBlock.builder().add("$L.findColumn($S)", resultSet, name).build();
    }

    /**
     * The column is always read as a String into a local named with a leading underscore. For a
     * nullable single value, the prefix _x == null ? null : keeps a NULL column as null ahead of
     * valueOf. Arrays and collections split that string and convert each element with valueOf.
     */
    private CodeBlock onEnumType(FieldInfo fieldInfo, int index, boolean builtEntity) {
        String nullOr = "";
        if (fieldInfo.isNullable())
            nullOr = "_" + fieldInfo.getName() + " == null ? null :";
        CodeBlock.Builder code = CodeBlock.builder();
        String getType = getGetType(String.class.getName());
        CodeBlock setter = buildEnumSetter(fieldInfo, "_" + fieldInfo.getName());

        code.addStatement("String _$L = $L.get$L($L)",
                fieldInfo.getName(), resultSet, getType, findColumn(fieldInfo.getColumnName()));
        if (fieldInfo.isArrayType() || fieldInfo.isContainer()) {
            code.add(onArrayOrContainerType(getEnumClass(fieldInfo), "_" + fieldInfo.getName(), fieldInfo, buildEnumSetter(fieldInfo, "value")));
            if (builtEntity)
                code.addStatement("$L.$L", entity, fieldInfo.getSetter(fieldInfo.getName()));
        } else {
            if (builtEntity) {
                String finalSetter = CodeBlock.builder().add("$L $L", nullOr, setter).build().toString();
                code.addStatement("$L.$L", entity, fieldInfo.getSetter(finalSetter));
            } else code.addStatement("$T $L = $L $T.valueOf(_$L)", getEnumClass(fieldInfo), fieldInfo.getName(),
                    nullOr, getEnumClass(fieldInfo), fieldInfo.getName());
        }
        return code.build();
    }

    /**
     * Dispatches on array versus collection. The resulting local is named after the field, which
     * is the name the setter or constructor call refers to.
     */
    private CodeBlock onArrayOrContainerType(ClassName className, String setGetter, FieldInfo fieldInfo, CodeBlock valueSetter) {
        if (fieldInfo.isArrayType())
            return onArrayType(className, fieldInfo.getName(), setGetter, valueSetter);
        else
            return onContainerType(fieldInfo.getContainerType(), className, fieldInfo.getName(), setGetter, valueSetter);
    }

    private CodeBlock buildEnumSetter(FieldInfo fieldInfo, String name) {
        return CodeBlock.builder().add("$T.valueOf($L)", getEnumClass(fieldInfo), name).build();
    }

    /**
     * Reads the link's key into a local named field_key, such as owner_id for a field owner linked
     * by id, then turns it into a linked entity through selectEntity.
     */
    private CodeBlock onEntityType(FieldInfo fieldInfo, int index, boolean builtEntity) {
        CodeBlock.Builder code = CodeBlock.builder();
        String entityTypeName = fieldInfo.getEntityTypeParser().getEntityFullName();
        FieldInfo pk = fieldInfo.getEntityTypePk();
        String pkValue = fieldInfo.getName() + "_" + pk.getName();

        String pkType = pk.getRealType();
        // Array and list values are stored as one text column, so the key column is read as a String.
        if (fieldInfo.isArrayType() || fieldInfo.isContainer()) pkType = String.class.getName();

        // getObject keeps a NULL key as null, where getInt would give 0.
        code.addStatement("$T $L = $L.getObject($L, $T.class)", getNormalClass(pkType),
                pkValue, resultSet, findColumn(fieldInfo.getColumnName()), getNormalClass(pkType));
        // Position of the key in the linked entity's fields, passed on to selectEntity;
        // List.indexOf gives -1 if it is absent.
        int indexOfLink = fieldInfo.getEntityTypeParser().getAllInfoOfField().indexOf(pk);

        CodeBlock setter = buildEntityGetter(entityTypeName, pk, pkValue, indexOfLink);
        var value = CodeBlock.builder().add("$L == null ? null : $L", pkValue, setter).build();
        if (fieldInfo.isArrayType() || fieldInfo.isContainer()) {
            code.add(onArrayOrContainerType(getEntityClass(fieldInfo), pkValue, fieldInfo, buildEntityGetter(entityTypeName, pk, "value", indexOfLink)));
            if (builtEntity)
                code.addStatement("$L.$L", entity, fieldInfo.getSetter(fieldInfo.getName()));
        } else {
            // Only a nullable link is read through the null check; a non-nullable one always selects.
            CodeBlock link = fieldInfo.isNullable() ? value : setter;
            if (builtEntity)
                code.addStatement("$L.$L", entity, fieldInfo.getSetter(link.toString()));
            else code.addStatement("$T $L = $L", getEntityClass(fieldInfo), fieldInfo.getName(), link);
        }
        return code.build();
    }

    /**
     * The key is passed as text via toString, together with a flag telling whether the key type is
     * String and the key's position in the linked fields.
     */
    private CodeBlock buildEntityGetter(String entityTypeName, FieldInfo pkInfo, String value, int index) {
        return CodeBlock.builder().add("selectEntity(supporter, $S, $S, $L.toString(), $L, $L)",
                entityTypeName, pkInfo.getName(), value, pkInfo.getRealType().equals(String.class.getName()), index).build();
    }

    /**
     * A single value goes straight to the setter or a local, for example
     * resultSet.getLong(resultSet.findColumn("age")) for a Long column age.
     */
    private CodeBlock onNormalType(FieldInfo fieldInfo, int index, boolean builtEntity) {
        CodeBlock.Builder code = CodeBlock.builder();
        String getType = getGetType(fieldInfo.getRealType());
        // Arrays and lists are read as one string and split by parseStrArray or parseList. Each
        // element is converted with valueOf on the element class.
        if (fieldInfo.isArrayType() || fieldInfo.isContainer()) getType = getGetType(String.class.getName());
        CodeBlock getter = getResultGetter(getType, fieldInfo);
        // The element class of arrays and lists comes from the same real type, placed in
        // java.lang.
        var normalClass = getNormalClass(fieldInfo.getRealType());
        if (fieldInfo.isArrayType() || fieldInfo.isContainer()) {
            CodeBlock setter = CodeBlock.builder().add("$T.valueOf($L)", normalClass, "value").build();
            code.add(onArrayOrContainerType(normalClass, getter.toString(), fieldInfo, setter));
            if (builtEntity)
                code.addStatement("$L.$L", entity, fieldInfo.getSetter(fieldInfo.getName()));
        } else {
            if (builtEntity)
                code.addStatement("$L.$L", entity, fieldInfo.getSetter(getter.toString()));
            else code.addStatement("$T $L = $L", normalClass, fieldInfo.getName(), getter);
        }
        return code.build();
    }

    /**
     * Getter by column name, for example resultSet.getString(resultSet.findColumn("name")).
     */
    private CodeBlock getResultGetter(String getType, FieldInfo fieldInfo) {
        return CodeBlock.builder().add("$L.get$L($L)",
                resultSet, getType, findColumn(fieldInfo.getColumnName())).build();
    }

    /**
     * Linked entity class, built from its parser's package and entity name.
     */
    private ClassName getEntityClass(FieldInfo fieldInfo) {
        return ClassName.get(fieldInfo.getEntityTypeParser().getElementPackage(),
                fieldInfo.getEntityTypeParser().getEntityName());
    }

    /**
     * getEnumFullName holds the package at 0 and the simple name at 1.
     */
    private ClassName getEnumClass(FieldInfo fieldInfo) {
        return ClassName.get(fieldInfo.getEnumFullName()[0], fieldInfo.getEnumFullName()[1]);
    }

    /**
     * Keeps only the last segment, so any input ends up as java.lang.<Name>.
     */
    private ClassName getNormalClass(String type) {
        var split = type.split("\\.");
        return ClassName.get("java.lang", split[split.length - 1]);
    }


    /**
     * Emits String[] str_x = parseStrArray(getter) and a T[] x that is null when the parsed array
     * is null. Otherwise x is a T[] of the same length, filled by converting each String value.
     * The loop variable value is what valueSetter refers to.
     */
    private CodeBlock onArrayType(ClassName className, String name, String resultSetGetter, CodeBlock valueSetter) {
        String strValue = "str_" + name;
        CodeBlock.Builder code = CodeBlock.builder();


        if (resultSetGetter != null)
            code.addStatement("String[] $L= parseStrArray($L)", strValue, resultSetGetter);

        code.addStatement("$T[] $L", className, name)
                .beginControlFlow("if ($L == null)", strValue)
                .addStatement("$L = null", name)
                .nextControlFlow("else")
                .addStatement("$L = new $T[$L.length]", name, className, strValue)
                .beginControlFlow("for(int i = 0; i < $L.length; i++)", strValue)
                .addStatement("String value = $L[i]", strValue)
                .addStatement("$L[i] = $L", name, valueSetter)
                .endControlFlow().endControlFlow();
        return code.build();
    }

    /**
     * List and Set fields get ArrayList and HashSet instances; any other container name is used as
     * given and must be constructible with no arguments. The parsed List<String> is converted
     * element by element in order, and for a Set equal elements collapse.
     */
    private CodeBlock onContainerType(String container, ClassName innerClass, String name, String resultSetGetter, CodeBlock valueSetter) {
        if (container.equals(List.class.getName())) container = ArrayList.class.getName();
        else if (container.equals(Set.class.getName())) container = HashSet.class.getName();
        ClassName containerClass = getClass(container);

        String strValue = "list_" + name;

        CodeBlock.Builder code = CodeBlock.builder();
        if (resultSetGetter != null)
            code.addStatement("$T<String> $L= (List<String>)parseList($L)", List.class, strValue, resultSetGetter);

        var classType = ParameterizedTypeName.get(containerClass, innerClass);
        code.addStatement("$T $L", classType, name)
                .beginControlFlow("if ($L == null)", strValue)
                .addStatement("$L = null", name)
                .nextControlFlow("else")
                .addStatement("$L = new $T()", name, classType)
                .beginControlFlow("for(int i = 0; i < $L.size(); i++)", strValue)
                .addStatement("String value = $L.get(i)", strValue)
                .addStatement("$L.add($L)", name, valueSetter)
                .endControlFlow().endControlFlow();
        return code.build();
    }

    /**
     * Splits at the last dot: java.util.ArrayList gives package java.util and simple name
     * ArrayList. A name with no dot makes substring throw.
     */
    private ClassName getClass(String className) {
        String packageName = className.substring(0, className.lastIndexOf('.'));
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return ClassName.get(packageName, simpleName);
    }
}
