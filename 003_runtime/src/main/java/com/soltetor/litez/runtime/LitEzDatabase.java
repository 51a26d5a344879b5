/*
 * Process-wide entry point that reflectively instantiates a concrete subclass with the Spring
 * context and caches it in a static field. The constructor creates the LitEzSupporter, so building
 * opens the database connection. Later build calls return the cached instance and ignore their
 * context, and getInstance fails until a build succeeds.
 */
package com.soltetor.litez.runtime;

import org.springframework.context.ConfigurableApplicationContext;

public abstract class LitEzDatabase {

    public LitEzSupporter supporter;
    private static LitEzDatabase instance = null;
    protected LitEzDatabase(ConfigurableApplicationContext context) {
        supporter = new LitEzSupporter(context);
    }

    public abstract <T> T access(Class<T> clazz);

    public static LitEzDatabase build(ConfigurableApplicationContext context) {
        if (instance == null) {
            try {
                // The concrete subclass is looked up by this fixed name and must have a public
                // constructor taking the application context.
                Class<?> klass = Class.forName("com.soltetor.litez_orm.on_track.LitEzDatabase_Imp");
                instance = (LitEzDatabase) klass.getConstructor(ConfigurableApplicationContext.class).newInstance(context);

            } catch (Exception | Error e) {
                // For a missing class the message turns slash-separated names into dotted ones and
                // asks to delete the build output folder, usually target, and rebuild; other
                // failures are wrapped as they are.
                if (e instanceof NoClassDefFoundError) {
                    throw new RuntimeException("无法找到类：" + e.getMessage().replaceAll("/", ".") + "，请删除 编译 文件夹（通常是 target）并重新构建项目");
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    /**
     * Affects only table setup that runs after this call.
     */
    public void disableAutoMigrate() {
        supporter.disableAutoMigrate();
    }

    public static LitEzDatabase getInstance() {
        if (instance == null) {
            throw new RuntimeException("数据库还未创建");
        }
        return instance;
    }

}
