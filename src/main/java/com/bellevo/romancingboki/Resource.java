/*
 * Static lookup of drawable resource ids for the battle screen: enemy pictures with matching
 * shadows, boss pictures by stage, stage labels for two difficulty sets, and frame sequences for
 * magic and slash animations. The enemy, shadow and label arrays share one order of ten entries,
 * and getBossImage keys the same monsters from 1 to 10, so index i in the arrays matches stage
 * number i + 1. The animation getters build a new array on each call, so a caller may change the
 * result without affecting later calls, while the public static arrays are shared and can be
 * changed by anyone.
 */
package com.bellevo.romancingboki;

import java.util.HashMap;
import java.util.Map;

public class Resource {

    /**
     * Same monster order as enemyImages, one shadow per enemy; only the first entry is named as a
     * left-facing shadow.
     */
    public static int[] enemyShadowImages = new int[]
            {
                    R.drawable.mon_078_left_shadow,
                    R.drawable.mon_024_shadow,
                    R.drawable.mon_026_shadow,
                    R.drawable.mon_190_shadow,
                    R.drawable.mon_089_shadow,
                    R.drawable.mon_043_shadow,
                    R.drawable.mon_178_shadow,
                    R.drawable.mon_110_shadow,
                    R.drawable.mon_260_shadow,
                    R.drawable.mon_239_shadow,
            };


    /**
     * Ten entries in the same order as the shadows and the boss map.
     */
    public static int[] enemyImages = new int[]
            {
                    R.drawable.mon_078_left,
                    R.drawable.mon_024_left,
                    R.drawable.mon_026_left,
                    R.drawable.mon_190_left,
                    R.drawable.mon_089_left,
                    R.drawable.mon_043_left,
                    R.drawable.mon_178_left,
                    R.drawable.mon_110_left,
                    R.drawable.mon_260_left,
                    R.drawable.mon_239_left,
            };


    /**
     * Ten labels: stages 1 to 8, then the random stage and the weak-character stage, each with a
     * star difficulty line after the newline.
     */
    public static String[] normalNameList = new String[]
            {
                    " STAGE 1\n 難易度:★",
                    " STAGE 2\n 難易度:★★",
                    " STAGE 3\n 難易度:★★",
                    " STAGE 4\n 難易度:★★★",
                    " STAGE 5\n 難易度:★★★★",
                    " STAGE 6\n 難易度:★★★★",
                    " STAGE 7\n 難易度:★★★★★",
                    " STAGE 8\n 難易度:★★★★★",
                    " ランダム\n 難易度:？？？",
                    " 苦手キャラ\n 難易度:？？？",
            };

    /**
     * Same layout as normalNameList, with higher star counts for the harder mode.
     */
    public static String[] deathNameList = new String[]
            {
                    " STAGE 1\n 難易度:★★★★",
                    " STAGE 2\n 難易度:★★★★★",
                    " STAGE 3\n 難易度:★★★★★",
                    " STAGE 4\n 難易度:★★★★★★",
                    " STAGE 5\n 難易度:★★★★★★★",
                    " STAGE 6\n 難易度:★★★★★★★",
                    " STAGE 7\n 難易度:★★★★★★★★",
                    " STAGE 8\n 難易度:★★★★★★★★",
                    " ランダム\n 難易度:？？？",
                    " 苦手キャラ\n 難易度:？？？",
            };


    /**
     * Twenty-four frames with repeats: several images hold for two frames, the run from 02 to 05
     * plays three times, and the sequence ends on 06 twice.
     */
    public static int[] getMagicMaterial(){
        return new int[]{
                R.drawable.effect_magic_01,
                R.drawable.effect_magic_01,
                R.drawable.effect_magic_02,
                R.drawable.effect_magic_02,
                R.drawable.effect_magic_03,
                R.drawable.effect_magic_03,
                R.drawable.effect_magic_04,
                R.drawable.effect_magic_04,
                R.drawable.effect_magic_05,
                R.drawable.effect_magic_02,
                R.drawable.effect_magic_03,
                R.drawable.effect_magic_03,
                R.drawable.effect_magic_04,
                R.drawable.effect_magic_04,
                R.drawable.effect_magic_05,
                R.drawable.effect_magic_02,
                R.drawable.effect_magic_03,
                R.drawable.effect_magic_03,
                R.drawable.effect_magic_04,
                R.drawable.effect_magic_04,
                R.drawable.effect_magic_05,
                R.drawable.effect_magic_05,
                R.drawable.effect_magic_06,
                R.drawable.effect_magic_06,
        };
    }

    /**
     * Five frames, one per image in numbered order.
     */
    public static int[] getEnemySlashMaterial(){
        return new int[] {
                R.drawable.sla_enemy_01,
                R.drawable.sla_enemy_02,
                R.drawable.sla_enemy_03,
                R.drawable.sla_enemy_04,
                R.drawable.sla_enemy_05,
        };
    }

    public static int[] getSlash01() {
        return new int[]{
                R.drawable.slash01,
                R.drawable.slash02,
                R.drawable.slash03,
                R.drawable.slash04,
                R.drawable.slash05,
        };
    }

    public static int[] getSlash02() {
        return new int[]{
                R.drawable.slash_v2_01,
                R.drawable.slash_v2_02,
                R.drawable.slash_v2_03,
                R.drawable.slash_v2_04,
                R.drawable.slash_v2_05,
        };
    }

    public static int[] getSlash03() {
        return new int[]{
                R.drawable.slash_03_01,
                R.drawable.slash_03_02,
                R.drawable.slash_03_03,
                R.drawable.slash_03_04,
                R.drawable.slash_03_05,
        };
    }

    public static int[] getSlash04() {
        return new int[]{
                R.drawable.slash_04_01,
                R.drawable.slash_04_02,
                R.drawable.slash_04_03,
                R.drawable.slash_04_04,
                R.drawable.slash_04_05,
        };
    }

    public static int[] getSlash05() {
        return new int[]{
                R.drawable.slash_05_01,
                R.drawable.slash_05_02,
                R.drawable.slash_05_03,
                R.drawable.slash_05_04,
                R.drawable.slash_05_05,
        };
    }

    /**
     * Division 3 maps to slash set 05 and division 4 to set 04; any unlisted value falls back to
     * set 01.
     */
    public static int[] getSlash(int division) {
        // Division values 0 to 2 pick slash sets 01 to 03.
        if(division == 0)
            return getSlash01();
        if(division == 1)
            return getSlash02();
        if(division == 2)
            return getSlash03();
        if(division == 3)
            return getSlash05();
        if(division == 4)
            return getSlash04();
        // These checks come after 0 to 4, so if either constant equals one of those values, the
        // earlier branch wins.
        if(division == Const.AnswerCredit)
            return getSlash05();
        if(division == Const.AnswerDebit)
            return getSlash01();

        return getSlash01();
    }


    /**
     * The map is rebuilt on every call; stageNumber must be 1 to 10, since any other key gets null
     * from the map and unboxing it to int throws NullPointerException.
     */
    public static int getBossImage(int stageNumber) {

        Map<Integer, Integer> map = new HashMap<>();
        map.put(1,R.drawable.mon_078);
        map.put(2,R.drawable.mon_024);
        map.put(3,R.drawable.mon_026);
        map.put(4,R.drawable.mon_190);
        map.put(5,R.drawable.mon_089);
        map.put(6,R.drawable.mon_043);
        map.put(7,R.drawable.mon_178);
        map.put(8,R.drawable.mon_110);
        map.put(9,R.drawable.mon_260);
        map.put(10,R.drawable.mon_239);

        return map.get(stageNumber);
    }
}
