/*
 * Checks the statements MigrationParser derives from an old and a new TableInfo, each built from a
 * create statement and comma-separated column signs. It covers columns matched by sign, no
 * statements for identical tables, and refusal of a new primary-key column.
 */
package com.soltetor.litez.runtime.migration;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationParserTest {

    @Test
    void columnsAreMatchedBySignAndTheRenameComesLast() {
        // Signs line up by position with the columns, so sign name is column name here and column
        // title in the new table, while extra exists only here.
        TableInfo old = new TableInfo("t", "create table if not exists Old(id integer auto_increment,name varchar(10),"
                + "extra text,same text,primary key(id))", "id,name,extra,same");
        // Spaces after the commas in this sign list still match: getColumnInfo("name") below finds
        // the title column.
        TableInfo now = new TableInfo("t", "create table if not exists New(id integer auto_increment,title text not null,"
                + "same text,added bigint default 0,primary key(id))", "id, name, same, added");

        // The table name is read from the create statement, after "if not exists".
        assertEquals("Old", old.getTableName());
        assertEquals("title text not null", now.getColumnInfo("name").getDefine());
        // Expected order: change the renamed column, add the new one, drop the vanished one, and
        // rename the table last, so that every earlier statement can still name Old.
        assertEquals(List.of(
                "alter table Old change name title text not null",
                "alter table Old add column added bigint default 0",
                "alter table Old drop column extra",
                "ALTER TABLE Old RENAME TO New"), new MigrationParser(old, now).getSqls());
    }

    @Test
    void anUnchangedTableNeedsNoStatement() {
        String sql = "create table if not exists Book(id integer auto_increment,title text,primary key(id))";
        assertEquals(List.of(), new MigrationParser(new TableInfo("b", sql, "id,title"), new TableInfo("b", sql, "id,title")).getSqls());
    }

    @Test
    void aNewPrimaryKeyColumnIsRefused() {
        TableInfo old = new TableInfo("t", "create table T(a text)", "a");
        // Column b is new (sign b is absent from the old list) and its definition carries primary
        // key.
        TableInfo now = new TableInfo("t", "create table T(a text,b integer primary key)", "a,b");
        RuntimeException e = assertThrows(RuntimeException.class, () -> new MigrationParser(old, now));
        // startsWith, because the message carries more text after this prefix.
        assertTrue(e.getMessage().startsWith("无法添加主键列"), e.getMessage());
    }
}
