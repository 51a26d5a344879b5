/*
 * Describes a field's column; source retention limits its readers to compile-time annotation
 * processing.
 */
package com.soltetor.litez.annotations.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义字段对应的列
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface ColumnDefine {

    // Every member has a default, so a bare annotation is valid.
    String name() default "";

    boolean notNull() default false;

    String defaultValue() default "";

    // False unless set.
    boolean binary() default false;

}
