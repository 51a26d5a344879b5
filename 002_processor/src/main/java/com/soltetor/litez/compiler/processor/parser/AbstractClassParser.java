/*
 * Base for parsers that inspect one annotated TypeElement during annotation processing. Subclasses
 * list accepted annotations in supportedAnnotation and implement onParse. They share helpers that
 * filter a type's enclosed members by kind plus an optional extra predicate, split comma lists and
 * derive the parsed type's package.
 */
package com.soltetor.litez.compiler.processor.parser;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

public abstract class AbstractClassParser {
    TypeElement parsingElement;
    final List<Class<? extends Annotation>> supportedAnnotation = new ArrayList<>();

    AbstractClassParser(TypeElement parsingElement) {
        this.parsingElement = parsingElement;
    }

    protected abstract void onParse();

    public List<VariableElement> getFields(TypeElement element, Checker extra) {
        return getEnclosedElements(element, ele -> ele.getKind().isField(), extra);
    }

    public List<ExecutableElement> getMethods(Element element, Checker extra) {
        return getEnclosedElements(element, ele -> ele.getKind().equals(ElementKind.METHOD), extra);
    }

    public List<ExecutableElement> getConstructors(Element element, Checker extra) {
        return getEnclosedElements(element, ele -> ele.getKind().equals(ElementKind.CONSTRUCTOR), extra);
    }

    /**
     * Keeps each enclosed element that passes the kind check and, when extra is non-null, the
     * extra check; a null extra accepts every element. The cast to T is unchecked, so the kind
     * check must match T, as it does in getFields, getMethods and getConstructors.
     */
    public <T extends Element> List<T> getEnclosedElements(Element element, Checker types, Checker extra) {
        List<T> elements = new ArrayList<>();
        for (Element enclosedElement : element.getEnclosedElements()) {
            boolean ex = extra == null || extra.check(enclosedElement);
            if (types.check(enclosedElement) && ex)
                elements.add((T) enclosedElement);
        }
        return elements;
    }

    /**
     * Splits on comma plus space, so "a, b" gives [a, b] but "a,b" stays one item; null or empty
     * input gives an empty modifiable list, while a split result is fixed-size.
     */
    public List<String> splitData(String str) {
        if (str != null && !str.isEmpty())
            return Arrays.asList(str.split(", "));
        return new ArrayList<>();
    }

    public TypeElement getParsingElement() {
        return parsingElement;
    }

    /**
     * Cuts the simple name and its leading dot off the qualified name, e.g. com.x.User becomes
     * com.x.
     */
    public String getElementPackage() {
        String fullName = parsingElement.toString();
        String name = parsingElement.getSimpleName().toString();
        return fullName.substring(0, fullName.length() - name.length() - 1);
    }

    public interface Checker {
        boolean check(Element element);
    }
}
