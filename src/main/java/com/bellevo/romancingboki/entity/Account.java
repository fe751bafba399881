/*
 * Plain mutable record of public fields, with no methods or validation.
 */
package com.bellevo.romancingboki.entity;

public class Account {

    public int id;
    public int imageId;
    public String imageFileName;
    public int difficulty;  // 難易度
    public int division;    // 大分類
    public int stage;
    public String name;     // 名前
    public String comment;  // 補足説明
    public boolean showBoss;
    /**
     * Boxed, so this and increase can be null, unlike the primitive showBoss.
     */
    public Boolean onlyBoss;
    public Boolean increase;

}
