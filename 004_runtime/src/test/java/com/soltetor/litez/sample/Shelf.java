/*
 * A test entity whose primary key spans two fields, an Integer and a String given a text size of
 * 16.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.PrimaryKey;

@Entity(autoMigrationSign = "shelf")
public class Shelf {
    @PrimaryKey
    @AutoMigrationSign("num")
    public Integer num;

    @PrimaryKey(textSize = 16)
    @AutoMigrationSign("label")
    public String label;
}
