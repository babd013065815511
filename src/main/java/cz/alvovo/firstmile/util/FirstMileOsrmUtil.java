/*
 * Asks OSRM's table service for the durations from one source to a list of destinations and
 * returns them in destination order. The source is sent as coordinate 0 and the destinations as
 * 1..n in one coordinate string, so the first row of the returned matrix lines up with the input
 * list. A null or non-OK response raises a RuntimeException, while a response whose durations
 * cannot be parsed yields an empty list.
 */
package cz.alvovo.firstmile.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.agents.basestructures.GPSLocation;
import cz.alvovo.osrm.connector.TableOsrmApiConnector;
import cz.alvovo.osrm.util.OsrmProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class FirstMileOsrmUtil {

    private static final Logger LOG = LogManager.getLogger(FirstMileOsrmUtil.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


    @NotNull
    public static List<Integer> computeOsrmRouteDurations(
        @NotNull GPSLocation source,
        @NotNull List<GPSLocation> destinations,
        @NotNull OsrmProfile osrmProfile
    ) {
        return parseDurationsFromJsonResponse(findOsrmRoutes(source, destinations, osrmProfile));
    }


    @NotNull
    private static JSONObject findOsrmRoutes(@NotNull GPSLocation source,
                                             @NotNull List<GPSLocation> destinations,
                                             @NotNull OsrmProfile osrmProfile) {
        // OSRM expects longitude before latitude. For example, a source and two stops give
        // "lon0,lat0;lon1,lat1;lon2,lat2" with sources [0] and destinations [1, 2].
        List<Integer> sourceIds = Collections.singletonList(0);
        String sourceCoord = String.join(",", String.valueOf(source.getLongitude()), String.valueOf(source.getLatitude()));
        StringBuilder coord = new StringBuilder(sourceCoord);

        List<Integer> destinationIds = new ArrayList<>();
        int id = 1;
        for (GPSLocation destination : destinations) {
            coord.append(";").append(destination.getLongitude()).append(",").append(destination.getLatitude());
            destinationIds.add(id);
            id++;
        }

        // The lower-cased enum name selects both the property key and the URL path segment.
        JSONObject fastestRoutes = TableOsrmApiConnector.getTravelTimeMatrix(
            coord.toString(), osrmProfile.name().toLowerCase(), sourceIds, destinationIds
        );
        if (fastestRoutes == null) {
            throw new RuntimeException("OSRM API responded with null.");
        } else if (!fastestRoutes.getString("code").equalsIgnoreCase("OK")) {
            throw new RuntimeException("OSRM API responded with an error code.");
        }
        return fastestRoutes;
    }


    @NotNull
    public static List<Integer> parseDurationsFromJsonResponse(@NotNull JSONObject routes) {
        try {
            // With a single source the matrix has one row, which holds one duration per
            // destination. The row is re-serialised so that Jackson can bind it to a
            // List<Integer>.
            String durationsAsString = routes.getJSONArray("durations").getJSONArray(0).toString();
            return OBJECT_MAPPER.readValue(durationsAsString, new TypeReference<List<Integer>>() {
            });
        } catch (Exception e) {
            LOG.info("Durations cannot be parsed from json response: " + routes.toString());
            return Collections.emptyList();
        }
    }
}
