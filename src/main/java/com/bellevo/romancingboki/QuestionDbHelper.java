/*
 * Creates the question database the first time it is opened by running the statements of an asset
 * script one by one. Later opens at the same version reuse the file as is.
 */
package com.bellevo.romancingboki;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Holds the question data, loaded once from the SQL script in the assets, separate from the
 * transactions in TransactionDbHelper.
 */
public class QuestionDbHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    static final String DB_FILE_NAME = "question.db";
    static final String SQL_FILE_NAME = "question.sql";

    private final Context mContext;

    public QuestionDbHelper(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = mContext.getAssets().open(SQL_FILE_NAME);
             Scanner statements = new Scanner(in, "UTF-8").useDelimiter(";\\s*\n")) {
            while (statements.hasNext()) {
                db.execSQL(statements.next());
            }
        } catch (IOException e) {
            // Turns a missing or unreadable script into an unchecked failure of the open.
            throw new IllegalStateException(SQL_FILE_NAME, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
