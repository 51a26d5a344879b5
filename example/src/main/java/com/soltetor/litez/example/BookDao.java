/*
 * Example DAO over Book: insert several, look up by title, update and delete one, plus one query
 * written as SQL.
 */
package com.soltetor.litez.example;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Delete;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;
import com.soltetor.litez.annotations.dao.Update;

import java.util.List;

@Dao(entity = Book.class)
public interface BookDao {
    @Insert
    void insert(Book... books);

    @Query
    Book byTitle(String title);

    /**
     * The @ marks where the entity's table goes and ? takes the price argument.
     */
    @Query(sql = "select * from @ where price > ? order by id")
    List<Book> dearerThan(Double price);

    @Update
    void update(Book book);

    @Delete
    void delete(Book book);
}
