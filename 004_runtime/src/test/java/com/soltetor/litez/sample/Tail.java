package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.PrimaryKey;

/** An entity whose auto-increment key is its last field. */
@Entity(autoMigrationSign = "tail")
public class Tail {
    @AutoMigrationSign("name")
    public String name;

    @PrimaryKey(autoIncrement = true)
    @AutoMigrationSign("id")
    public Integer id;
}
