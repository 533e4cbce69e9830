/*
 * ORMLite-persisted snapshot of event-wide statistics, which Gson can also fill from JSON.
 * @SerializedName maps the JSON keys onto fields, and fields without it use their own name as the
 * key. Plain getters and setters cover every field.
 */
package com.solrodor.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class Stat {
    /**
     * localId is the generated primary key; id is a separate stored value, read from the JSON key
     * id.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;
    /**
     * fundsRaised is read from fundsraisedtowards50k and thresholdReached from numparticipants75k;
     * the rest of the code uses the Java names.
     */
    @DatabaseField @SerializedName("fundsraisedtowards50k")
    private int fundsRaised;
    @DatabaseField
    private int fundsThreshold;
    @DatabaseField
    private int stepThreshold;
    @DatabaseField @SerializedName("numparticipants75k")
    private int thresholdReached;
    @DatabaseField @SerializedName("totalsteps")
    private int totalSteps;
    /**
     * ydayavg uses its field name as its JSON key.
     */
    @DatabaseField
    private int ydayavg;
    @DatabaseField @SerializedName("ydaychamp")
    private String ydayChamp;
    /**
     * How these dates are parsed from JSON depends on how the Gson instance is configured.
     */
    @DatabaseField @SerializedName("updated_at")
    private Date updatedAt;
    @DatabaseField @SerializedName("event_start")
    private Date eventStart;
    @DatabaseField @SerializedName("event_end")
    private Date eventEnd;


    public int getLocalId() {
        return localId;
    }

    /**
     * Left at 0, localId is generated on create; setting it to an existing key points Dao updates
     * at that row.
     */
    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFundsRaised() {
        return fundsRaised;
    }

    public void setFundsRaised(int fundsRaised) {
        this.fundsRaised = fundsRaised;
    }

    public int getFundsThreshold() {
        return fundsThreshold;
    }

    public void setFundsThreshold(int fundsThreshold) {
        this.fundsThreshold = fundsThreshold;
    }

    public int getStepThreshold() {
        return stepThreshold;
    }

    public void setStepThreshold(int stepThreshold) {
        this.stepThreshold = stepThreshold;
    }

    public int getThresholdReached() {
        return thresholdReached;
    }

    public void setThresholdReached(int thresholdReached) {
        this.thresholdReached = thresholdReached;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public int getYdayavg() {
        return ydayavg;
    }

    public void setYdayavg(int ydayavg) {
        this.ydayavg = ydayavg;
    }

    public String getYdayChamp() {
        return ydayChamp;
    }

    public void setYdayChamp(String ydayChamp) {
        this.ydayChamp = ydayChamp;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getEventStart() {
        return eventStart;
    }

    public void setEventStart(Date eventStart) {
        this.eventStart = eventStart;
    }

    public Date getEventEnd() {
        return eventEnd;
    }

    public void setEventEnd(Date eventEnd) {
        this.eventEnd = eventEnd;
    }
}
