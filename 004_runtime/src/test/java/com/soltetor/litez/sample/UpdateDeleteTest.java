/*
 * Exercises update and delete through DAO methods taking one entity, several, arrays, lists and
 * mixed parameters, on books with an auto-increment key, papers keyed by code, and tails whose
 * auto-increment key is the last field. Each test starts from four books and five papers inserted
 * after clearing both tables.
 */
package com.soltetor.litez.sample;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UpdateDeleteTest extends DatabaseTest {
    BookDao books = access(BookDao.class);
    PaperDao papers = access(PaperDao.class);
    Book one = book("One", 1.0), two = book("Two", 2.0), three = book("Three", 3.0), four = book("Four", 4.0);
    Paper p1 = new Paper("p1", "T1", null), p2 = new Paper("p2", "T2", null), p3 = new Paper("p3", "T3", null),
            p4 = new Paper("p4", "T4", null), p5 = new Paper("p5", "T5", null);

    @BeforeEach
    void insertRows() {
        exec("delete from Book");
        exec("delete from Paper");
        books.insertAll(one, two, three, four);
        papers.insert(p1, p2, p3, p4, p5);
    }

    @Test
    void updateOneOrSeveralEntities() {
        one.price = 10.0;
        books.update(one);
        assertEquals(10.0, books.byId(one.id).price);
        assertEquals(2.0, books.byId(two.id).price);
        // An empty array is accepted and changes nothing.
        books.updateMany(new Book[0]);

        two.title = "Two'";
        three.title = "Three'";
        books.updateMany(new Book[]{two, three});
        // all() is expected in insertion order, with only the two updated titles changed.
        assertEquals(List.of("One", "Two'", "Three'", "Four"), books.all().stream().map(b -> b.title).toList());
    }

    @Test
    void updateSeveralWithoutAnAutoIncrementKeyAndMergedParameters() {
        p1.title = "U1";
        p2.title = "U2";
        papers.updateMany(new Paper[]{p1, p2});
        p3.title = "U3";
        p4.title = "U4";
        // Here two papers go in as separate arguments; afterwards only the first four titles
        // differ and p5 keeps T5.
        papers.update(p3, p4);
        assertEquals(List.of("U1", "U2", "U3", "U4", "T5"),
                List.of(p1, p2, p3, p4, p5).stream().map(p -> papers.byCode(p.code).title).toList());
    }

    @Test
    void insertAndUpdateSeveralWhenTheAutoIncrementKeyIsTheLastField() {
        TailDao tails = access(TailDao.class);
        Tail a = new Tail(), b = new Tail();
        a.name = "a";
        b.name = "b";
        tails.insert(a, b);
        // Keys from one insert call are expected to follow insertion order, so b's id is exactly
        // one above a's.
        assertEquals(a.id + 1, b.id);
        a.name = "a2";
        b.name = "b2";
        tails.update(a, b);
        assertEquals(List.of("a2", "b2"), List.of(tails.byId(a.id).name, tails.byId(b.id).name));
    }

    @Test
    void deleteOneSeveralACollectionAndMergedParameters() {
        // An empty list deletes nothing; all four books remain.
        books.deleteList(List.of());
        assertEquals(4, books.all().size());
        books.delete(one);
        books.deleteMany(two, three);
        assertEquals(List.of("Four"), books.all().stream().map(b -> b.title).toList());
        books.deleteList(List.of(four));
        assertEquals(List.of(), books.all());

        // Parameters mix a single entity with an array or a list, and every entity across them is
        // deleted while p5 survives.
        papers.deleteTwo(p1, new Paper[]{p2});
        papers.deleteMerged(p3, List.of(p4));
        for (Paper gone : List.of(p1, p2, p3, p4)) {
            assertNull(papers.byCode(gone.code));
        }
        assertEquals("T5", papers.byCode("p5").title);
    }
}
