/*
 * Inserts one Review at a time and reads it back by code along with its linked author.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;

@Dao(entity = Review.class)
public interface ReviewDao {
    @Insert
    void insert(Review review);

    @Query
    Review byCode(String code);
}
