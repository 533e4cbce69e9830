package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrodor.services.stepsblock.LocalDate;

import java.util.Date;

/**
 * Steps counted in one period. id is the server's id: 0 means not uploaded yet and -1 marks a
 * local booster that is never uploaded. localDate holds the day of start as LocalDate.toString(),
 * so the sums by day can group on it.
 */
@DatabaseTable
public class StepsBlock {
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;
    @DatabaseField
    private Date start;
    @DatabaseField
    private int count;
    /**
     * Length of the period in seconds.
     */
    @DatabaseField
    private int duration;
    @DatabaseField
    private String localDate;
    /**
     * The owner side of Attendance.steps.
     */
    @DatabaseField(foreign = true)
    private Attendance attendance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getStart() {
        return start;
    }

    /**
     * Also sets localDate to the day of start.
     */
    public void setStart(Date start) {
        this.start = start;
        fillLocalDate(start);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Blocks built by Gson have no localDate; this sets it from the given start, in the default
     * time zone. A null date clears it.
     */
    public void fillLocalDate(Date date) {
        localDate = date == null ? null : new LocalDate(date).toString();
    }
}
