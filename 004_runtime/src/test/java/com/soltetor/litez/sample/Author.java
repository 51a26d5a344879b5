/*
 * Test entity with a String key and a builder constructor. It checks column signs prefixed with
 * the entity's sign, and it is the link target for Note and Paper.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.Builder;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.PrimaryKey;

/**
 * asColumnSignPrefix makes the stored signs author_name, author_born and author_alive, as
 * BuildAndAccessTest checks.
 */
@Entity(autoMigrationSign = "author", asColumnSignPrefix = true)
public class Author {
    /**
     * textSize 64 gives the column varchar(64) rather than text.
     */
    @PrimaryKey(textSize = 64)
    @AutoMigrationSign("name")
    private final String name;

    @AutoMigrationSign("born")
    private Short born;

    @AutoMigrationSign("alive")
    private Boolean alive;

    public Author() {
        // name is final, so it can only be set through a constructor; this one leaves it null.
        this(null, null);
    }

    /**
     * Takes name and born; alive stays null until setAlive is called.
     */
    @Builder
    public Author(String name, Short born) {
        this.name = name;
        this.born = born;
    }

    public String getName() {
        return name;
    }

    public Short getBorn() {
        return born;
    }

    public void setBorn(Short born) {
        this.born = born;
    }

    public Boolean getAlive() {
        return alive;
    }

    public void setAlive(Boolean alive) {
        this.alive = alive;
    }
}
