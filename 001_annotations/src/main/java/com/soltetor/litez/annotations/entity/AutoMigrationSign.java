/*
 * Attaches a migration sign string to a field; class retention keeps it in class files but hides
 * it from runtime reflection.
 */
package com.soltetor.litez.annotations.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段的自动迁移签名
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface AutoMigrationSign {

     // Has no default, so every use must supply it.
     String value() ;

}
