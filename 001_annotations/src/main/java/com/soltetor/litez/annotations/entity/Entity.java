/*
 * Marks a class as an entity; class retention keeps it in class files but hides it from runtime
 * reflection.
 */
package com.soltetor.litez.annotations.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记该类为Entity类
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface Entity {

    // Has no default, so every entity must supply it.
    String autoMigrationSign() ;

    // False unless set.
    boolean asColumnSignPrefix() default false;

}
