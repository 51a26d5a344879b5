/*
 * Queries on Note fields. @In parameters match a single element inside a stored array, list or
 * set, while the others must equal the whole stored value. Each parameter name must match a Note
 * field.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.dao.Dao;
import com.soltetor.litez.annotations.dao.In;
import com.soltetor.litez.annotations.dao.Insert;
import com.soltetor.litez.annotations.dao.Query;

import java.util.List;

@Dao(entity = Note.class)
public interface NoteDao {
    @Insert
    void insert(Note note);

    @Query
    Note byId(Integer id);

    /**
     * Named words to match the field, though it takes a single String.
     */
    @Query
    List<Note> withWord(@In String words);

    @Query
    List<Note> withWordAndText(@In String words, String text);

    /**
     * The String is compared with the keys of the linked authors.
     */
    @Query
    List<Note> withAuthor(@In String authors);

    @Query
    List<Note> withTag(@In String tags);

    @Query
    List<Note> byWords(String[] words);

    @Query
    List<Note> byRatings(List<Integer> ratings);

    @Query
    List<Note> byAuthors(Author[] authors);

    @Query
    List<Note> byColor(Color color);

    @Query
    List<Note> withColor(@In Color colors);
}
