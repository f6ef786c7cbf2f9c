package net.lorvito.guide.models;

/**
 * One time slot of a day and the number of places left in it.
 */
public class BookingModel {

    private String time;
    private int num;

    public BookingModel(String time, int num) {
        this.time = time;
        this.num = num;
    }

    public String getTime() {
        return time;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
