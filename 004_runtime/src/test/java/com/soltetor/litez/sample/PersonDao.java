/*
 * Inserts any number of Person rows at once and reads one back by name.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;

@Dao(entity = Person.class)
public interface PersonDao {
    @Insert
    void insert(Person... people);

    @Query
    Person byName(String name);
}
