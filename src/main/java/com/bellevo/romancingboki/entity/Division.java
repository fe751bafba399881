package com.bellevo.romancingboki.entity;

/**
 * An answer button's division id (Const.Answer*) and its word.
 */
public class Division {

    public int id;
    public String name;

    /**
     * Nothing here checks that the name matches the id.
     */
    public Division(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
