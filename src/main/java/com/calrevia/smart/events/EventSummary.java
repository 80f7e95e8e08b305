/*
 * Bundles an Android context, an event, a sort-order key and a locked flag into a value with no
 * setters. The constructor is package-private, so only code in this package creates it.
 */
package com.calrevia.smart.events;

import android.content.Context;

public class EventSummary {

    private Context context = null;
    private Event event = null;
    private String sortOrder = EventsManager.EventKey.date.toString();
    private boolean locked = false;

    /**
     * Every field is taken from the arguments, so the date sort key on the field initializer is
     * always replaced, even by null.
     */
    EventSummary(Context context, Event event, String sortOrder, boolean locked) {
        this.context = context;
        this.event = event;
        this.sortOrder = sortOrder;
        this.locked = locked;
    }//EventSummary

    public Context getContext() {
        return this.context;
    }//getContext

    public Event getEvent() {
        return this.event;
    }//getEvent

    public String getSortOrder() {
        return this.sortOrder;
    }//getSortOrder

    public boolean getLocked() {
        return this.locked;
    }//getLocked

}//EventSummary
