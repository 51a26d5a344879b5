/*
 * Superclass supplying the auto-increment id key that Book's table places first.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.PrimaryKey;

public class Item {
    @PrimaryKey(autoIncrement = true)
    @AutoMigrationSign("id")
    public Integer id;
}
