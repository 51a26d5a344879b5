/*
 * Checks what LitEzDatabase.build() leaves behind: a single instance, the LitEzInfo table, and a
 * table for each entity. It also checks the create statement and column signs the processor stored
 * in LitEzInfo for each entity, and that access() returns one Dao per type and refuses any other
 * type.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.runtime.LitEzDatabase;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildAndAccessTest extends DatabaseTest {

    @Test
    void buildCreatesTheInfoTableAndATableForEachEntity() {
        LitEzDatabase db = db();
        // A later build() returns the same instance as db() and getInstance(), rather than
        // building again.
        assertSame(db, LitEzDatabase.getInstance());
        assertSame(db, LitEzDatabase.build());
        List<String> tables = tables();
        // containsAll, because other tests may leave tables of their own.
        assertTrue(tables.containsAll(List.of("LitEzInfo", "Book", "Author", "Paper", "Shelf", "Note", "Person", "Review")), tables.toString());
    }

    @Test
    void theProcessorWritesEachEntitysCreateTableStatement() {
        // inherited key first, not null, default, an @Ignored field left out
        assertEquals(List.of("create table if not exists Book(id integer auto_increment,title text not null,"
                        + "genre text default 'none',price double,pages bigint,primary key(id))"),
                column("select `sql` from LitEzInfo where tableSign = 'book'"));
        // a String key with its textSize, signs prefixed with the entity's sign
        assertEquals(List.of("create table if not exists Author(name varchar(64) unique,born smallint,alive boolean,primary key(name))"),
                column("select `sql` from LitEzInfo where tableSign = 'author'"));
        // columnSigns keeps the prefixed signs in field order, separated by commas.
        assertEquals(List.of("author_name,author_born,author_alive"), column("select columnSigns from LitEzInfo where tableSign = 'author'"));
        // the columns of a composite key are unique only together
        assertEquals(List.of("create table if not exists Shelf(num integer,label varchar(16),primary key(num,label))"),
                column("select `sql` from LitEzInfo where tableSign = 'shelf'"));
        // a column name and binary from @ColumnDefine, arrays and lists as text, a link as its key's type
        assertEquals(List.of("create table if not exists Note(id integer auto_increment,body text binary ,words text,ratings text,"
                        + "scores text,tags text,done boolean,level tinyint,weight float,color text default 'RED',colors text,shelf integer,"
                        + "authors text,readers text,primary key(id))"),
                column("select `sql` from LitEzInfo where tableSign = 'note'"));
    }

    @Test
    void accessHandsOutTheOneWiredDaoAndRefusesAnUnknownOne() {
        BookDao dao = access(BookDao.class);
        // Each call returns the same Dao object.
        assertSame(dao, access(BookDao.class));
        // A query that runs without error shows the Dao is wired to the database.
        dao.all();
        // Runnable has no generated Dao, so access() throws, naming the class.
        RuntimeException e = assertThrows(RuntimeException.class, () -> db().access(Runnable.class));
        assertEquals("没有这样的 Dao java.lang.Runnable", e.getMessage());
    }
}
