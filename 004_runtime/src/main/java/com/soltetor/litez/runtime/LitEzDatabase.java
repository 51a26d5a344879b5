/*
 * Holds the single database object, created on first build by loading a fixed implementation class
 * by name, and hands out data access objects through access. getInstance only returns an object
 * build has already made.
 */
package com.soltetor.litez.runtime;

public abstract class LitEzDatabase {
    /**
     * Initialised on construction, so building the instance opens the connection and ensures the
     * info table.
     */
    public LitEzSupporter supporter = new LitEzSupporter();

    protected LitEzDatabase() {}

    private static LitEzDatabase instance = null;

    public static LitEzDatabase build() {
        if (instance == null) {
            try {
                // 加载编译期生成的数据库实现类
                Class<?> clz = Class.forName("com.soltetor.litez_orm.on_track.LitEzDatabase_Imp");
                instance = (LitEzDatabase) clz.getConstructor().newInstance();
            } catch (Exception | Error e) {
                // NoClassDefFoundError gives a path with slashes; they are turned into dots for
                // the message.
                if (e instanceof NoClassDefFoundError) {
                    throw new RuntimeException(
                            "无法找到类：" + e.getMessage().replaceAll("/", ".")
                                    + "，请删除 编译 文件夹（通常是 target）并重新构建项目");
                }
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    public static LitEzDatabase getInstance() {
        if (instance == null) {
            throw new RuntimeException("数据库还未创建");
        }
        return instance;
    }

    public abstract <T> T access(Class<T> dao);

}
