package com.soltetor.litez.sample;

import com.soltetor.litez.runtime.LitEzDatabase;
import com.soltetor.litez.runtime.LitEzProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.SpringApplication;

/**
 * Starts the tests' Spring Boot application once, empties its MariaDB database (litez_test, started by
 * .ci/mariadb) and builds the database as an application does.
 */
public abstract class DatabaseTest {
    private static LitEzDatabase db;

    protected static synchronized LitEzDatabase db() {
        if (db == null) {
            SpringApplication.run(TestApplication.class);
            LitEzProperties prop = LitEzProperties.getProp();
            try (Connection conn = DriverManager.getConnection(prop.getUrl(), prop.getUsername(), prop.getPassword());
                 Statement stmt = conn.createStatement()) {
                String name = conn.getCatalog();
                stmt.execute("drop database " + name);
                stmt.execute("create database " + name);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            db = LitEzDatabase.build();
        }
        return db;
    }

    protected static <T> T access(Class<T> dao) {
        return db().access(dao);
    }

    protected static Book book(String title, Double price) {
        Book book = new Book();
        book.title = title;
        book.price = price;
        return book;
    }

    protected static List<String> tables() {
        return column("select table_name from information_schema.tables where table_schema = database()");
    }

    /** Runs a statement of the test's own, for setting up or cleaning a table. */
    protected static void exec(String sql) {
        try {
            db().supporter.getStmt(sql, false).execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** The first column of every row that the query returns, as strings. */
    protected static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = db().supporter.getStmt(sql, false).executeQuery()) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return values;
    }
}
