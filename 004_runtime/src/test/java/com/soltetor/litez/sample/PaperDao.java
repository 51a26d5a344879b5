/*
 * Dao that combines parameter shapes: two entities, an array, or an entity with an array or a list
 * in a single update or delete.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Delete;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;
import com.soltetor.litez.annotations.dao.Update;

import java.util.List;

@Dao(entity = Paper.class)
public interface PaperDao {
    @Insert
    void insert(Paper... papers);

    /**
     * Queries by a linked Author.
     */
    @Query
    Paper[] byAuthor(Author author);

    @Query
    Paper byCode(String code);

    @Update
    void update(Paper a, Paper b);

    @Update
    void updateMany(Paper[] papers);

    @Delete
    void deleteTwo(Paper a, Paper[] b);

    @Delete
    void deleteMerged(Paper a, List<Paper> b);
}
