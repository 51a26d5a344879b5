package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.ColumnDefine;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.Link;
import com.soltetor.litez.annotations.entity.PrimaryKey;

/** An entity built only through its constructor, which takes a link that may not be null. */
@Entity(autoMigrationSign = "review")
public class Review {
    @PrimaryKey
    @AutoMigrationSign("code")
    public final String code;

    @Link
    @ColumnDefine(notNull = true)
    @AutoMigrationSign("author")
    public final Author author;

    public Review(String code, Author author) {
        this.code = code;
        this.author = author;
    }
}
