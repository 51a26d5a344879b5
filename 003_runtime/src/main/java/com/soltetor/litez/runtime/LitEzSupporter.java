/*
 * Owns the single JDBC connection opened from the LitEzProperties bean and keeps a LitEzInfo
 * bookkeeping table recording, per table sign, the create SQL and column signs last applied. init
 * reads those records and creates tables it has no record of. For known tables whose recorded SQL
 * differs, it runs MigrationParser's statements in one transaction before updating the record.
 * DAOs obtain prepared statements from getStmt, which picks generated-key or scrollable read-only
 * mode.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ConfigurableApplicationContext;

public final class LitEzSupporter {

    private final String litEzTable = "LitEzInfo";

    /**
     * One connection shared by every statement this class or the DAOs prepare.
     */
    Connection conn;

    /**
     * Loading the configured driver class by name registers it with DriverManager before
     * connecting; any failure, including creating the bookkeeping table, is rethrown as
     * RuntimeException.
     */
    public LitEzSupporter(ConfigurableApplicationContext context) {
        LitEzProperties prop = context.getBean(LitEzProperties.class);
        try {
            Class.forName(prop.getDriver().getName());
            conn = DriverManager.getConnection(prop.getUrl(), prop.getUser(), prop.getPassword());
            onCreate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void onCreate() throws SQLException {
        Statement stmt = conn.createStatement();
        // Created only if absent, so existing records survive restarts; the column name sql is
        // backtick-quoted since it is a reserved word.
        stmt.execute("create table if not exists " + litEzTable + "(tableSign text,`sql` text,columnSigns text)");
        stmt.close();
    }

    /**
     * true requests generated keys for a later getGeneratedKeys; false gives a scroll-insensitive
     * read-only statement, which callers need in order to call first() on its results.
     */
    public PreparedStatement getStmt(String sql, boolean insert) throws SQLException {
        if (insert) {
            return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        } else {
            return conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
    }

    /**
     * Filled from the bookkeeping table by init; each init call appends again, and existsTable
     * returns the first match.
     */
    List<TableInfo> oldTableInfoList = new ArrayList<>();
    /**
     * Per table, unknown signs are created, and known ones are migrated only when their SQL text
     * changed, auto-migrate is on and the new column sign string is non-empty; otherwise they are
     * left alone. SQL errors become RuntimeException.
     */
    public void init(List<TableInfo> tableInfoList) {
        try {
            getOldTableInfoList();
            for (TableInfo tableInfo : tableInfoList) {
                TableInfo oldTableInfo = existsTable(tableInfo.getTableSign());
                if (oldTableInfo != null) {
                    // needUpgrade runs first, so its logging happens even with auto-migrate
                    // disabled.
                    if (needUpgrade(oldTableInfo, tableInfo) && usingAutoMigrate && !tableInfo.getColumnSignStr().isEmpty()) {
                        doUpgrade(oldTableInfo, tableInfo);
                        LogUtil.log("upgrade", "execute upgrade");
                    }
                } else {
                    createTable(tableInfo);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Columns are read by position: 1 table sign, 2 create SQL, 3 column signs. first() relies on
     * the scrollable statement getStmt gives for non-insert SQL.
     */
    private void getOldTableInfoList() throws SQLException {
        PreparedStatement stmt = getStmt("select * from " + litEzTable, false);
        ResultSet cursor = stmt.executeQuery();
        if (cursor != null && cursor.first()) {
            do {
                oldTableInfoList.add(new TableInfo(cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            } while (cursor.next());
            cursor.close();
        }
        stmt.close();
    }

    public TableInfo existsTable(String sign) {
        for (TableInfo tableInfo : oldTableInfoList) {
            if (tableInfo.getTableSign().equals(sign)) {
                return tableInfo;
            }
        }
        return null;
    }

    Map<String, String> updateColumnsMap = new HashMap<>();

    private boolean needUpgrade(TableInfo oldTable, TableInfo newTable) {
        LogUtil.log("oldTable.getSql", oldTable.getSql());
        LogUtil.log("newTable.getSql", newTable.getSql());
        // Plain string comparison, so any textual change, even in whitespace, counts as needing an
        // upgrade.
        return !oldTable.getSql().equals(newTable.getSql());
    }

    /**
     * When the parser yields no statements nothing runs and the record keeps the old SQL.
     * Otherwise auto-commit is turned off so the migration statements and the record update commit
     * together; a SQLException rolls back and is rethrown, and auto-commit is restored either way.
     */
    private void doUpgrade(TableInfo oldTable, TableInfo newTable) throws SQLException {
        MigrationParser migrationParser = new MigrationParser(oldTable, newTable);
        LogUtil.log("upgrade", migrationParser.getSqls());
        if (!migrationParser.getSqls().isEmpty()) {
            conn.setAutoCommit(false);
            try {
                for (String sql : migrationParser.getSqls()) {
                    System.out.println("upgrade sql: " + sql);
                    PreparedStatement stmt = getStmt(sql, false);
                    stmt.execute();
                    stmt.close();
                }
                // The record is updated after the migration statements, so it holds the new SQL
                // only once they have all succeeded.
                PreparedStatement stmt = getStmt("update "+ litEzTable +" set `sql` = ?, `columnSigns` = ? where `tableSign` = ?", false);
                stmt.setString(1, newTable.getSql());
                stmt.setString(2, newTable.getColumnSignStr());
                stmt.setString(3, newTable.getTableSign());
                LogUtil.log("do upgrade sql", stmt);
                stmt.execute();
                stmt.close();
                conn.commit();
                LogUtil.log("upgrade done");
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Writes the bookkeeping record before running the table's create SQL, as two separate
     * auto-committed statements.
     */
    private void createTable(TableInfo tableInfo) throws SQLException {
        PreparedStatement stmt = getStmt("insert into " + litEzTable + " values(?, ?, ?)", true);
        stmt.setString(1, tableInfo.getTableSign());
        stmt.setString(2, tableInfo.getSql());
        stmt.setString(3, tableInfo.getColumnSignStr());
        stmt.execute();
        stmt.close();
        stmt = getStmt(tableInfo.getSql(), false);
        stmt.execute();
        stmt.close();
    }

    // Replaces each '?' placeholder in order with the quoted argument
    private String formatSql(String sql, String... args) {
        for (String arg : args) {
            sql = sql.replaceFirst("[?]", "'" + arg + "'");
        }
        return sql;
    }

    /**
     * On by default; disableAutoMigrate only turns it off.
     */
    private boolean usingAutoMigrate = true;
    public void disableAutoMigrate() {
        usingAutoMigrate = false;
    }

}
