/*
 * Marks a DAO method as a query; class retention keeps it in class files but hides it from runtime
 * reflection.
 */
package com.soltetor.litez.annotations.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个方法为查询方法
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface Query {

    // Has a default, so the SQL text may be omitted.
    String sql() default "" ;

}
