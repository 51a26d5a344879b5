/*
 * Runs LitEzProcessor over small in-memory sources and checks the message that stops the build.
 * mistakes() pairs an expected message with its sources. compile() puts each source in package p
 * with the shared imports and names its file after the first type it declares. It then runs javac
 * with annotation processing only, through a class loader created for that call, and unwinds the
 * thrown exception to its innermost cause. A build that finishes yields "", so a case passes only
 * when the processor throws a message containing the expected text.
 */
package com.soltetor.litez.compiler.processor;

import com.soltetor.litez.annotations.entity.Entity;
import com.squareup.javapoet.JavaFile;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.processing.Processor;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each case compiles a few small sources with LitEzProcessor, as javac runs it in a user's build, and
 * expects the build to stop with the processor's message.
 */
class ProcessorErrorTest {

    /**
     * Put in front of every source, so the annotations and java.util types such as List and Date
     * resolve without each source importing them.
     */
    static final String IMPORTS = "import com.soltetor.litez.annotations.entity.*;import com.soltetor.litez.annotations.dao.*;import java.util.*;";
    /**
     * A valid entity that most Dao cases point at. Its fields give the names and types that
     * parameter checks compare against: find(String name) fails because Book has no field name,
     * and find(Integer title) fails because title is a String.
     */
    static final String BOOK = "@Entity(autoMigrationSign = \"book\") public class Book {"
            + "@PrimaryKey(autoIncrement = true) @AutoMigrationSign(\"id\") public Integer id;"
            + "@AutoMigrationSign(\"title\") public String title; }";

    /**
     * Each case is the expected message text, then the sources. A Dao case also lists BOOK so that
     * entity = Book.class resolves. The duplicate-sign case copies BOOK under the name Other, so
     * two entities share the sign "book".
     */
    static Stream<Arguments> mistakes() {
        return Stream.of(
                Arguments.of("@Entity 注解必须在 Class 上声明, <p.Thing> 不是 Class.",
                        List.of("@Entity(autoMigrationSign = \"t\") public interface Thing {}")),
                Arguments.of("@Dao 注解必须在 interface 上声明, <p.BookDao> 不是 interface.",
                        List.of(BOOK, "@Dao(entity = Book.class) public class BookDao {}")),
                Arguments.of("@SupportedEnum 注解必须在 Enum 上声明, <p.Color> 不是 Enum.",
                        List.of(BOOK, "@SupportedEnum public class Color {}")),
                Arguments.of("这个 Dao <p.BookDao> 没有任何方法",
                        List.of(BOOK, "@Dao(entity = Book.class) public interface BookDao {}")),
                Arguments.of("<p.BookDao> 里的方法 <find> 没有任何支持的注释",
                        List.of(BOOK, "@Dao(entity = Book.class) public interface BookDao { Book find(String title); }")),
                Arguments.of("<p.BookDao> 里的方法 <find> 具有多个注解",
                        List.of(BOOK, "@Dao(entity = Book.class) public interface BookDao { @Query @Delete Book find(String title); }")),
                Arguments.of("错误的参数名称<name>，实体类<p.Book>中不存在这样命名的成员变量",
                        List.of(BOOK, "@Dao(entity = Book.class) public interface BookDao { @Query Book find(String name); }")),
                Arguments.of("6错误的参数类型<java.lang.Integer>，实体类<p.Book>中的<title>应是<java.lang.String>类型",
                        List.of(BOOK, "@Dao(entity = Book.class) public interface BookDao { @Query Book find(Integer title); }")),
                Arguments.of("参数必须是实体类或其数组或容器",
                        List.of(BOOK, "@Dao(entity = Book.class) public interface BookDao { @Insert void add(List<String> titles); }")),
                Arguments.of("不是 select 操作的方法只能返回 void",
                        List.of(BOOK, "@Dao(entity = Book.class) public interface BookDao { @Insert int add(Book book); }")),
                Arguments.of("必须为所有字段添加 @AutoMigrationSign 注解\n位于 Entity<p.Thing>,Field<name>",
                        List.of("@Entity(autoMigrationSign = \"t\") public class Thing { @PrimaryKey public String name; }")),
                Arguments.of("不同的实体类不能有相同的Sign",
                        List.of(BOOK, BOOK.replace("class Book", "class Other"))),
                Arguments.of("不能设置非整数类型的字段为 autoIncrement 位于 Class <p.Thing> 的 <name>",
                        List.of("@Entity(autoMigrationSign = \"t\") public class Thing { @PrimaryKey(autoIncrement = true) @AutoMigrationSign(\"n\") public String name; }")),
                Arguments.of("不支持的类型java.util.Date",
                        List.of("@Entity(autoMigrationSign = \"t\") public class Thing { @AutoMigrationSign(\"d\") public Date date; }")),
                Arguments.of("数组和容器不能嵌套",
                        List.of("@Entity(autoMigrationSign = \"t\") public class Thing { @AutoMigrationSign(\"d\") public List<String>[] lists; }")),
                Arguments.of("Entity类型的字段必须加上@Link注解",
                        List.of(BOOK, "@Entity(autoMigrationSign = \"t\") public class Thing { @AutoMigrationSign(\"b\") public Book book; }")),
                Arguments.of("无法获取或修改 <p.Thing> 或其父类里的成员变量<hidden>",
                        List.of("@Entity(autoMigrationSign = \"t\") public class Thing { @AutoMigrationSign(\"h\") private String hidden; }")));
    }

    @ParameterizedTest
    @MethodSource("mistakes")
    void aMistakeStopsTheBuildWithItsMessage(String message, List<String> sources) throws Exception {
        String error = compile(sources);
        // contains, not equals, because the processor's message can carry more text around the
        // expected part. The actual text is passed as the failure message.
        assertTrue(error.contains(message), error);
    }

    /** Compiles the sources in package p; returns the message that stopped the build, or "" when none did. */
    static String compile(List<String> sources) throws Exception {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        List<JavaFileObject> files = new ArrayList<>();
        for (String source : sources) {
            // The file name must match the public type's name. In "@Dao(entity = Book.class)
            // public interface BookDao" the word class is followed by ')' rather than a space, so
            // the first match is "interface BookDao".
            Matcher name = Pattern.compile("(class|interface|enum) (\\w+)").matcher(source);
            // The result of find is not checked; every source here declares a type, so group(2) is
            // set.
            name.find();
            // Every type lands in package p, which is why the expected messages name p.Book,
            // p.Thing and so on.
            String code = "package p;" + IMPORTS + source;
            // The URI path p/Name.java and Kind.SOURCE make javac treat the string as a
            // compilation unit for that type.
            files.add(new SimpleJavaFileObject(URI.create("string:///p/" + name.group(2) + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return code;
                }
            });
        }
        // One temporary directory serves both -d and -s; with -proc:only nothing is compiled to
        // classes, but anything the processor generates is written here.
        String out = Files.createTempDirectory("litez-processor").toString();
        // The annotations' location goes on javac's classpath so that @Entity, @Dao and the others
        // in the sources resolve.
        String annotations = location(Entity.class).getPath();
        // the processor keeps its parsers in static maps: a class loader of its own for each build,
        // as javac gives it one
        try (URLClassLoader loader = new URLClassLoader(new URL[]{location(LitEzProcessor.class), location(Entity.class),
                location(JavaFile.class)}, ClassLoader.getPlatformClassLoader())) {
            // The parent is the platform loader, not the test class path, so LitEzProcessor and
            // its statics come only from these three locations. Processor itself is a platform
            // type, so the cast works across the loaders.
            Processor processor = (Processor) loader.loadClass(LitEzProcessor.class.getName()).getConstructor().newInstance();
            // With a null writer, file manager and diagnostic listener, javac uses its defaults;
            // -proc:only runs the processors without compiling the sources.
            JavaCompiler.CompilationTask task = javac.getTask(null, null, null,
                    List.of("-proc:only", "-d", out, "-s", out, "-classpath", annotations), null, files);
            task.setProcessors(List.of(processor));
            // The boolean result is ignored. The catch below expects an exception thrown by the
            // processor to come out of call as a RuntimeException, possibly wrapped more than
            // once.
            task.call();
            // Reaching here means nothing was thrown; an error reported only as a diagnostic also
            // ends here, and the case then fails.
            return "";
        } catch (RuntimeException e) {
            Throwable cause = e;
            // Follows getCause until it is null, which reaches the exception the processor threw
            // beneath any wrappers.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            // String.valueOf turns a null message into "null", so the caller's contains still
            // runs.
            return String.valueOf(cause.getMessage());
        }
    }

    static URL location(Class<?> klass) throws IOException {
        // The jar or classes directory the class was loaded from; it serves both the class loader
        // and, through getPath, the classpath option.
        return klass.getProtectionDomain().getCodeSource().getLocation();
    }
}
