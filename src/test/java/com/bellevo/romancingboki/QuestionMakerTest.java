/*
 * Tests QuestionMaker under Robolectric, which supplies a real application Context and SQLite
 * database on the JVM. Each test sets the maker's fields directly (_level, _questions, _showBoss,
 * _allQuestionCount) and then calls check, replaceComment, getBossLife or getNextQuestion. JUnit
 * builds a new instance for each test, so the maker's state does not carry between tests.
 */
package com.bellevo.romancingboki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bellevo.romancingboki.entity.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuestionMakerTest {

    Context context = RuntimeEnvironment.getApplication();
    QuestionMaker maker = new QuestionMaker();

    @Test
    public void sortQuestionIsRightOnlyForTheAccountsGroup() {
        Account cash = account(1, Const.AnswerSisan, null);
        // At level 2, an account with no direction is expected to be a group question: a wrong
        // group keeps it in the list, and the right one removes it.
        maker._level = 2;
        maker._questions = new ArrayList<>(List.of(cash));

        assertFalse(maker.check(context, Const.AnswerHiyou, cash));
        assertEquals(1, maker._questions.size());
        assertTrue(maker.check(context, Const.AnswerSisan, cash));
        assertEquals(0, maker._questions.size());
    }

    @Test
    public void sideQuestionFollowsTheGroupAndTheDirection() {
        // With _showBoss set, the expected side follows group and direction: asset increase is
        // debit, expense decrease is credit, liability increase is credit, revenue decrease is
        // debit.
        maker._showBoss = true;
        maker._questions = new ArrayList<>();
        assertTrue(maker.check(context, Const.AnswerDebit, account(1, Const.AnswerSisan, true)));
        assertTrue(maker.check(context, Const.AnswerCredit, account(5, Const.AnswerHiyou, false)));
        assertTrue(maker.check(context, Const.AnswerCredit, account(3, Const.AnswerHusai, true)));
        assertTrue(maker.check(context, Const.AnswerDebit, account(4, Const.AnswerSyuueki, false)));
        assertFalse(maker.check(context, Const.AnswerCredit, account(1, Const.AnswerSisan, true)));
    }

    @Test
    public void replaceCommentFillsDirectionAndSide() {
        Account asset = account(6, Const.AnswerSisan, false);
        asset.comment = "資産の{plus_minus}は{side}。";
        // increase false fills {plus_minus} with 減少, and for an asset that puts {side} on 貸方.
        assertEquals("資産の減少は貸方。", maker.replaceComment(asset));

        Account liability = account(7, Const.AnswerHusai, true);
        liability.comment = "負債の{plus_minus}は{side}。";
        assertEquals("負債の増加は貸方。", maker.replaceComment(liability));

        Account plain = account(1, Const.AnswerSisan, null);
        plain.comment = "現金は資産。";
        assertEquals("現金は資産。", maker.replaceComment(plain));
    }

    @Test
    public void bossLifeIsTheShareOfQuestionsLeft() {
        maker._allQuestionCount = 3;
        maker._questions = new ArrayList<>(List.of(new Account(), new Account()));
        // Two of three questions left gives 66, so 2 * 100 / 3 is expected to truncate rather than
        // round.
        assertEquals(66, maker.getBossLife());
        maker._questions.clear();
        assertEquals(0, maker.getBossLife());
    }

    @Test
    public void randomStageKeepsAllOfFewerThanTenAccounts() {
        // Deletes every account row whose stage is above 2, so only five rows should remain.
        new QuestionDbHelper(context).getWritableDatabase().delete("account", "stage > ?", new String[] {"2"});
        maker.getNextQuestion(context, Const.StageRandom);
        assertEquals(5, maker._questions.size());
    }

    /**
     * Passing null for increase builds an account with no direction.
     */
    private static Account account(int id, int division, Boolean increase) {
        Account account = new Account();
        account.id = id;
        account.division = division;
        account.increase = increase;
        return account;
    }
}
