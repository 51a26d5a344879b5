package com.soltetor.litez.annotations.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 加在构造函数上，标记用于创建实体的构造函数
 */
@Target({ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.CLASS)
public @interface Builder {

}
