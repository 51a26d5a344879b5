/*
 * Dao for Author: a varargs insert that stores test authors, and a lookup by the name key.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;

@Dao(entity = Author.class)
public interface AuthorDao {
    @Insert
    void insert(Author... authors);

    @Query
    Author byName(String name);
}
