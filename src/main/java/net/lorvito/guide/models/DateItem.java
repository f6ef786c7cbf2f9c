package net.lorvito.guide.models;

import java.util.Date;

/**
 * One day of the booking date strip.
 */
public class DateItem {

    private Date date;

    public DateItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
