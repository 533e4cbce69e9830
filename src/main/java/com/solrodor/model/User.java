/*
 * An ORMLite row for the signed-in user, plus fields that travel only to the server. Stored fields
 * have getters and setters, while the server-only ones have setters alone, so nothing here reads
 * them back. The two foreign links load their rows along with the user.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The local table holds one user, the one signed in. The column names group, companyName and
 * jobTitle are the ones HekaModel's upgrades add. Fields without @DatabaseField (passwords, codes,
 * welcomeEvent, pairedDeviceId) are only sent to the server and never stored.
 */
@DatabaseTable(tableName = "user")
public class User {
    /**
     * ORMLite's own key, assigned on insert; it is separate from id, which is the server's.
     */
    @DatabaseField(generatedId = true)
    private int localId;
    /**
     * The server's id of this user; UserService uses it in the update URL.
     */
    @DatabaseField
    private int id;
    @DatabaseField
    private String email;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String lastName;
    @DatabaseField
    private String companyName;
    @DatabaseField
    private String jobTitle;
    @DatabaseField
    private String group;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private String country;
    @DatabaseField
    private String countryCode2;
    /**
     * true shows distances in kilometers, false in miles.
     */
    @DatabaseField
    private boolean metric;
    /**
     * foreignAutoRefresh makes ORMLite query the Device row whenever a User is loaded, so
     * getPairedDevice returns a filled object and not only its key.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Device pairedDevice;
    /**
     * Loaded the same way as pairedDevice, at the cost of one extra query per user read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Attendance activeAttendance;

    /**
     * Write-only here: there is no getter, so the value is read only by whatever serializes the
     * fields.
     */
    private String password;
    private String passwordConfirmation;
    private String activationCode;
    private String welcomeEvent;
    private String resetPasswordToken;
    /**
     * Null (left out of the JSON) unless set; 0 tells the server the user has no device.
     */
    private Integer pairedDeviceId;

    public int getId() {
        return id;
    }

    /**
     * FitbitManager.authenticate signs in with this address; when it is null, the sign-in fails
     * before any request is made.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode2() {
        return countryCode2;
    }

    public void setCountryCode2(String countryCode2) {
        this.countryCode2 = countryCode2;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public Device getPairedDevice() {
        return pairedDevice;
    }

    /**
     * Changes only the stored link; pairedDeviceId, the value the server is sent, is not updated
     * with it, so the two can differ until both are set.
     */
    public void setPairedDevice(Device pairedDevice) {
        this.pairedDevice = pairedDevice;
    }

    public Attendance getActiveAttendance() {
        return activeAttendance;
    }

    public void setActiveAttendance(Attendance activeAttendance) {
        this.activeAttendance = activeAttendance;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setWelcomeEvent(String welcomeEvent) {
        this.welcomeEvent = welcomeEvent;
    }

    public void setResetPasswordToken(String resetPasswordToken) {
        this.resetPasswordToken = resetPasswordToken;
    }

    /**
     * Takes an int, so after a call the field cannot go back to null through this class; passing 0
     * is how no device is stated.
     */
    public void setPairedDeviceId(int pairedDeviceId) {
        this.pairedDeviceId = pairedDeviceId;
    }
}
