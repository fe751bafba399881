/*
 * Runs one quiz stage over Account records. getNextQuestion loads the stage's questions from
 * DatabaseRepository on first use, and check grades an answer and removes correctly answered
 * records. Once the normal list is empty, the next getNextQuestion call switches to a boss list
 * for the same level. The fields carry state between these calls, so getNextQuestion must run
 * before check, isCleared or getBossLife. In the boss phase and on level 1, each question gets a
 * random increase flag and is answered as a debit or credit side; otherwise the answer is the
 * account's division.
 */
package com.bellevo.romancingboki;

import android.content.Context;

import com.bellevo.romancingboki.entity.Account;

import java.util.List;
import java.util.Random;

public class QuestionMaker {

    boolean _showBoss = false;
    /**
     * Size of the current phase's list when it was loaded; getBossLife divides by it.
     */
    int _allQuestionCount;
    List<Account> _questions;
    /**
     * Id of the last returned question, read by getNextInt so the same question is not picked
     * twice in a row.
     */
    int _lastId = 0;
    int _level;
    Random _random = new Random();

    public boolean isCleared() {
        return _showBoss && _questions.size() == 0;
    }

    public Account getNextQuestion(Context context, int level) {
        _level = level;
        boolean isFirstBoss = false;
        if (_questions == null) {
            _questions = getQuestions(context, level, false);
            _allQuestionCount = _questions.size();
        }
        // Fires once: the boss list replaces the empty normal list, and only the first boss
        // question carries showBoss set to true.
        if (!_showBoss && _questions.size() == 0){
            _showBoss = true;
            _questions = getQuestions(context, level, true);
            _allQuestionCount = _questions.size();
            isFirstBoss = true;
        }



        Account a = _questions.get(getNextInt());

        a.showBoss = isFirstBoss;
        _lastId = a.id;

        // The flag decides whether the question asks about an increase or a decrease, which check
        // and replaceComment then read.
        if(_showBoss || level == 1){
            a.increase = _random.nextBoolean();
        }

        return a;
    }

    private List<Account> getQuestions(Context context, int level, boolean showBoss){
        if (level == Const.StageRandom) {

            List<Account> list = DatabaseRepository.Instance().getAccountByLevel(
                    context,
                    new int[] {2,3,4,5,6,7,8 },
                    " order by random() ",
                    showBoss);

            // subList is a view backed by the loaded list, so removals in check go through it; at
            // most 10 questions are asked.
            return list.subList(0, Math.min(10, list.size()));

        } else if (level == Const.StageNotWell) {

            List<Account> list =
                    DatabaseRepository.Instance().getNotGoodAccount(context,showBoss);

            // With fewer than 10 weak accounts, the stage falls back to the same random pool of
            // levels 2 to 8 as the random stage.
            if(list.size() <10) {
                list = DatabaseRepository.Instance().getAccountByLevel(
                        context,
                        new int[] {2,3,4,5,6,7,8 },
                        " order by random() ",
                        showBoss);
            }

            return list.subList(0, Math.min(10, list.size()));

        } else {
            return DatabaseRepository.Instance().getAccountByLevel(context, level, showBoss);
        }
    }

    private int getNextInt() {

        int count = _questions.size();
        int nextIndex = _random.nextInt(_questions.size());
        Account a = _questions.get(nextIndex);
        // With one question left, the no-repeat rule is dropped; otherwise the recursion below
        // could never end.
        if(count == 1) return nextIndex;

        // Rerolls recursively until the pick's id differs from the last shown id.
        if (_lastId == a.id){
            return getNextInt();
        } else {
            return nextIndex;
        }

    }

    public String replaceComment(Account account) {

        String comment = account.comment;

        boolean isShishan = (account.division == Const.AnswerSisan
                || account.division == Const.AnswerHiyou);

        // {side} is replaced only when {plus_minus} is also present.
        if(account.comment.contains("{plus_minus}")){

            comment = comment
                    .replace(
                            "{plus_minus}",
                            account.increase ? "増加" : "減少"
                    ).replace(
                            "{side}",
                            account.increase !=isShishan ? "貸方" : "借方"
                    );
        }

        return comment;
    }

    public boolean check(Context context, int selection, Account account) {


        boolean isCorrect;
        if(_showBoss || _level == 1 ){
            boolean isShishan = (account.division == Const.AnswerSisan
                    || account.division == Const.AnswerHiyou);

            // Credit is expected when increase and isShishan differ; for example, increase true
            // and isShishan true gives shouldCredit false, so only AnswerDebit is correct,
            // matching the side replaceComment writes.
            boolean shouldCredit = account.increase ? !isShishan : isShishan;

            isCorrect =  selection == (shouldCredit ? Const.AnswerCredit : Const.AnswerDebit);

        } else {

            isCorrect = (account.division == selection);
        }

        if (isCorrect) {
            _questions.remove(account);
        }
        // Every answer, right or wrong, is recorded against the account id.
        DatabaseRepository.Instance().saveAnswerHistory(context, isCorrect, account.id);

        return isCorrect;
    }

    public int getBossLife() {
        // Percent of the current list still unanswered, truncated: 2 of 3 left gives 66.
        return (int) (100 * (((double)_questions.size()) /_allQuestionCount));
    }
}
