/*
 * Plays the game end to end from the stage list through a Device: it taps stages, answers through
 * the answer helper and reads StageActivity fields to find the right or wrong button. Tests check
 * screen texts, status log lines, and the clear and answer history the repository keeps. Because
 * each answer is derived from the current account, the helper needs its division, its increase
 * flag and whether the round asks for a side or a group.
 */
package com.bellevo.romancingboki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bellevo.romancingboki.entity.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Plays each job from the launcher, tapping as a player does and letting the clock run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * A new Device per test, so each one begins at the stage list in normal mode.
     */
    Device device = new Device();

    @Test
    public void launcherListsTheTenNormalStagesAndOpensOne() {
        List<String> screen = device.screen();
        // Exactly ten texts on a fresh start: the ten normal stage names, with no mode switch text
        // yet.
        assertEquals(10, screen.size());
        assertEquals(Resource.normalNameList[0], screen.get(0));

        device.tap("STAGE 3");

        StageActivity stage = stage();
        assertEquals(3, stage.getIntent().getIntExtra("stage", 0));
        assertEquals(Const.ModeNormal, stage.getIntent().getIntExtra("mode", -1));
    }

    @Test
    public void stageTwoSortsAccountsIntoTheFourGroups() {
        device.tap("STAGE 2");
        StageActivity stage = stage();
        List<String> screen = device.screen();
        // Stage 2 asks for the account group, so the four group buttons show and the side buttons
        // do not.
        assertTrue(screen.containsAll(List.of("資産", "費用", "負債", "収益", stage._currentAccount.name)));
        assertFalse(screen.contains("借方"));

        String name = stage._currentAccount.name;
        answer(true);
        assertTrue(log().startsWith(name + "をたおした！"));
        assertNotNull(stage._slash);
        assertTrue(device.screen().contains(stage._currentAccount.name));

        Account account = stage._currentAccount;
        answer(false);
        assertTrue(log().startsWith(account.comment));
        assertNotNull(stage._enemySlash);
        // One miss must leave _hp at 82; a change to the damage or the starting hp breaks this
        // line.
        assertEquals(82, stage._hp);
    }

    @Test
    public void stageOneAsksForTheSide() {
        device.tap("STAGE 1");
        List<String> screen = device.screen();
        assertTrue(screen.containsAll(List.of("借方", "貸方")));
        assertFalse(screen.contains("資産"));
        Account account = stage()._currentAccount;
        // Stage 1 asks for the side, and the account is shown with a suffix chosen by its increase
        // flag.
        assertTrue(screen.contains(account.name + (account.increase ? "の増加" : "の減少")));

        answer(true);
        assertTrue(log().startsWith(account.name + "をたおした！"));
    }

    @Test
    public void bossRoundDrainsTheGaugeAndClearsTheStage() {
        device.tap("STAGE 2");
        StageActivity stage = stage();
        // Right answers continue until the boss appears, which is when _bossId turns non-zero.
        while (stage._bossId == 0) {
            answer(true);
        }
        assertEquals(Resource.getBossImage(2), stage._bossId);
        assertNotNull(stage._enemyOuterGauge);
        assertTrue(device.screen().containsAll(List.of("借方", "貸方")));
        assertFalse(device.screen().contains("資産"));

        while (!stage._cleared) {
            answer(true);
            int life = stage._questionMaker.getBossLife();
            // After every right answer _enemyHp must lie within (life - 3, life], life being what
            // the question maker reports at that moment.
            assertTrue(stage._enemyHp <= life && stage._enemyHp > life - 3);
        }
        assertTrue(log().startsWith("ステージクリアー！"));
        assertEquals(1, DatabaseRepository.Instance().getClearHistory(stage, 2, Const.ModeNormal).clearCount);

        // Unpaid: the interstitial shows, and its close goes back to the stage list.
        device.tap("借方");
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        assertTrue(device.current instanceof MainActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void commandTextIsTheLargestThatFitsItsButton() {
        device.tap("STAGE 2");
        TextView button = stage()._choicesTextView.get(0);
        String text = button.getText().toString();
        LayoutParams window = (LayoutParams) stage()._commandWindow.getLayoutParams();
        float size = button.getTextSize();
        // The size must fit half the command window's width and 30% of its height, and one more
        // must no longer fit the height, so it is the largest size the height allows.
        assertTrue(TextSizeAdjuster.getTextWidth(size, text) < window.width / 2
                && TextSizeAdjuster.getTextHeight(size, text) < (int) (window.height * 0.3f));
        assertFalse(TextSizeAdjuster.getTextHeight(size + 1, text) < (int) (window.height * 0.3f));

        TextSizeAdjuster.adjusteTextSize(button, text, stage());
        assertTrue(TextSizeAdjuster.getTextWidth(button.getTextSize(), text) < button.getMeasuredWidth());
    }

    @Test
    public void sixMissesEndTheGameAndATapGoesBack() {
        device.tap("STAGE 2");
        // _gameOver is false before each of the six misses; the log line checks the end after the
        // sixth.
        for (int i = 0; i < 6; i++) {
            assertFalse(stage()._gameOver);
            answer(false);
        }
        assertTrue(log().startsWith("やられてしまった..."));
        // After game over a choice button returns to the list, still in normal mode.
        device.tap("資産");
        assertEquals(Const.ModeNormal, ((MainActivity) device.current)._mode);
    }

    @Test
    public void purchaseLeavesAClearedStageWithoutTheAd() {
        // Written before the stage opens, so the purchase is seen when the cleared stage ends.
        DatabaseRepositoryTest.insertPurchase(device.current);
        device.tap("STAGE 1");
        while (!stage()._cleared) {
            answer(true);
        }
        device.tap("借方");
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        assertTrue(device.current instanceof MainActivity);
    }

    @Test
    public void firstNormalClearOfStageTenAsksForAReviewOnceAndUnlocksSuddenDeath() {
        assertFalse(device.screen().contains("サドンデスモードへ"));
        // This row is stage 10 in normal mode; its first clear shows the review prompt, and
        // tapping "書かない" leaves it for the list with the sudden death switch.
        device.tap("苦手キャラ");
        while (!stage()._cleared) {
            answer(true);
        }
        device.tap("借方");
        assertTrue(device.screen().contains("全ステージクリア！"));
        device.tap("書かない");
        assertTrue(device.screen().contains("サドンデスモードへ"));

        // A second clear of the same stage goes straight back to the list, so the prompt shows
        // only on the first.
        device.tap("苦手キャラ");
        while (!stage()._cleared) {
            answer(true);
        }
        device.tap("借方");
        assertTrue(device.current instanceof MainActivity);
    }

    @Test
    public void suddenDeathEndsAtTheFirstMiss() {
        // Saved before a new Device is made, so the new stage list sees stage 10 cleared when it
        // is built and shows the switch.
        DatabaseRepository.Instance().saveClearHistory(device.current, 10, Const.ModeNormal);
        device = new Device();
        device.tap("サドンデスモードへ");
        assertTrue(device.screen().contains(Resource.deathNameList[0]));

        device.tap("STAGE 2");
        assertEquals(Const.ModeSuddenDeath, stage()._mode);
        answer(false);
        assertTrue(stage()._gameOver);
        // In sudden death the enemy's slash frames are the magic material set, compared here by
        // length.
        assertEquals(Resource.getMagicMaterial().length, stage()._enemySlashResource.length);
    }

    @Test
    public void randomStageDrawsTenFromStagesTwoToEight() {
        device.tap("ランダム");
        List<Account> questions = stage()._questionMaker._questions;
        // Ten questions, all from stages 2 to 8, as the repository's multi-stage query serves
        // them.
        assertEquals(10, questions.size());
        for (Account account : questions) {
            assertTrue(account.stage >= 2 && account.stage <= 8);
        }
    }

    @Test
    public void weakStageAsksTheAccountsAnsweredWrongly() {
        device.tap("苦手キャラ");
        // With no answer history yet the weak stage still holds ten questions.
        assertEquals(10, stage()._questionMaker._questions.size());

        // Marks ids 1 to 12 wrong, then leaves through back and confirm and reopens, so the new
        // stage is built from this history and only those ids may appear.
        for (int id = 1; id <= 12; id++) {
            DatabaseRepository.Instance().saveAnswerHistory(device.current, false, id);
        }
        device.back();
        device.tap("戻る");
        device.tap("苦手キャラ");
        for (Account account : stage()._questionMaker._questions) {
            assertTrue(account.id <= 12);
        }
    }

    @Test
    public void backKeyAsksBeforeLeavingTheStage() {
        device.tap("STAGE 2");
        device.back();
        // "戻らない" keeps the stage open; "戻る" below leaves it for the list.
        device.tap("戻らない");
        assertFalse(device.current.isFinishing());

        device.back();
        device.tap("戻る");
        assertTrue(device.current instanceof MainActivity);
    }

    private StageActivity stage() {
        return (StageActivity) device.current;
    }

    private String log() {
        return stage()._statusText.getText().toString();
    }

    /** Taps the right answer to the enemy's question, or a wrong one. */
    private void answer(boolean right) {
        StageActivity stage = stage();
        Account account = stage._currentAccount;
        int answer;
        // Boss rounds and stage 1 ask for the side: debit when an AnswerSisan or AnswerHiyou
        // account increases, or any other account decreases; else credit. A right answer taps that
        // side, a wrong one the other.
        if (stage._questionMaker._showBoss || stage._level == 1) {
            boolean debit = account.increase
                    == (account.division == Const.AnswerSisan || account.division == Const.AnswerHiyou);
            answer = debit == right ? Const.AnswerDebit : Const.AnswerCredit;
        } else {
            // A wrong group is the next division in the cycle 1, 2, 3, 4, 1: division % 4 + 1
            // turns 4 into 1 and 2 into 3.
            answer = right ? account.division : account.division % 4 + 1;
        }
        device.tap(Const.ConvertDivision(answer));
    }
}
