/*
 * Holds one event record: a database id, a composite id that ECUExtendedLog uses to find the
 * event's row, the serial number, the device event, its rating, a date and three integer markers.
 * The 7-argument constructor derives the composite id from the serial number and the device start
 * time. The 9-argument constructor takes the id and composite id as given, and the no-argument
 * constructor leaves the id null and the composite id empty. The toString overloads build one line
 * of key=value pairs joined by a chosen separator, optionally followed by the device event and
 * rating sections.
 */
package com.calrevia.smart.events;

import com.calrevia.smart.device.DeviceEvent;

import java.util.Locale;

public class Event {

    /**
     * Null unless passed to the 9-argument constructor, so getId can return null.
     */
    private Integer id;
    private String compositeId ="";
    private String serialNumber = "";
    private DeviceEvent deviceEvent = null;
    private EventRating rating = null;
    private Long date = 0L;
    private Integer deleted = 0;
    private Integer dateManuallyModified = 0;
    private Integer durationModified = 0;

    /**
     * Creates an empty DeviceEvent and EventRating, so the default toString can append both
     * sections.
     */
    public Event() {
        compositeId = "";
        serialNumber = "";
        deviceEvent = new DeviceEvent();
        rating = new EventRating();
        date = 0L;
        deleted = 0;
        dateManuallyModified = 0;
        durationModified = 0;
    }//Event

    public Event(final Integer id, final String compositeId, final String serialNumber, final DeviceEvent deviceEvent, final EventRating rating, final Long date, final Integer deleted, final Integer dateManuallyModified, final Integer durationModified) {
        this.id = id;
        this.compositeId = compositeId;
        this.serialNumber = serialNumber;
        this.deviceEvent = deviceEvent;
        this.rating = rating;
        this.date = date;
        this.deleted = deleted;

        this.dateManuallyModified = dateManuallyModified;
        this.durationModified = durationModified;
    }//Event

    /**
     * deviceEvent must be non-null here, since its start time is read to build the composite id.
     */
    public Event(final String serialNumber, final DeviceEvent deviceEvent, final EventRating rating, final Long date, final Integer deleted, final Integer dateManuallyModified, final Integer durationModified) {
        this.serialNumber = serialNumber;
        this.deviceEvent = deviceEvent;
        this.rating = rating;
        this.date = date;
        this.deleted = deleted;

        this.dateManuallyModified = dateManuallyModified;
        this.durationModified = durationModified;

        // With serial SN1 and start time 42 this gives SN1_42.
        this.compositeId = String.format(Locale.US, "%s_%s", this.serialNumber, this.deviceEvent.getStartTime());
    }//Event

    public Integer getId() {
        return this.id;
    }//getId

    public String getCompositeId() {
        return this.compositeId;
    }//getCompositeId

    public String getSerialNumber() {
        return this.serialNumber;
    }//getSerialNumber

    public void setDeviceEvent(final DeviceEvent deviceEvent) {
        this.deviceEvent = deviceEvent;
    }//setDeviceEvent

    public DeviceEvent getDeviceEvent() {
        return deviceEvent;
    }//getDeviceEvent

    public void setRating(final EventRating rating) {
        this.rating = rating;
    }//setRating

    public EventRating getRating() {
        return rating;
    }//getRating

    public void setDate(final Long date) {
        this.date = date;
    }//setDate

    public Long getDate() {
        return date;
    }//getDate

    public void setDeleted(final Integer deleted) {
        this.deleted = deleted;
    }//setDeleted

    public Integer getDeleted() {
        return deleted;
    }//getDeleted

    /**
     * True only for the value 1; a null deleted would throw when unboxed for the comparison.
     */
    public Boolean isDeleted() {
        return (deleted == 1);
    }//isDeleted

    public Integer getDateManuallyModified() {
        return dateManuallyModified;
    }//getDateManuallyModified

    public Integer getDurationModified() {
        return durationModified;
    }//getDurationModified

    public void setDateManuallyModified(Integer dateManuallyModified) {
        this.dateManuallyModified = dateManuallyModified;
    }//setDateManuallyModified

    public void setDurationModified(Integer durationModified) {
        this.durationModified = durationModified;
    }//setDurationModified

    @Override
    public String toString() {
        return toString("deviceEvent: ", "eventRating: ", ", ");
    }//toString

    /**
     * Passes null as the rating heading, so only the device section is appended; the next overload
     * does the same.
     */
    public String toString(String deviceEventHeading) {
        return toString(deviceEventHeading, null, ", ");
    }//toString

    public String toString(String deviceEventHeading, String separator) {
        return toString(deviceEventHeading, null, separator);
    }//toString

    /**
     * A null heading omits that section. date must be non-null because its toString is called. The
     * default toString includes both sections with ", " between pairs.
     */
    public String toString(String deviceEventHeading, String eventRatingHeading, String separator) {
        String strEvent = "compositeId=" + compositeId + separator +
                "date=" + date.toString() + separator +
                "deleted=" + deleted;

        if (deviceEventHeading != null) {
            strEvent += (separator + deviceEventHeading + deviceEvent.toString(separator));
        }//if

        if (eventRatingHeading != null) {
            strEvent += (separator + eventRatingHeading + rating.toString(separator));
        }//if

        return strEvent;
    }//toString

}//Event
