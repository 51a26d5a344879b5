/*
 * Checks what queries return: generated lookups by id and title, SQL with positional and named
 * wildcards including quotes and parentheses, and linked entities that are null, set through a
 * constructor, or form a cycle. Each test first clears the tables it reads.
 */
package com.soltetor.litez.sample;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class QueryTest extends DatabaseTest {
    BookDao books = access(BookDao.class);
    /**
     * Beta and dearBeta share a title but differ in price, so title queries return two rows and
     * price filters can tell them apart.
     */
    Book alpha = book("Alpha", 5.0), beta = book("Beta", 15.0), dearBeta = book("Beta", 25.0);

    @BeforeEach
    void insertBooks() {
        exec("delete from Book");
        books.insertAll(alpha, beta, dearBeta);
    }

    @Test
    void generatedQueriesMatchOnTheNamedFields() {
        assertEquals("Alpha", books.byId(alpha.id).title);
        assertNull(books.byId(-1));
        Book[] betas = books.byTitle("Beta");
        // Order is asserted: beta, inserted before dearBeta, comes first, and the second row
        // carries dearBeta's 25.0 price.
        assertEquals(List.of(beta.id, dearBeta.id), List.of(betas[0].id, betas[1].id));
        assertEquals(25.0, betas[1].price);
    }

    @Test
    void sqlQueriesFillPositionalAndNamedWildcards() {
        // With a bound of 10.0, Alpha at 5.0 drops out and both Beta rows at 15.0 and 25.0 remain.
        assertEquals(List.of("Beta", "Beta"), books.dearer(10.0).stream().map(b -> b.title).toList());
        Set<Book> named = books.named(10.0, "Beta");
        assertEquals(Set.of(beta.id, dearBeta.id), new TreeSet<>(named.stream().map(b -> b.id).toList()));
        // Same filter with the arguments in the other order; at 20.0 only dearBeta at 25.0 passes.
        LinkedList<Book> swapped = books.namedSwapped("Beta", 20.0);
        assertEquals(List.of(dearBeta.id), swapped.stream().map(b -> b.id).toList());
        // a quote in a value, parentheses in the sql, a wildcard right before ) or ,
        assertEquals(Set.of(), books.named(10.0, "Beta's"));
        assertEquals(List.of(beta.id, dearBeta.id), books.dearerInParentheses(10.0).stream().map(b -> b.id).toList());
        assertEquals(List.of(alpha.id, beta.id, dearBeta.id), books.titled("Alpha", "Beta").stream().map(b -> b.id).toList());
    }

    @Test
    void linkedEntitiesAreLoadedAndANullLinkStaysNull() {
        exec("delete from Paper");
        exec("delete from Author");
        Author alice = new Author("Alice", (short) 1900), bob = new Author("Bob", null);
        alice.setAlive(true);
        access(AuthorDao.class).insert(alice, bob);
        PaperDao papers = access(PaperDao.class);
        papers.insert(new Paper("p1", "On Links", alice), new Paper("p2", "Other", bob), new Paper("p3", "Alone", null));

        Paper[] byAlice = papers.byAuthor(alice);
        assertEquals(1, byAlice.length);
        assertEquals("On Links", byAlice[0].title);
        assertEquals((short) 1900, byAlice[0].author.getBorn());
        assertEquals(true, byAlice[0].author.getAlive());
        // p3 was inserted without an author, and its link reads back as null.
        assertNull(papers.byCode("p3").author);

        exec("delete from Review");
        ReviewDao reviews = access(ReviewDao.class);
        reviews.insert(new Review("r1", alice));
        assertEquals("Alice", reviews.byCode("r1").author.getName());
    }

    @Test
    void linksThatFormACycleAreLoaded() {
        exec("delete from Person");
        Person x = new Person(), y = new Person();
        x.name = "x";
        y.name = "y";
        x.friend = y;
        y.friend = x;
        PersonDao people = access(PersonDao.class);
        people.insert(x, y);

        Person read = people.byName("x");
        assertEquals("y", read.friend.name);
        // assertSame shows the cycle resolves to one object per row: y's friend is the very
        // instance returned for x, not a second copy of it.
        assertSame(read, read.friend.friend);
    }
}
