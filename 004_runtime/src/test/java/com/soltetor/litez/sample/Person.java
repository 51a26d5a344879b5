/*
 * Test entity keyed by name whose friend link is again a Person, so two rows can point at each
 * other in a cycle.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.AutoMigrationSign;
import com.soltetor.litez.annotations.entity.Entity;
import com.soltetor.litez.annotations.entity.Link;
import com.soltetor.litez.annotations.entity.PrimaryKey;

@Entity(autoMigrationSign = "person")
public class Person {
    @PrimaryKey
    @AutoMigrationSign("name")
    public String name;

    @Link
    @AutoMigrationSign("friend")
    public Person friend;
}
