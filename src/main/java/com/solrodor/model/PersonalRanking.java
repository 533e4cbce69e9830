/*
 * ORMLite maps this class to a table whose rows hold the rank and step total beside a generated
 * key.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The current user's own place in the event and total steps.
 */
@DatabaseTable
public class PersonalRanking {
    /**
     * ORMLite assigns this on insert; the class never reads it.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int rank;
    @DatabaseField
    private int stepCount;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }
}
