/*
 * Checks the repository against the question script in the assets and the transaction database
 * under Robolectric. Each test uses the application context and the one repository instance, saves
 * what it needs, then reads back through the public methods or raw SQL.
 */
package com.bellevo.romancingboki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bellevo.romancingboki.entity.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRepositoryTest {

    Context context = RuntimeEnvironment.getApplication();
    DatabaseRepository repository = DatabaseRepository.Instance();

    @Test
    public void normalRoundLeavesOutBossOnlyAccounts() {
        // Covers stages 1 to 8; for each, the boss list must hold the normal list plus at least
        // two only_boss accounts.
        for (int stage = 1; stage <= 8; stage++) {
            List<Account> normal = repository.getAccountByLevel(context, stage, false);
            List<Account> boss = repository.getAccountByLevel(context, stage, true);
            assertTrue(normal.size() >= 4);
            assertTrue(boss.size() >= normal.size() + 2);
            for (Account account : normal) {
                assertFalse(account.onlyBoss);
                assertFalse(account.comment.contains("{"));
            }
            for (Account account : boss) {
                assertEquals(stage, account.stage);
                assertNotEquals(0, account.imageId);
                // Divisions stay within the four account groups, 1 to 4, never the side values 5
                // and 6.
                assertTrue(account.division >= Const.AnswerSisan && account.division <= Const.AnswerSyuueki);
            }
        }
    }

    @Test
    public void severalStagesServeTheRandomStage() {
        List<Account> accounts = repository.getAccountByLevel(
                context, new int[] {2, 3, 4, 5, 6, 7, 8}, " order by random() ", false);
        assertTrue(accounts.size() >= 10);
        for (Account account : accounts) {
            assertTrue(account.stage >= 2 && account.stage <= 8);
        }
    }

    @Test
    public void answerHistoryCountsAndWeakListOrder() {
        // Trace: question 3 gets 1 right and 2 wrong (rate 1/3), 8 one wrong (rate 0), 10 only a
        // right so it stays off the weak list, and 6 one wrong then one right (rate 1/2).
        repository.saveAnswerHistory(context, true, 3);
        repository.saveAnswerHistory(context, false, 3);
        repository.saveAnswerHistory(context, false, 3);
        repository.saveAnswerHistory(context, false, 8);
        repository.saveAnswerHistory(context, true, 10);
        repository.saveAnswerHistory(context, false, 6);
        repository.saveAnswerHistory(context, true, 6);

        Cursor cursor = new TransactionDbHelper(context).getReadableDatabase().rawQuery(
                "select correct_count, wrong_count, total_count, correct_rate from answer_history"
                        + " where question_id = 3", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        assertEquals(2, cursor.getInt(1));
        assertEquals(3, cursor.getInt(2));
        assertEquals(1 / 3f, cursor.getFloat(3), 0.001);
        cursor.close();

        // Order follows correct_rate: 8 (0), then 3 (1/3), then 6 (1/2); 6 appears only when boss
        // accounts are included.
        assertEquals(List.of(8, 3), ids(repository.getNotGoodAccount(context, false)));
        assertEquals(List.of(8, 3, 6), ids(repository.getNotGoodAccount(context, true)));
    }

    @Test
    public void clearHistoryCountsPerStageAndMode() {
        // Each stage and mode pair counts on its own: two normal clears of stage 4 still leave
        // sudden death at null.
        assertNull(repository.getClearHistory(context, 4, Const.ModeNormal));
        repository.saveClearHistory(context, 4, Const.ModeNormal);
        assertEquals(1, repository.getClearHistory(context, 4, Const.ModeNormal).clearCount);
        repository.saveClearHistory(context, 4, Const.ModeNormal);
        assertEquals(2, repository.getClearHistory(context, 4, Const.ModeNormal).clearCount);
        assertNull(repository.getClearHistory(context, 4, Const.ModeSuddenDeath));
    }

    @Test
    public void unpaidUntilAPurchasedRow() {
        // No purchase row exists at the start; one row with purchased = 1 flips the result.
        assertFalse(repository.isPuarchaesd(context));
        insertPurchase(context);
        assertTrue(repository.isPuarchaesd(context));
    }

    /** What a purchase would write; nothing in the app does. */
    static void insertPurchase(Context context) {
        ContentValues values = new ContentValues();
        // item_code is not read by isPuarchaesd; only purchased = 1 matters there.
        values.put("item_code", "remove_ads");
        values.put("purchased", 1);
        new TransactionDbHelper(context).getWritableDatabase().insert("purchase_history", null, values);
    }

    private static List<Integer> ids(List<Account> accounts) {
        // Keeps list order, so the comparisons check order as well as membership.
        return accounts.stream().map(account -> account.id).toList();
    }
}
