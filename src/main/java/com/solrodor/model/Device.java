/*
 * ORMLite-persisted record of a paired device: its name, address, battery level and the times of
 * its last sync and last battery update. Every field except localId has a getter and a setter.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class Device {
    /**
     * localId is the generated primary key behind Dao<Device, Integer>; id is a separate stored
     * value with its own accessors.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    @DatabaseField
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String address;
    /**
     * Stored exactly as set; nothing here limits it to 0..100.
     */
    @DatabaseField
    private int batteryPercent;
    /**
     * Both dates stay null until a setter fills them.
     */
    @DatabaseField
    private Date lastSync;
    @DatabaseField
    private Date lastBatteryUpdate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public Date getLastBatteryUpdate() {
        return lastBatteryUpdate;
    }

    public void setLastBatteryUpdate(Date lastBatteryUpdate) {
        this.lastBatteryUpdate = lastBatteryUpdate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
