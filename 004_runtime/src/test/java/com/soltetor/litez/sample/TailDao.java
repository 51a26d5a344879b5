/*
 * Inserts and updates any number of Tail rows at once and reads one back by id.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;
import com.soltetor.litez.annotations.dao.Update;

@Dao(entity = Tail.class)
public interface TailDao {
    @Insert
    void insert(Tail... tails);

    @Query
    Tail byId(Integer id);

    @Update
    void update(Tail... tails);
}
