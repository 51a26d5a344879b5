/*
 * Marks a field as a link; source retention limits its readers to compile-time annotation
 * processing.
 */
package com.soltetor.litez.annotations.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义一个关联字段
 * 由引用表的主键确定关联关系
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface Link {

    // Has a default, so a link may omit it.
    String primaryKey() default "";

}
