/*
 * Generates synthetic passenger requests. Each request gets an origin and destination drawn
 * uniformly within bounding boxes, a departure time drawn within a configured window, and a
 * profile chosen by its index. All randomness comes from one static Random seeded from
 * generator.seed, so the same seed and call order reproduce the same requests.
 */
package cz.alvovo.analyser.generator;

import cz.agents.basestructures.BoundingBox;
import cz.agents.basestructures.GPSLocation;
import cz.agents.geotools.GPSLocationTools;
import cz.agents.geotools.Transformer;
import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.common.TransportMode;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.raptor.structures.profiles.FuzzyDominancePassengerProfile;
import cz.alvovo.raptor.structures.profiles.LowVolumePassengerProfile;
import cz.alvovo.raptor.structures.profiles.PassengerProfile;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PassengerRequestGenerator {

    /**
     * The seed is required: a missing property throws during class initialisation, and a
     * non-numeric value makes parseLong throw.
     */
    private static Random random = new Random(
            Long.parseLong(Optional.ofNullable(PropertyProvider.getInstance()
                            .getProperty("generator.seed"))
                    .orElseThrow(() -> new RuntimeException("Failed to load the property 'generator.seed' from application.properties."))));

    public static List<PassengerRequest> generateRequestsFromOutsideToCenter(City city, Set<TransportMode> allowedFirstMileModes) {
        BoundingBox cityBoundingBox = city.getBoundingBox();
        BoundingBox cityCenterBoundingBox = CityUtil.loadCityCenterBoundingBox(city.getName());

        // Load the yearly number of passengers and compute the requests per hour
        long yearlyPassengers = Long.parseLong(CityUtil.loadCityProperty(city.getName(), "yearly-passengers"));
        long dailyPassengers = yearlyPassengers / 365; // 365 days per year
        long hourlyPassengers = dailyPassengers / 24; // 24 hours per day

        // Load the daily number of incoming workers using PT and use such property to generate PRs only coming into the city
        long incomingWorkers = Long.parseLong(CityUtil.loadCityProperty(city.getName(), "daily-incoming-workers-using-pt"));

        // Used as a fraction rather than a percentage: it is multiplied by the total count in
        // determinePassengerProfile, so 0.3 marks the first 30 percent of ids.
        float lowVolumePassengerProfilesInPerc = Float.parseFloat(PropertyProvider.getInstance().getProperty("generator.passenger-profile.low-volume"));

        // Both bounds must be ISO-8601 local date-time text for LocalDateTime.parse to accept
        // them.
        LocalDateTime dateTimeFrom = LocalDateTime.parse(PropertyProvider.getInstance().getProperty("generator.departure-date-time-from"));
        LocalDateTime dateTimeTo = LocalDateTime.parse(PropertyProvider.getInstance().getProperty("generator.departure-date-time-to"));

        List<PassengerRequest> passengerRequests = new ArrayList<>();

        // One request is made per daily incoming worker, with ids running from 0 to
        // incomingWorkers - 1. Each request draws its origin first, then its destination, then its
        // time, and this call order fixes the random sequence.
        for (int i = 0; i < incomingWorkers; i++) {

            // Determine passenger profile
            PassengerProfile passengerProfile = determinePassengerProfile(i,
                    lowVolumePassengerProfilesInPerc,
                    incomingWorkers);

            // Generate a start point outside the center
            GPSLocation sourceLocation = getRandomLocationOutsideCenter(
                    cityBoundingBox,
                    cityCenterBoundingBox,
                    city.getTransformer());

            // Generate an end point inside the center
            GPSLocation targetLocation = getRandomLocationInsideCenter(
                    cityCenterBoundingBox,
                    city.getTransformer());

            // The destination is wrapped as a one-element list, since PassengerRequest takes a
            // list of targets.
            PassengerRequest passengerRequest =
                    new PassengerRequest(
                            i,
                            passengerProfile,
                            sourceLocation,
                            Collections.singletonList(targetLocation),
                            getRandomDateTimeBetween(dateTimeFrom, dateTimeTo),
                            allowedFirstMileModes);

            passengerRequests.add(passengerRequest);
        }

        return passengerRequests;
    }

    /**
     * Like generateRequestsFromOutsideToCenter, except that both endpoints lie in the center box
     * and the request count comes from generator.requests-in-center. The city bounding box is not
     * used for sampling here.
     */
    public static List<PassengerRequest> generateRequestsInCenter(City city, Set<TransportMode> allowedModes) {
        BoundingBox cityBoundingBox = city.getBoundingBox();
        BoundingBox cityCenterBoundingBox = CityUtil.loadCityCenterBoundingBox(city.getName());

        long numOfPassengerRequests = Long.parseLong(PropertyProvider.getInstance().getProperty("generator.requests-in-center"));

        float lowVolumePassengerProfilesInPerc = Float.parseFloat(PropertyProvider.getInstance().getProperty("generator.passenger-profile.low-volume"));

        LocalDateTime dateTimeFrom = LocalDateTime.parse(PropertyProvider.getInstance().getProperty("generator.departure-date-time-from"));
        LocalDateTime dateTimeTo = LocalDateTime.parse(PropertyProvider.getInstance().getProperty("generator.departure-date-time-to"));

        List<PassengerRequest> passengerRequests = new ArrayList<>();

        for (int i = 0; i < numOfPassengerRequests; i++) {

            // Determine passenger profile
            PassengerProfile passengerProfile = determinePassengerProfile(i,
                    lowVolumePassengerProfilesInPerc,
                    numOfPassengerRequests);

            // Origin and destination are drawn independently from the same center box.
            GPSLocation sourceLocation = getRandomLocationInsideCenter(
                    cityCenterBoundingBox,
                    city.getTransformer());

            GPSLocation targetLocation = getRandomLocationInsideCenter(
                    cityCenterBoundingBox,
                    city.getTransformer());

            PassengerRequest passengerRequest =
                    new PassengerRequest(
                            i,
                            passengerProfile,
                            sourceLocation,
                            Collections.singletonList(targetLocation),
                            getRandomDateTimeBetween(dateTimeFrom, dateTimeTo),
                            allowedModes);

            passengerRequests.add(passengerRequest);
        }

        return passengerRequests;
    }

    @NotNull
    public static PassengerProfile determinePassengerProfile(int passengerId, float lowVolumePassengerProfilesInPerc, long totalNumOfPassengers) {
        PassengerProfile passengerProfile;
        // The float product is truncated by the int cast. For example, 0.25 with 10 passengers
        // gives 2, so ids 0 and 1 get the low-volume profile and ids 2 to 9 get fuzzy dominance.
        if (passengerId < (int) (lowVolumePassengerProfilesInPerc * totalNumOfPassengers)) {
            passengerProfile = new LowVolumePassengerProfile();
        }
        else {
            passengerProfile = new FuzzyDominancePassengerProfile();
        }
        return passengerProfile;
    }

    private static GPSLocation getRandomLocationInsideCenter(@NotNull final BoundingBox cityCenterBoundingBox,
                                                             @NotNull final Transformer transformer) {
        return getRandomLocation(cityCenterBoundingBox, transformer);
    }

    /**
     * Uses rejection sampling: it redraws uniformly over the whole city box until a point falls
     * outside the center box. The expected number of draws therefore grows as the center covers
     * more of the city box.
     */
    private static GPSLocation getRandomLocationOutsideCenter(@NotNull final BoundingBox cityBoundingBox,
                                                              @NotNull final BoundingBox cityCenterBoundingBox,
                                                              @NotNull final Transformer transformer) {
        GPSLocation randomLocation;
        do {
            randomLocation = getRandomLocation(cityBoundingBox, transformer);
        } while (cityCenterBoundingBox.inside(randomLocation.getLonE6(), randomLocation.getLatE6()));
        return randomLocation;
    }

    private static GPSLocation getRandomLocation(@NotNull final BoundingBox cityBoundingBox,
                                                 @NotNull final Transformer transformer) {
        // Coordinates are microdegree integers. Latitude is drawn before longitude, and keeping
        // this order keeps seeded output reproducible.
        long latitudeE6 = generateRandomLong(cityBoundingBox.getMinLatE6(), cityBoundingBox.getMaxLatE6());
        long longitudeE6 = generateRandomLong(cityBoundingBox.getMinLonE6(), cityBoundingBox.getMaxLonE6());

        // The location is built from latitude and longitude in degrees, with elevation 0, and is
        // projected through the city's transformer.
        return GPSLocationTools.createGPSLocation(fromE6toCoord(latitudeE6), fromE6toCoord(longitudeE6), 0, transformer);
    }

    private static double fromE6toCoord(long coordE6) {
        // Converts microdegrees to degrees, for example 14420000 becomes 14.42.
        return coordE6 / 1000000d;
    }

    @NotNull
    private static LocalDateTime getRandomDateTimeBetween(@NotNull final LocalDateTime dateTimeFrom,
                                                          @NotNull final LocalDateTime dateTimeTo) {
        // Whole minutes only, so any leftover seconds in the window are dropped.
        long minutesBetween = ChronoUnit.MINUTES.between(dateTimeFrom, dateTimeTo);
        // The offset lies in [0, minutesBetween), so the departure is never the exact upper bound.
        // When both bounds are equal, it is always dateTimeFrom.
        long randomMins = generateRandomLong(0, minutesBetween);
        return dateTimeFrom.plusMinutes(randomMins);
    }

    public static long generateRandomLong(long leftLimit, long rightLimit) {
        // nextDouble is below 1 and the cast truncates, so results run from leftLimit to
        // rightLimit - 1, and equal limits return leftLimit. For example, limits 10 and 20 with a
        // draw of 0.95 give 10 + 9 = 19.
        return leftLimit + (long) (random.nextDouble() * (rightLimit - leftLimit));
    }

}
