/*
 * Registers enum types that declare at least one constant in a static map keyed by qualified name;
 * the constructor runs the check immediately and throws for an enum without constants.
 */
package com.soltetor.litez.compiler.processor.parser;

import java.util.HashMap;
import java.util.Map;

import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;

public class EnumParser extends AbstractClassParser{

    private static final Map<String,TypeElement> supportedEnumMap = new HashMap<>();

    public EnumParser(TypeElement parsingElement) {
        super(parsingElement);
        // Parsing happens in the constructor, so creating the parser is enough to register the
        // enum.
        onParse();
    }

    @Override
    protected void onParse() {
        // A later enum with the same qualified name replaces the earlier entry.
        if(existField()) supportedEnumMap.put(parsingElement.getQualifiedName().toString(),parsingElement);
        else throw new RuntimeException("Enum <"+parsingElement+"> 中没有任何常量");
    }

    private boolean existField(){
        // values(), valueOf() and the constructor are enclosed too: only constants count
        return !getEnclosedElements(parsingElement, ele -> ele.getKind() == ElementKind.ENUM_CONSTANT, null).isEmpty();
    }

    public static Map<String, TypeElement> getSupportedEnumMap() {
        return supportedEnumMap;
    }
}
