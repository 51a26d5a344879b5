/*
 * Starts the Spring Boot application, then takes two books through insert, title lookup, an SQL
 * price query, update and delete with the DAO, printing the result of each step.
 */
package com.soltetor.litez.example;

import com.soltetor.litez.runtime.LitEzDatabase;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
        BookDao dao = LitEzDatabase.build().access(BookDao.class);

        Book dune = book("Dune", 9.5);
        Book emma = book("Emma", 4.0);
        dao.insert(dune, emma);
        System.out.println("inserted: " + dune + ", " + emma);

        System.out.println("by title: " + dao.byTitle("Dune"));
        // Only Dune at 9.5 is above 5.0; Emma at 4.0 is not.
        System.out.println("dearer than 5: " + dao.dearerThan(5.0));

        emma.price = 12.0;
        dao.update(emma);
        System.out.println("after update: " + dao.byTitle("Emma"));

        dao.delete(dune);
        dao.delete(emma);
        System.out.println("after delete: " + dao.byTitle("Dune"));
    }

    /**
     * Builds a Book with no id set.
     */
    private static Book book(String title, Double price) {
        Book book = new Book();
        book.title = title;
        book.price = price;
        return book;
    }
}
