package net.lorvito.guide.models;

/**
 * A calendar day, titled by its day of the month.
 */
public class CalendarModel {

    private int day;

    public int getDay() {
        return day;
    }
}
