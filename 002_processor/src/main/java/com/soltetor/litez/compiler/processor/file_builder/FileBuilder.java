/*
 * Generates one public Java class per builder with JavaPoet: a subclass fills the shared
 * TypeSpec.Builder through onBuilding or getClassBuilder, then calls finish, which writes the
 * class into a fixed package. The Filer is static and shared by every builder, so setFiler must
 * run before any finish.
 */
package com.soltetor.litez.compiler.processor.file_builder;

import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.TypeSpec;
import com.soltetor.litez.compiler.processor.parser.AbstractClassParser;

import java.io.IOException;

import javax.annotation.processing.Filer;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;

public abstract class FileBuilder<P extends AbstractClassParser> {
    P parser;

    Element e;
    TypeSpec.Builder classBuilder;
    /**
     * Static, so one setFiler call serves every builder instance.
     */
    static Filer filer = null;
    final String packageName = "com.soltetor.litez_orm.on_track";
    String runtimePackage = "com.soltetor.litez.runtime";

    public FileBuilder(P parser, String name, Element e) {
        this.parser = parser;
        this.e = e;
        classBuilder = TypeSpec.classBuilder(name).addModifiers(Modifier.PUBLIC);
    }

    public static void setFiler(Filer filer) {
        FileBuilder.filer = filer;
    }

    public TypeSpec.Builder getClassBuilder() {
        return classBuilder;
    }

    protected abstract void onBuilding();

    /**
     * The Filer throws FilerException, an IOException, when a file for the same type is created
     * twice; here it is rethrown unchecked.
     */
    protected void finish() {
        JavaFile file = JavaFile.builder(packageName, classBuilder.build()).indent("\t").build();
        try {
            file.writeTo(filer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
