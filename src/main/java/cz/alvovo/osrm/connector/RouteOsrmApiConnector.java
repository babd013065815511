/*
 * Fetches the fastest route for a coordinate string from OSRM's route service, asking for full
 * GeoJSON geometry. A null result means the call failed.
 */
package cz.alvovo.osrm.connector;

import cz.alvovo.osrm.util.OsrmProfile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class RouteOsrmApiConnector extends OsrmApiConnector {

    @Nullable
    public static JSONObject getFastestRoute(@NotNull String coordinates, @NotNull OsrmProfile profile) {
        return callApi(buildUrl(coordinates, profile));
    }


    @NotNull
    protected static String buildUrl(@NotNull String coordinates, @NotNull OsrmProfile profile) {
        String baseUrl = propertyProvider.getProperty("osrm.route." + profile.getUrlValue() + ".api.url");
        // The property key uses getUrlValue, while the URL path uses the profile's toString.
        return String.format(
            baseUrl + "%s/%s?geometries=geojson&overview=full", profile, coordinates
        );
    }
}
