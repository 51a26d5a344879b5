/*
 * Entity that inherits its auto-increment id from Item; in the stored create statement that key
 * comes first.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.ColumnDefine;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.Ignored;

@Entity(autoMigrationSign = "book")
public class Book extends Item {
    /**
     * Adds "not null"; inserting a Book with a null title is refused.
     */
    @ColumnDefine(notNull = true)
    @AutoMigrationSign("title")
    public String title;

    /**
     * Gives "default 'none'"; a Book stored with a null genre reads back "none".
     */
    @ColumnDefine(defaultValue = "none")
    @AutoMigrationSign("genre")
    public String genre;

    @AutoMigrationSign("price")
    public Double price;

    @AutoMigrationSign("pages")
    public Long pages;

    @Ignored
    public String note;
}
