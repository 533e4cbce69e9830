/*
 * Read-only ORMLite row for an event, loaded through Attendance's foreign key; only name and title
 * have getters, and nothing here sets them.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Event {
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String title;

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

}
