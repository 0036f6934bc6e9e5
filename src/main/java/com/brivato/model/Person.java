/*
 * Holds a name and email pair. toString gives only the name, so a token shows and is keyed by its
 * name, while getEmail gives the address.
 */
package com.brivato.model;

/**
 * A person entered in a token field: a name and an email address.
 */
public class Person {

    private String name;
    private String email;

    public Person(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** The tag fields key a typed token by its text. */
    @Override
    public String toString() {
        return name;
    }
}
