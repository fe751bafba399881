/*
 * Creates and opens the local SQLite file holding answer statistics per question, stage clear
 * counts and purchase flags. The schema is version 1, and all three tables are made on first
 * creation.
 */
package com.bellevo.romancingboki;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransactionDbHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    static final String DB_FILE_NAME = "tran.db";

    /**
     * One row per question id, holding correct, wrong and total counts plus a rate.
     */
    static final String CREATE_ANSWER_TABLE = "create table answer_history (" +
            " question_id integer primary key," +
            " correct_count integer," +
            " wrong_count integer," +
            " total_count integer," +
            " correct_rate real," +
            " updated_time integer);";

    /**
     * No primary key, so several rows may share the same stage and mode pair.
     */
    static final String CREATE_CLEAR_HISTORY = "create table clear_history (" +
            "stage integer," +
            " mode integer," +
            "clear_count integer" +
            ");";

    static final String CREATE_PURCHASE_TABLE = "create table purchase_history (" +
            " item_code text primary key," +
            " purchased integer," +
            " created_time text" +
            ");";


    public TransactionDbHelper(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_ANSWER_TABLE);
        db.execSQL(CREATE_PURCHASE_TABLE);
        db.execSQL(CREATE_CLEAR_HISTORY);
    }

    /**
     * Both version hooks do nothing; the empty onDowngrade also replaces SQLiteOpenHelper's
     * default, which throws on a downgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
