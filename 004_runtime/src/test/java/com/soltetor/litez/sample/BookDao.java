/*
 * Dao that exercises each operation with single, varargs, array, Set and List parameters, and with
 * single, array and collection results. Queries without sql match each parameter by name to a Book
 * field.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Delete;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;
import com.soltetor.litez.annotations.dao.Update;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Dao(entity = Book.class)
public interface BookDao {
    @Insert
    void insert(Book book);

    @Insert
    void insertAll(Book... books);

    /**
     * A Set of entities is accepted as well as arrays and varargs.
     */
    @Insert
    void insertList(Set<Book> books);

    /**
     * No sql: the parameter name id selects Book's field id.
     */
    @Query
    Book byId(Integer id);

    @Query
    Book[] byTitle(String title);

    @Query(sql = "select * from @ where price > ? order by id")
    List<Book> dearer(Double price);

    @Query(sql = "select * from @ where price > ?price and title = ?title")
    Set<Book> named(Double price, String title);

    /**
     * The same query as named(), with the method parameters declared in the opposite order to
     * their placeholders.
     */
    @Query(sql = "select * from @ where title = ?title and price > ?price")
    LinkedList<Book> namedSwapped(String title, Double price);

    @Query(sql = "select * from @ where (price > ?) order by id")
    List<Book> dearerInParentheses(Double price);

    @Query(sql = "select * from @ where title in (?title,?other) order by id")
    List<Book> titled(String title, String other);

    /**
     * Every row ordered by id; InsertTest counts these.
     */
    @Query(sql = "select * from @ order by id")
    List<Book> all();

    @Update
    void update(Book book);

    @Update
    void updateMany(Book[] books);

    @Delete
    void delete(Book book);

    @Delete
    void deleteMany(Book... books);

    @Delete
    void deleteList(List<Book> books);
}
