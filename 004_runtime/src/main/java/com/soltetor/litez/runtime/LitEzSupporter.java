/*
 * Owns the JDBC connection and keeps database tables in step with the entity tables declared at
 * build time. The LitEzInfo table stores each managed table's sign, create SQL and column signs.
 * init reads those rows, then creates tables that are new, migrates those whose create SQL changed
 * and drops those no longer declared, updating LitEzInfo each time. Every statement in this
 * runtime is prepared here.
 */
package com.soltetor.litez.runtime;

import com.soltetor.litez.runtime.migration.MigrationParser;
import com.soltetor.litez.runtime.migration.TableInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class LitEzSupporter {
    private final String litEzTable = "LitEzInfo";
    /**
     * One connection shared by every statement made here.
     */
    Connection conn;

    public LitEzSupporter() {
        // To create a connection
        // include the info table if not exists
        LitEzProperties prop = LitEzProperties.getProp();
        try {
            Class.forName(prop.getDriver());
            conn = DriverManager.getConnection(prop.getUrl(), prop.getUsername(), prop.getPassword());
            onCreate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void onCreate() throws SQLException {
        // sql is backquoted as a column name.
        String sql = "create table if not exists %s(tableSign text,`sql` text,columnSigns text)";
        sql = String.format(sql, litEzTable);
        Statement stmt = conn.createStatement();
        stmt.execute(sql);
        stmt.close();
    }

    public PreparedStatement getStmt(String sql, boolean insert) throws SQLException {
        // 插入语句需要返回生成的主键，其余语句使用可滚动的结果集
        if (insert) {
            return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        } else {
            // Scroll-insensitive result sets allow first(), which the readers here and in LitEzDao
            // call.
            return conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        }
    }

    /**
     * Filled by init from LitEzInfo; matched entries are removed, so what remains is the set of
     * tables to drop.
     */
    List<TableInfo> oldTableInfoList = new ArrayList<>();

    public void init(List<TableInfo> tables) {
        try {
            getOldTableInfoList();
            for (TableInfo table: tables) {
                TableInfo oldTable = existsTable(table.getTableSign());
                if (oldTable != null) {
                    if (needUpgrade(oldTable, table)) {
                        // 没有列签名的表不做迁移
                        if (!table.getColumnSignStr().isEmpty()) {
                            doUpgrade(oldTable, table);
                        }
                    }
                    // 去除已经进行升级和检查过的，剩下的就是需要删除的表
                    oldTableInfoList.remove(oldTable);
                } else {
                    createTable(table);
                }
            }
            // To delete useless tables
            for (TableInfo table: oldTableInfoList) {
                doDelete(table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void getOldTableInfoList() throws SQLException {
        String sql = "select * from " + litEzTable;
        PreparedStatement stmt = getStmt(sql, false);
        ResultSet cursor = stmt.executeQuery();
        // Columns 1 to 3 are tableSign, sql and columnSigns, in the TableInfo constructor's order.
        if (cursor != null && cursor.first()) {
            do {
                oldTableInfoList.add(new TableInfo(cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            } while (cursor.next());
            cursor.close();
        }
        stmt.close();
    }
    public TableInfo existsTable(String tableSign) {
        for (TableInfo oldTable: oldTableInfoList) {
            // Returns the stored element itself, so init's remove finds that same entry.
            if (oldTable.getTableSign().equals(tableSign)) { return oldTable; }
        }
        return null;
    }
    private boolean needUpgrade(TableInfo oldTable, TableInfo newTable) {
        // A table is migrated only when its stored create SQL differs.
        return !(oldTable.getSql().equals(newTable.getSql()));
    }

    private void doUpgrade(TableInfo oldTable, TableInfo newTable) throws SQLException {
        MigrationParser parser = new MigrationParser(oldTable, newTable);
        // The migration statements and the LitEzInfo update commit as one unit or roll back
        // together; with no statements the stored SQL stays old, so the table is checked again on
        // the next init.
        if (!parser.getSqls().isEmpty()) {
            conn.setAutoCommit(false);
            try {
                for (String sql : parser.getSqls()) {
                    System.out.println("upgrade sql: " + sql);
                    PreparedStatement stmt = getStmt(sql, false);
                    stmt.execute();
                    stmt.close();
                }
                String updateYourself = "update " + litEzTable
                        + " set `sql` = ?, "
                        + "`columnSigns` = ? "
                        + "where `tableSign` = ?";
                PreparedStatement stmt = getStmt(updateYourself, false);
                stmt.setString(1, newTable.getSql());
                stmt.setString(2, newTable.getColumnSignStr());
                stmt.setString(3, newTable.getTableSign());
                stmt.execute();
                stmt.close();
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Drops by table name, then removes the info row by sign.
     */
    private void doDelete(TableInfo delete) throws SQLException {
        String sql = "drop table  if exists %s";
        sql = String.format(sql, delete.getTableName());
        PreparedStatement drop = getStmt(sql, false);
        drop.execute();
        drop.close();

        sql = "delete from " + litEzTable + " where `tableSign` = ?";
        PreparedStatement stmt = getStmt(sql, false);
        stmt.setString(1, delete.getTableSign());
        stmt.execute();
        stmt.close();
    }
    private void createTable(TableInfo table) throws SQLException {
        // Records the table in LitEzInfo, then runs its create SQL.
        PreparedStatement stmt =
                getStmt("insert into " + litEzTable + " values(?, ?, ?)", true);
        stmt.setString(1, table.getTableSign());
        stmt.setString(2, table.getSql());
        stmt.setString(3, table.getColumnSignStr());
        stmt.execute();
        stmt.close();

        stmt = getStmt(table.getSql(), false);
        stmt.execute();
        stmt.close();
    }

    private String formatSql(String sql, String... values) {
        for (String value: values) {
            sql = sql.replaceFirst("[?]", "'" + value + "'");
        }
        return sql;
    }
}
