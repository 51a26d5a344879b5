/*
 * Only inserts Shelf rows; it defines no query, update or delete.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Insert;

@Dao(entity = Shelf.class)
public interface ShelfDao {
    @Insert
    void insert(Shelf shelf);
}
