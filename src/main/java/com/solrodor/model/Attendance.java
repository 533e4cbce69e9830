/*
 * ORMLite row linking a User to an Event, plus a collection of StepsBlock rows that refer back to
 * it. Only the event has a getter, and it is loaded with the row because of foreignAutoRefresh.
 */
package com.solrodor.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Attendance {
    /**
     * localId is the generated database key; id is a separate plain column.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id; // TODO: Why does this need an id?
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private User user;
    @DatabaseField (foreign = true, foreignAutoRefresh = true)
    private Event event;
    @ForeignCollectionField
    private ForeignCollection<StepsBlock> steps;

    public Event getEvent() {
        return event;
    }
}
