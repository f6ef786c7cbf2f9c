/*
 * Holds one museum card's string fields. They are set once in the constructor and read through
 * getters; with no setters, a card does not change after it is made.
 */
package net.lorvito.guide.models;

/**
 * One museum card: id, name, introduction, image, audio guide, country name and flag image.
 */
public class BookingCardModel {

    private String id;
    private String name;
    private String intro;
    private String image;
    private String music;
    private String country;
    private String flag;

    /**
     * The arguments follow the field order, with music before country and flag; swapping two of
     * these string arguments still compiles.
     */
    public BookingCardModel(String id, String name, String intro, String image, String music, String country, String flag) {
        this.id = id;
        this.name = name;
        this.intro = intro;
        this.image = image;
        this.music = music;
        this.country = country;
        this.flag = flag;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public String getImage() {
        return image;
    }

    public String getMusic() {
        return music;
    }

    public String getCountry() {
        return country;
    }

    public String getFlag() {
        return flag;
    }
}
