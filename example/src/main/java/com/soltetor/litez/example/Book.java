/*
 * Example entity with an auto-increment id, a title and a price; toString renders all three so the
 * example program can print each row it inserts, reads and updates.
 */
package com.soltetor.litez.example;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.PrimaryKey;

@Entity(autoMigrationSign = "book")
public class Book {
    @PrimaryKey(autoIncrement = true)
    @AutoMigrationSign("id")
    public Integer id;

    @AutoMigrationSign("title")
    public String title;

    @AutoMigrationSign("price")
    public Double price;

    @Override
    public String toString() {
        return "Book{id=" + id + ", title=" + title + ", price=" + price + "}";
    }
}
