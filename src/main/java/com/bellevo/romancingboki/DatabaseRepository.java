/*
 * Serves the quiz's accounts from the question database and records play results in the
 * transaction database. Each public method opens its own database through a new helper and closes
 * it before returning, so no connection is held between calls and the single instance keeps no
 * fields. Every account query goes through getAccounts, which maps each row to an Account and
 * resolves its image name to a drawable id. Answer counts, clear counts and the purchase flag are
 * read or written per call, and saveClearHistory reads through getClearHistory before it writes.
 */
package com.bellevo.romancingboki;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bellevo.romancingboki.entity.Account;
import com.bellevo.romancingboki.entity.ClearHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the questions from QuestionDbHelper's database, and keeps answers, clears and purchases
 * in TransactionDbHelper's.
 */
public class DatabaseRepository {

    /**
     * Built when the class loads, so Instance() needs no null check or lock.
     */
    private static final DatabaseRepository _instance = new DatabaseRepository();

    public static DatabaseRepository Instance() {
        return _instance;
    }

    /**
     * Single-stage form: the level is wrapped in a one-element array and orderBy is empty, so rows
     * come back in whatever order the database returns them.
     */
    public List<Account> getAccountByLevel(Context context, int level, boolean showBoss) {
        return getAccountByLevel(context, new int[] {level}, "", showBoss);
    }

    /**
     * The normal round leaves out the only_boss accounts; the boss round takes every account of
     * the stages. orderBy is appended to the query as given.
     */
    public List<Account> getAccountByLevel(Context context, int[] levels, String orderBy,
            boolean showBoss) {
        // One bind argument and one placeholder per level: for levels {2, 3, 4} the clause becomes
        // "stage in (?,?,?)" with args "2", "3", "4". An empty array makes the loop skip and
        // yields "stage in ()".
        String[] args = new String[levels.length];
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < levels.length; i++) {
            args[i] = String.valueOf(levels[i]);
            marks.append(i == 0 ? "?" : ",?");
        }
        // orderBy follows the stage or boss filter with nothing between them, so it must bring its
        // own leading space, as in " order by random() ".
        return getAccounts(context, "select * from account where stage in (" + marks + ")"
                + (showBoss ? "" : " and only_boss = 0") + orderBy, args);
    }

    /**
     * The accounts answered wrongly at least once, lowest correct rate first.
     */
    public List<Account> getNotGoodAccount(Context context, boolean showBoss) {
        List<Account> list = new ArrayList<>();
        SQLiteDatabase db = new TransactionDbHelper(context).getReadableDatabase();
        // Ids come out with the lowest correct rate first, and each is looked up on its own in the
        // question database, so the result keeps that order; an id dropped by the only_boss filter
        // adds nothing.
        Cursor cursor = db.rawQuery("select question_id from answer_history"
                + " where wrong_count > 0 order by correct_rate", null);
        while (cursor.moveToNext()) {
            list.addAll(getAccounts(context, "select * from account where id = ?"
                    + (showBoss ? "" : " and only_boss = 0"), new String[] {cursor.getString(0)}));
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Column indexes are looked up by name for every row, so a column missing from the query
     * result throws instead of filling the wrong field.
     */
    private List<Account> getAccounts(Context context, String sql, String[] args) {
        List<Account> list = new ArrayList<>();
        SQLiteDatabase db = new QuestionDbHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            Account account = new Account();
            account.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            account.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            account.division = cursor.getInt(cursor.getColumnIndexOrThrow("division"));
            account.stage = cursor.getInt(cursor.getColumnIndexOrThrow("stage"));
            account.difficulty = cursor.getInt(cursor.getColumnIndexOrThrow("difficulty"));
            account.onlyBoss = cursor.getInt(cursor.getColumnIndexOrThrow("only_boss")) != 0;
            account.imageFileName = cursor.getString(cursor.getColumnIndexOrThrow("image_file_name"));
            // Resolves the drawable by resource name at runtime; a name with no matching drawable
            // gives 0.
            account.imageId = context.getResources().getIdentifier(
                    account.imageFileName, "drawable", context.getPackageName());
            account.comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
            list.add(account);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Counts the answer to one question and keeps its correct rate.
     */
    public void saveAnswerHistory(Context context, boolean isCorrect, int questionId) {
        // Read, bump and write back one question's row: counts start at zero when no row exists
        // yet.
        SQLiteDatabase db = new TransactionDbHelper(context).getWritableDatabase();
        String[] args = new String[] {String.valueOf(questionId)};
        Cursor cursor = db.rawQuery("select correct_count, wrong_count from answer_history"
                + " where question_id = ?", args);
        int correctCount = 0;
        int wrongCount = 0;
        if (cursor.moveToFirst()) {
            correctCount = cursor.getInt(0);
            wrongCount = cursor.getInt(1);
        }
        cursor.close();

        if (isCorrect) {
            correctCount++;
        } else {
            wrongCount++;
        }
        // totalCount is at least 1 after the increment; for 1 right and 2 wrong it stores total 3
        // and rate 1/3.
        int totalCount = correctCount + wrongCount;

        ContentValues values = new ContentValues();
        values.put("question_id", questionId);
        values.put("correct_count", correctCount);
        values.put("wrong_count", wrongCount);
        values.put("total_count", totalCount);
        values.put("correct_rate", (float) correctCount / totalCount);
        values.put("updated_time", System.currentTimeMillis());
        // Every column, question_id included, is put each time, because the replace swaps in the
        // whole row when it conflicts with a key of the table; the test's 1/2/3 counts for
        // question 3 depend on the earlier row being replaced.
        db.insertWithOnConflict("answer_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Returns null when the stage has never been cleared in that mode; the stage list treats null
     * as not cleared.
     */
    public ClearHistory getClearHistory(Context context, int stage, int mode) {
        SQLiteDatabase db = new TransactionDbHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("select stage, mode, clear_count from clear_history"
                + " where stage = ? and mode = ?",
                new String[] {String.valueOf(stage), String.valueOf(mode)});
        ClearHistory history = null;
        if (cursor.moveToFirst()) {
            history = new ClearHistory();
            history.stage = cursor.getInt(0);
            history.mode = cursor.getInt(1);
            history.clearCount = cursor.getInt(2);
        }
        cursor.close();
        db.close();
        return history;
    }

    public void saveClearHistory(Context context, int stage, int mode) {
        // The read closes its own connection before the write one opens. Null means a first clear,
        // so a row is inserted with count 1; otherwise only clear_count is updated to the old
        // count plus 1.
        ClearHistory history = getClearHistory(context, stage, mode);
        SQLiteDatabase db = new TransactionDbHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("clear_count", history == null ? 1 : history.clearCount + 1);
        if (history == null) {
            values.put("stage", stage);
            values.put("mode", mode);
            db.insert("clear_history", null, values);
        } else {
            db.update("clear_history", values, "stage = ? and mode = ?",
                    new String[] {String.valueOf(stage), String.valueOf(mode)});
        }
        db.close();
    }

    /**
     * Billing is not part of this app, so only a purchased row that someone else wrote counts.
     */
    public boolean isPuarchaesd(Context context) {
        // Any row with purchased = 1 counts, whatever its item_code; moveToFirst is true as soon
        // as one row matches.
        SQLiteDatabase db = new TransactionDbHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("select 1 from purchase_history where purchased = ?",
                new String[] {"1"});
        boolean purchased = cursor.moveToFirst();
        cursor.close();
        db.close();
        return purchased;
    }
}
