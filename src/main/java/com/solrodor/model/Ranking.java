/*
 * ORMLite maps each leaderboard entry to a row; with getters only, the fields are filled by
 * reflection and not through this class.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One place in an event's leaderboard, as the server sends it.
 */
@DatabaseTable
public class Ranking {
    /**
     * Generated by ORMLite on insert and never exposed.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int rank;
    @DatabaseField
    private String countryCode2;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private int stepCount;

    public int getRank() {
        return rank;
    }

    public String getCountryCode2() {
        return countryCode2;
    }

    public String getNickName() {
        return nickName;
    }

    public int getStepCount() {
        return stepCount;
    }
}
