/*
 * Generates the single LitEzDatabase_Imp class, which extends the runtime LitEzDatabase. It gets
 * one field per parsed Dao, initialized with that Dao's _Imp class. Its constructor registers a
 * TableInfo for each parsed entity, creates the entity's formatter, and passes the list to
 * supporter.init. Its access method finds the Dao whose name matches the requested class, injects
 * the supporter and formatter, and returns it. Everything is read from the static parser maps, so
 * this must be built after all entity and Dao parsing; daoInstances must also run before access,
 * which reads the code blocks it collects.
 */
package com.soltetor.litez.compiler.processor.file_builder;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeVariableName;
import com.soltetor.litez.compiler.processor.parser.DaoClassParser;
import com.soltetor.litez.compiler.processor.parser.EntityClassParser;
import com.soltetor.litez.compiler.processor.parser.FieldInfo;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Modifier;

public class DatabaseImpBuilder extends FileBuilder{

    /**
     * Filled together in daoInstances, one field and one lookup block per Dao, in the same order.
     */
    List<FieldSpec> daoInstancesList = new ArrayList<>();
    List<CodeBlock> getDaoInstanceList = new ArrayList<>();

    /**
     * Name of access's local variable, which is also referenced by the if conditions built in
     * daoInstances.
     */
    String nameStr = "name";

    public DatabaseImpBuilder() {
        // No parser or source element is used here; the class name is fixed.
        super(null, "LitEzDatabase_Imp", null);
        onBuilding();
        finish();
    }

    @Override
    protected void onBuilding() {
        // Must run first, because addFields and access read the two lists it fills.
        daoInstances();
        getClassBuilder()
                .superclass(ClassName.get(runtimePackage, "LitEzDatabase"))
                .addFields(daoInstancesList)
                .addMethod(constructor())
                .addMethod(access());
    }

    private void daoInstances(){
        for (String daoName : DaoClassParser.getDaoClassParserMap().keySet()) {
            ClassName daoClass = ClassName.get(runtimePackage, "LitEzDao");
            DaoClassParser daoParser = DaoClassParser.getDaoClassParserMap().get(daoName);

            // dao instances
            // LitEzDao dao = new Dao_Imp();
            String daoNameLowerCase = daoName.toLowerCase();
            daoInstancesList.add(
                    FieldSpec.builder(daoClass, daoNameLowerCase)
                            .initializer("new $T()", ClassName.get(packageName, daoName+"_Imp"))
                            .build()
            );

            // getDao instance when call `<T> T access(Class<T> daoClassType)`
            // if(name.equals(dao.__$$__getName())){
            //      dao.__$$__setSupporter(supporter);
            //      dao.__$$__setFormatter(EntityFormatter.getFormatter("entityName"));
            //      return (T) dao;
            //  }
            getDaoInstanceList.add(
                    CodeBlock.builder()
                            .beginControlFlow("if ($L.equals($L.$L()))", nameStr, daoNameLowerCase, "__$$__getName")
                            .addStatement("$L.$L(supporter)", daoNameLowerCase, "__$$__setSupporter")
                            .addStatement("$L.$L($T.getFormatter($S))", daoNameLowerCase, "__$$__setFormatter", ClassName.get(runtimePackage, "EntityFormatter"), daoParser.getEntity())
                            .addStatement("return (T) $L", daoNameLowerCase)
                            .endControlFlow()
                            .build()
            );


        }
    }

    private MethodSpec constructor(){
        CodeBlock.Builder infoListCode = CodeBlock.builder();

        // List<TableInfo> tableInfoList = new ArrayList<>();
        String tableInfoList = "tableInfoList";
        ClassName tableInfo = ClassName.get(runtimePackage + ".migration", "TableInfo");
        infoListCode.addStatement("$T $L = new $T<>()", ParameterizedTypeName.get(ClassName.get(List.class), tableInfo), tableInfoList, ArrayList.class);

        // add table info instance to list
        for (EntityClassParser parser : EntityClassParser.getEntityClassParserMap().values()) {
            // create table info
            String colSigns = getColSigns(parser);
            // Each TableInfo gets the entity's sign, its create-table SQL, and its column signs
            // joined by commas.
            infoListCode.addStatement("$L.add(new $T($S,$S,$S))", tableInfoList, tableInfo, parser.getSign(), parser.getCreateTableSQL(), colSigns);
            // create Formatter instance
            infoListCode.addStatement("new $T()", ClassName.get(packageName, parser.getEntityName()+"_Formatter"));
        }

        return MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PUBLIC)
                // super();
                .addStatement("super()")
                // List<TableInfo> tableInfoList = new ArrayList<>();
                .addCode(infoListCode.build())
                // supporter.init(tableInfoList);
                .addStatement("supporter.init($L)", tableInfoList)
                .build();
    }

    private String getColSigns(EntityClassParser parser){
        StringBuilder colSigns = new StringBuilder();
        List<FieldInfo> fieldInfoList = parser.getAllInfoOfField();
        for (int i = 0; i < fieldInfoList.size(); i++) {
            FieldInfo fieldInfo = fieldInfoList.get(i);
            colSigns.append(fieldInfo.getSign());
            // The comma goes only between items, so signs a, b, c give "a,b,c" and an entity with
            // no fields gives "".
            if(i < fieldInfoList.size()-1){
                colSigns.append(",");
            }
        }
        return colSigns.toString();
    }

    /**
     * Builds {@code <T> T access(Class<T> dao)}, which returns the matching Dao instance.
     */
    private MethodSpec access(){

        String dao = "dao";

        TypeVariableName genericsT = TypeVariableName.get("T");

        MethodSpec.Builder builder = MethodSpec.methodBuilder("access")
                .addModifiers(Modifier.PUBLIC).addAnnotation(Override.class)
                .addParameter(ParameterizedTypeName.get(ClassName.get(Class.class), genericsT), dao)
                .addTypeVariable(genericsT)
                .returns(genericsT)
                // String name = dao.getName();
                .addStatement("$T $L = $L.getName()", String.class, nameStr, dao);

        // add dao instance logic block to method
        for (CodeBlock codeBlock : getDaoInstanceList) {
            // The if blocks follow the Dao map's key order, and the first match returns.
            builder.addCode(codeBlock);
        }

        // if no access dao, throw RuntimeException
        builder.addStatement("throw new $T(\"没有这样的 Dao \" + $L)", RuntimeException.class, nameStr);

        return builder.build();
    }
}
