/*
 * Plain data holder for one station, with six properties that have getters and setters and no
 * checks. MainFragment sets only the name, URL and favourite flag when it adds a station, and
 * reads the name and URL back when it lists and plays stations.
 */
package radio.com.orbita.radio;

/**
 * One station as FavoriteStationDataBase stores it.
 */
public class Radio {
    /**
     * Used by MainFragment as the key for the duplicate check and for deletion.
     */
    private String name;
    private String url;
    private String genre;
    private String icon;
    private String country;
    private boolean favorite;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
