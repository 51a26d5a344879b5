/*
 * Entity with a field of each supported kind. BuildAndAccessTest checks its column definitions,
 * and FieldTypesTest checks the round trip and the queries.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.ColumnDefine;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.Link;
import com.soltetor.litez.annotations.entity.PrimaryKey;

import java.util.List;
import java.util.Set;

@Entity(autoMigrationSign = "note")
public class Note {
    @PrimaryKey(autoIncrement = true)
    @AutoMigrationSign("id")
    public Integer id;

    /**
     * The column is named body rather than text and is declared binary.
     */
    @ColumnDefine(name = "body", binary = true)
    @AutoMigrationSign("text")
    public String text;

    /**
     * Arrays, lists and sets are each stored in a single text column.
     */
    @AutoMigrationSign("words")
    public String[] words;

    @AutoMigrationSign("ratings")
    public List<Integer> ratings;

    @AutoMigrationSign("scores")
    public Double[] scores;

    @AutoMigrationSign("tags")
    public Set<String> tags;

    @AutoMigrationSign("done")
    public Boolean done;

    @AutoMigrationSign("level")
    public Byte level;

    @AutoMigrationSign("weight")
    public Float weight;

    /**
     * Gives "color text default 'RED'"; a null color reads back as RED.
     */
    @ColumnDefine(defaultValue = "RED")
    @AutoMigrationSign("color")
    public Color color;

    @AutoMigrationSign("colors")
    public Color[] colors;

    /**
     * Stored in one column; the create statement declares it shelf integer.
     */
    @Link
    @AutoMigrationSign("shelf")
    public Shelf shelf;

    /**
     * Arrays and lists of links are stored as text, like authors and readers.
     */
    @Link
    @AutoMigrationSign("authors")
    public Author[] authors;

    @Link
    @AutoMigrationSign("readers")
    public List<Author> readers;
}
