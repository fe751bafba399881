/*
 * Public-field record; stage and mode are boxed, so they may be null.
 */
package com.bellevo.romancingboki.entity;

public class ClearHistory {
    public Integer stage;
    public Integer mode;
    public int clearCount;
}
