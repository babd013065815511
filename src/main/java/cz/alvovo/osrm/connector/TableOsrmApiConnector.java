/*
 * Builds a table-service URL from a semicolon-joined coordinate string and from index lists that
 * mark which coordinates are sources and which are destinations. The GET itself goes through the
 * shared callApi. The base URL is read from the property "osrm.table.<profile>.api.url", and the
 * same profile name forms the first path segment. A null return means the request or its parsing
 * failed.
 */
package cz.alvovo.osrm.connector;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Connector to the OSRM Table service, which computes the durations of the fastest routes
 * between the given source and destination coordinates.
 */
public class TableOsrmApiConnector extends OsrmApiConnector {

    private static final Logger LOG = LogManager.getLogger(TableOsrmApiConnector.class);


    @Nullable
    public static JSONObject getTravelTimeMatrix(@NotNull String coordinates,
                                                 @NotNull String profile,
                                                 @NotNull List<Integer> sources,
                                                 @NotNull List<Integer> destinations) {
        String url = buildUrl(coordinates, profile, sources, destinations);
        return callApi(url);
    }


    @NotNull
    private static String buildUrl(@NotNull String coordinates, @NotNull String profile, @NotNull List<Integer> sources, @NotNull List<Integer> destinations) {
        // Indices are zero-based positions in the coordinate string; for example, sources [0] and
        // destinations [1, 2] become "sources=0&destinations=1;2".
        String sourcesString = sources.stream().map(Object::toString).collect(Collectors.joining(";"));
        String destinationsString = destinations.stream().map(Object::toString).collect(Collectors.joining(";"));

        String baseUrl = propertyProvider.getProperty("osrm.table." + profile + ".api.url");

        // baseUrl is joined into the format pattern itself, so it must end with the path separator
        // and contain no '%'. The result has the form base +
        // "<profile>/<coordinates>?sources=...&destinations=...".
        return String.format(
            baseUrl + "%s/%s?sources=%s&destinations=%s", profile, coordinates, sourcesString, destinationsString
        );
    }
}
