package com.soltetor.litez.annotations.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个方法为删除方法
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface Delete {

}
