/*
 * Inserts four books through the single, varargs and Set methods and checks that each gets its
 * auto-increment key written back and can be read back by it.
 */
package com.soltetor.litez.sample;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InsertTest extends DatabaseTest {

    @Test
    void insertWritesTheAutoIncrementKeyBackIntoEachEntity() {
        // Emptying Book first keeps the final count at exactly 4.
        exec("delete from Book");
        BookDao dao = access(BookDao.class);
        Book one = book("One", 1.0), two = book("Two", 2.0), three = book("Three", 3.0), four = book("Four", 4.0);
        dao.insert(one);
        dao.insertAll(two, three);
        // LinkedHashSet gives the set a fixed iteration order.
        dao.insertList(new LinkedHashSet<>(List.of(four)));

        // Inserted one after another into the same table, the keys follow one.id: one.id + 1, + 2
        // and + 3.
        assertEquals(List.of(one.id + 1, one.id + 2, one.id + 3), List.of(two.id, three.id, four.id));
        for (Book book : List.of(one, two, three, four)) {
            assertEquals(book.title, dao.byId(book.id).title);
        }
        assertEquals(4, dao.all().size());
    }
}
