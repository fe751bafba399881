/*
 * Public-field record of counts, a rate and a time; nothing here computes or checks them.
 */
package com.bellevo.romancingboki.entity;

public class AnswerHistory {

    public int QuestionId;
    public int TotalCount;
    public int CorrectCount;
    public int WrongCount;
    public float CorrectRate;
    public long UpdatedTime;

}
