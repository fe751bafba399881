package com.bellevo.romancingboki;

public class Const {

    /**
     * Asset path of the font that every label and gauge uses.
     */
    public static final String FamiconFont = "famicon.ttf";

    /**
     * The mode travels as the "mode" intent extra, and clear_history counts clears by stage and
     * mode together.
     */
    public static final int ModeNormal = 0;
    public static final int ModeSuddenDeath = 1;

    /**
     * Stage numbers of the random stage and the weak-account stage (Resource's index 8 and 9).
     */
    public static final int StageRandom = 9;
    public static final int StageNotWell = 10;

    // 大分類、および借方・貸方
    public static final int AnswerSisan = 1;
    public static final int AnswerHiyou = 2;
    public static final int AnswerHusai = 3;
    public static final int AnswerSyuueki = 4;
    /**
     * Accounts hold only divisions 1 to 4; debit and credit are the two sides asked in stage 1 and
     * in the boss round.
     */
    public static final int AnswerDebit = 5;
    public static final int AnswerCredit = 6;

    /**
     * The word on the button of a division, as the balloon shows it.
     */
    public static String ConvertDivision(int division) {
        switch (division) {
            case AnswerSisan:
                return "資産";
            case AnswerHiyou:
                return "費用";
            case AnswerHusai:
                return "負債";
            case AnswerSyuueki:
                return "収益";
            case AnswerDebit:
                return "借方";
            case AnswerCredit:
                return "貸方";
        }
        // Any other value gives an empty word, never null.
        return "";
    }
}
