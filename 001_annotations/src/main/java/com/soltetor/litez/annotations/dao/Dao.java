package com.soltetor.litez.annotations.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记该类文件为DAO
 * 必须包含一个Entity
 * <pre>
 * 用法 ：
 * &#64;Dao(entity = Entity.class)
 * public interface AnnotationDao {
 *      &#64;Query(sql = "select * from Table")
 *      List<Entity> testQuery();
 * }
 * </pre>
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface Dao {

     // Required, having no default; as a raw Class it accepts any class literal.
     Class entity();

}
