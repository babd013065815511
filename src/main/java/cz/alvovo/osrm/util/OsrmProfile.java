/*
 * Lists the travel profiles and the short string each maps to, returned by getUrlValue.
 */
package cz.alvovo.osrm.util;

public enum OsrmProfile {

    DRIVING("car"), CYCLING("bike"), WALKING("foot");

    private String urlValue;

    private OsrmProfile(String urlValue) {
        this.urlValue = urlValue;
    }

    public String getUrlValue() {
        return this.urlValue;
    }

}
