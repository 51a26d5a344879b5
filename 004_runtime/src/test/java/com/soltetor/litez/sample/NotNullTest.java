/*
 * Checks null handling on insert: refused for a not-null column and for a key without
 * autoIncrement, and replaced by the column's default where one is set.
 */
package com.soltetor.litez.sample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NotNullTest extends DatabaseTest {

    @Test
    void nullInANotNullColumnOrAKeyIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> access(BookDao.class).insert(book(null, 1.0)));
        assertEquals("Entity<com.soltetor.litez.sample.Book>的 field<title>不能为空值", e.getMessage());
        // Paper's code is a key without autoIncrement, so a null code is refused like a not-null
        // column.
        e = assertThrows(RuntimeException.class, () -> access(PaperDao.class).insert(new Paper(null, "t", null)));
        assertEquals("Entity<com.soltetor.litez.sample.Paper>的 field<code>不能为空值", e.getMessage());
    }

    @Test
    void aDefaultValueStandsInForNull() {
        Book book = book("Defaulted", 1.0);
        access(BookDao.class).insert(book);
        // The null genre was stored as the default 'none'.
        assertEquals("none", access(BookDao.class).byId(book.id).genre);
        Note note = new Note();
        access(NoteDao.class).insert(note);
        // The default "RED" reads back as the enum constant.
        assertEquals(Color.RED, access(NoteDao.class).byId(note.id).color);
    }
}
