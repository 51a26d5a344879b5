package com.soltetor.litez.annotations.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义一个主键
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.SOURCE)
public @interface PrimaryKey {

    /**
     * 主键是否为自增列
     */
    boolean autoIncrement() default false;

    /**
     * TEXT 类型主键的大小，默认256
     */
    int textSize() default 256 ;

}
