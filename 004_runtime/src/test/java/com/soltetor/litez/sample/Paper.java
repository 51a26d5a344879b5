/*
 * Entity with a String key that is not auto-incremented, and a single link to Author.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.Link;
import com.soltetor.litez.annotations.entity.PrimaryKey;

@Entity(autoMigrationSign = "paper")
public class Paper {
    /**
     * Without autoIncrement, code must be set before insert; a null code is refused.
     */
    @PrimaryKey
    @AutoMigrationSign("code")
    public String code;

    @AutoMigrationSign("title")
    public String title;

    @Link
    @AutoMigrationSign("author")
    public Author author;

    public Paper() {
    }

    /**
     * Sets every field; the no-argument constructor leaves them all null.
     */
    public Paper(String code, String title, Author author) {
        this.code = code;
        this.title = title;
        this.author = author;
    }
}
