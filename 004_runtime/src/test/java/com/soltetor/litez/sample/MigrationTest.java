/*
 * Fakes an earlier build in the database and in LitEzInfo, starts the generated database class
 * again, and checks the migration. Book must be changed in place, keeping its data, while a table
 * and record whose entity is gone are removed.
 */
package com.soltetor.litez.sample;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MigrationTest extends DatabaseTest {

    @Test
    void aRestartMigratesTheTablesOfAnEarlierBuild() throws Exception {
        // Kept to check that LitEzInfo holds the current statement again after migrating.
        String bookSql = column("select `sql` from LitEzInfo where tableSign = 'book'").get(0);
        // the earlier build: Book was OldBook, its title shorter, an extra column, no genre and pages;
        // an entity Gone that this build no longer has
        exec("drop table Book");
        exec("create table OldBook(id integer auto_increment,title varchar(10) not null,price double,extra text,primary key(id))");
        exec("insert into OldBook(title, price, extra) values('Kept', 2.5, 'x')");
        // The 'book' record now describes OldBook, so the next start compares it with the current
        // Book and derives the column changes and the table rename.
        exec("update LitEzInfo set `sql` = 'create table if not exists OldBook(id integer auto_increment,"
                + "title varchar(10) not null,price double,extra text,primary key(id))', columnSigns = 'id,title,price,extra' "
                + "where tableSign = 'book'");
        exec("create table Gone(x text)");
        // No entity in this build has the sign 'gone'.
        exec("insert into LitEzInfo values('gone', 'create table if not exists Gone(x text)', 'x')");

        // what LitEzDatabase.build() does at the start of the application
        Class.forName("com.soltetor.litez_orm.on_track.LitEzDatabase_Imp").getConstructor().newInstance();

        // extra is dropped, and genre and pages are added after the existing columns.
        assertEquals(List.of("id", "title", "price", "genre", "pages"),
                column("select column_name from information_schema.columns where table_schema = database() "
                        + "and table_name = 'Book' order by ordinal_position"));
        // title is changed from varchar(10) to text.
        assertEquals(List.of("text"), column("select data_type from information_schema.columns "
                + "where table_schema = database() and table_name = 'Book' and column_name = 'title'"));
        // The row stored under OldBook survives the changes and the rename.
        assertEquals(List.of("Kept"), column("select title from Book"));
        assertFalse(tables().contains("Gone"));
        // OldBook is renamed to Book, not copied.
        assertFalse(tables().contains("OldBook"));
        assertEquals(List.of(bookSql), column("select `sql` from LitEzInfo where tableSign = 'book'"));
        assertEquals(List.of(), column("select tableSign from LitEzInfo where tableSign = 'gone'"));
    }
}
