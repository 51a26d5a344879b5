/*
 * Generates database code at compile time. In each round that has annotations, it parses
 * @SupportedEnum enums and then @Entity classes, finishes parsing every entity and writes one
 * formatter per entity. Next it parses each @Dao interface and writes its implementation, and last
 * it writes one database class. The order matters: Dao code looks up entity parsers, and the
 * database class reads both the entity and the Dao parser maps, so entities must be finished
 * before Daos are handled. An element of the wrong kind throws a RuntimeException, which stops the
 * round.
 */
package com.soltetor.litez.compiler.processor;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.SupportedEnum;
import com.soltetor.litez.compiler.processor.file_builder.DaoImpBuilder;
import com.soltetor.litez.compiler.processor.file_builder.DatabaseImpBuilder;
import com.soltetor.litez.compiler.processor.file_builder.FileBuilder;
import com.soltetor.litez.compiler.processor.file_builder.FormatterClassBuilder;
import com.soltetor.litez.compiler.processor.parser.DaoClassParser;
import com.soltetor.litez.compiler.processor.parser.EntityClassParser;
import com.soltetor.litez.compiler.processor.parser.EnumParser;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;

public class LitEzProcessor extends AbstractProcessor {

    private final Set<Class<? extends Annotation>> annotationSet = new HashSet<>();

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        annotationSet.add(Entity.class);
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnvironment) {

        // Rounds in which none of the supported annotation types appear, such as the final round,
        // skip all parsing and file generation.
        if(annotations.isEmpty())return false;

        // The filer is handed to FileBuilder before any builder is created, because every builder
        // below writes a file when it is constructed.
        FileBuilder.setFiler(processingEnv.getFiler());

        // 解析 Enum 文件
        sendElementsAnnotatedWith(roundEnvironment, SupportedEnum.class, new SendTo(){
            @Override
            public boolean isTheType(TypeElement element) {
                if(element.getKind() == ElementKind.ENUM){
                    new EnumParser(element);
                    return true;
                }
                return false;
            }

            @Override
            public void notTheType(TypeElement element) {
                throw new RuntimeException("@SupportedEnum 注解必须在 Enum 上声明, <"+element+"> 不是 Enum.");
            }
        });

        // 解析 Entity 文件
        sendElementsAnnotatedWith(roundEnvironment, Entity.class, new SendTo(){
            @Override
            public boolean isTheType(TypeElement element) {
                if(element.getKind().isClass()){
                    new EntityClassParser(element);
                    return true;
                }
                return false;
            }

            @Override
            public void notTheType(TypeElement element) {
                throw new RuntimeException("@Entity 注解必须在 Class 上声明, <"+element+"> 不是 Class.");
            }
        });

        // 执行 EntityClass 的后续解析步骤
        for (EntityClassParser parser : EntityClassParser.getEntityClassParserMap().values()) {
            // This second parsing step starts only after every @Entity element has its parser in
            // the map.
            parser.onParse();
        }
        // 生成 Formatter 文件
        for (EntityClassParser parser : EntityClassParser.getEntityClassParserMap().values()) {
            // Formatters are written only after every entity has finished onParse.
            new FormatterClassBuilder(parser, parser.getParsingElement());
        }

        // 解析 DaoClass 文件
        sendElementsAnnotatedWith(roundEnvironment, Dao.class, new SendTo(){
            @Override
            public boolean isTheType(TypeElement element) {
                if(element.getKind().isInterface()){
                    // The Dao implementation is built right after its parser, and it relies on the
                    // entity parsers finished above.
                    DaoClassParser parser = new DaoClassParser(element);
                    new DaoImpBuilder(parser, element);
                    return true;
                }
                return false;
            }

            @Override
            public void notTheType(TypeElement element) {
                throw new RuntimeException("@Dao 注解必须在 interface 上声明, <"+element+"> 不是 interface.");
            }
        });

        // 生成 LitEzDatabase_Imp 文件
        new DatabaseImpBuilder();

        // Returning false leaves these annotations unclaimed, so other processors can still see
        // them.
        return false;
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> names = new HashSet<>();
        for (Class<? extends Annotation> annotationClass : annotationSet) {
            names.add(annotationClass.getCanonicalName());
        }
        return names;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // The processor accepts whatever source level the running compiler supports, instead of a
        // fixed version.
        return SourceVersion.latestSupported();
    }

/**
     * 在编译过程中获取指定注解所标注的对象
     * @param roundEnv Round environment
     * @param annotationClass Annotation class
     * @param sendTo How to send element after got it
     */
    public void sendElementsAnnotatedWith(
            RoundEnvironment roundEnv
            , Class<? extends Annotation> annotationClass
            , SendTo sendTo){
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(annotationClass);
        for (Element element : elements) {
            // This cast requires each annotated element to be a type element.
            TypeElement typeElement = (TypeElement) element;
            // isTheType both checks the kind and does the parsing work; only a false result leads
            // to notTheType.
            boolean isTheType = sendTo.isTheType(typeElement);
            if(!isTheType) sendTo.notTheType(typeElement);
        }
    }

    /**
     * Callback pair used by sendElementsAnnotatedWith: the first method handles an element of the
     * right kind and returns true, the second reports any other element.
     */
    public interface SendTo {
        boolean isTheType(TypeElement element);
        void notTheType(TypeElement element);
    }
}
