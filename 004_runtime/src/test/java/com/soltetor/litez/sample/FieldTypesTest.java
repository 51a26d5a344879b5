/*
 * Stores one Note with every supported field type filled in and one left empty, then reads both
 * back and runs @In and whole-value queries on them. Before each test the Note, Paper, Author and
 * Shelf tables are emptied, and two authors and a shelf are inserted so that Note's links point at
 * stored rows.
 */
package com.soltetor.litez.sample;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FieldTypesTest extends DatabaseTest {
    /**
     * Field initializers run for each test instance; the first access() also triggers db()'s
     * one-time build.
     */
    NoteDao notes = access(NoteDao.class);
    Author alice = new Author("Alice", null), bob = new Author("Bob", null);
    Shelf shelf = new Shelf();
    Note full = new Note(), empty = new Note();

    @BeforeEach
    void insertNotes() {
        exec("delete from Note");
        exec("delete from Paper");
        exec("delete from Author");
        exec("delete from Shelf");
        access(AuthorDao.class).insert(alice, bob);
        shelf.num = 9;
        shelf.label = "top";
        // The shelf must be stored so that the note's link to it can be read back.
        access(ShelfDao.class).insert(shelf);

        // Quotes and an apostrophe check that text is stored and read back unchanged.
        full.text = "it's \"quoted\"";
        // "it's" inside an array element checks that the apostrophe survives the array's text
        // column and @In matching.
        full.words = new String[]{"red", "blue", "it's"};
        full.ratings = List.of(4, 5);
        full.scores = new Double[]{1.5, 2.0};
        full.tags = Set.of("a=b");
        full.done = true;
        full.level = 3;
        full.weight = 0.5f;
        full.color = Color.GREEN;
        full.colors = new Color[]{Color.RED, Color.BLUE};
        full.shelf = shelf;
        full.authors = new Author[]{alice, bob};
        full.readers = List.of(bob);
        notes.insert(full);
        // empty sets no field; insert assigns its id, and its link is left unset.
        notes.insert(empty);
    }

    @Test
    void everyFieldTypeIsReadBackAsItWasStored() {
        // full.id was written back by the auto-increment insert.
        Note read = notes.byId(full.id);
        assertEquals(full.text, read.text);
        assertArrayEquals(full.words, read.words);
        assertEquals(full.ratings, read.ratings);
        assertArrayEquals(full.scores, read.scores);
        assertEquals(full.tags, read.tags);
        assertEquals(true, read.done);
        // level is a Byte, so the expected value is cast to byte to compare equal to the boxed
        // value.
        assertEquals((byte) 3, read.level);
        assertEquals(0.5f, read.weight);
        assertEquals(Color.GREEN, read.color);
        assertArrayEquals(full.colors, read.colors);
        assertEquals("top", read.shelf.label);
        assertEquals(List.of("Alice", "Bob"), List.of(read.authors[0].getName(), read.authors[1].getName()));
        assertEquals("Bob", read.readers.get(0).getName());

        // A link that was never set reads back as null.
        assertNull(notes.byId(empty.id).shelf);
    }

    @Test
    void inMatchesAValueInsideAnArrayField() {
        assertEquals(List.of(full.id), notes.withWord("red").stream().map(n -> n.id).toList());
        // "re" finds nothing: @In matches whole elements, not part of one.
        assertEquals(List.of(), notes.withWord("re"));
        assertEquals(List.of(full.id), notes.withWord("it's").stream().map(n -> n.id).toList());
        // a parameter after an @In one is compared with =, not like
        assertEquals(List.of(full.id), notes.withWordAndText("red", full.text).stream().map(n -> n.id).toList());
        // Under like, "_" would match the apostrophe in "it's"; an empty result shows the plain =
        // comparison.
        assertEquals(List.of(), notes.withWordAndText("red", "it_s \"quoted\""));
        assertEquals(List.of(full.id), notes.withTag("a=b").stream().map(n -> n.id).toList());
        // The String is matched against the stored keys of the linked authors.
        assertEquals(List.of(full.id), notes.withAuthor("Bob").stream().map(n -> n.id).toList());
        assertEquals(List.of(full.id), notes.withColor(Color.BLUE).stream().map(n -> n.id).toList());
        assertEquals(List.of(full.id), notes.byColor(Color.GREEN).stream().map(n -> n.id).toList());
    }

    @Test
    void aWholeArrayOrListMatchesTheStoredOne() {
        // The whole array must match; the one-element {"red"} finds nothing.
        assertEquals(List.of(full.id), notes.byWords(full.words).stream().map(n -> n.id).toList());
        assertEquals(List.of(), notes.byWords(new String[]{"red"}));
        assertEquals(List.of(full.id), notes.byRatings(List.of(4, 5)).stream().map(n -> n.id).toList());
        // An array of linked entities matches the stored one, Alice then Bob.
        assertEquals(List.of(full.id), notes.byAuthors(new Author[]{alice, bob}).stream().map(n -> n.id).toList());
    }
}
