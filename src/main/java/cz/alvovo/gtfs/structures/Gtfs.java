package cz.alvovo.gtfs.structures;

import cz.alvovo.gtfs.io.csv.CsvImporter;
import cz.alvovo.gtfs.io.imp.ObjectImportException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A GTFS feed read from an unzipped folder. Maps keep the order of the files. The returned maps
 * and lists are read-only views; the feed is changed only by {@link #removeStops(Predicate)} and
 * {@link #removeIllegalElements()}.
 */
public class Gtfs {

    private static final Logger LOG = LogManager.getLogger(Gtfs.class);

    private final Map<String, GtfsStops> stops = new LinkedHashMap<>();
    private final Map<String, GtfsRoutes> routes = new LinkedHashMap<>();
    private final Map<String, GtfsTrips> trips = new LinkedHashMap<>();
    private final Map<String, List<GtfsStopTimes>> stopTimes = new LinkedHashMap<>();
    private final Map<String, GtfsCalendar> calendars = new LinkedHashMap<>();
    private final List<GtfsCalendarDates> calendarDates = new ArrayList<>();
    private final List<GtfsTransfers> transfers = new ArrayList<>();

    private Gtfs() {
    }

    /**
     * Reads stops.txt, routes.txt, trips.txt, stop_times.txt and calendar.txt, and
     * calendar_dates.txt and transfers.txt where present. A later row with the same id replaces an
     * earlier one.
     *
     * @throws ObjectImportException if a required file is missing or a file can't be read
     */
    @NotNull
    public static Gtfs parseFolder(@NotNull String folderPath) throws ObjectImportException {
        Path folder = Paths.get(folderPath);
        if (!Files.isDirectory(folder)) {
            throw new ObjectImportException("GTFS folder '" + folderPath + "' does not exist.");
        }
        Gtfs gtfs = new Gtfs();

        for (GtfsStops stop : read(folder, "stops.txt", GtfsStops.class, true)) {
            gtfs.stops.put(stop.stopId, stop);
        }
        for (GtfsRoutes route : read(folder, "routes.txt", GtfsRoutes.class, true)) {
            gtfs.routes.put(route.routeId, route);
        }
        for (GtfsTrips trip : read(folder, "trips.txt", GtfsTrips.class, true)) {
            gtfs.trips.put(trip.tripId, trip);
        }
        for (GtfsStopTimes stopTime : read(folder, "stop_times.txt", GtfsStopTimes.class, true)) {
            gtfs.stopTimes.computeIfAbsent(stopTime.tripId, k -> new ArrayList<>()).add(stopTime);
        }
        Comparator<GtfsStopTimes> bySequence = Comparator.comparingInt(stopTime -> stopTime.stopSequence);
        for (List<GtfsStopTimes> tripStopTimes : gtfs.stopTimes.values()) {
            tripStopTimes.sort(bySequence);
        }
        for (GtfsCalendar calendar : read(folder, "calendar.txt", GtfsCalendar.class, true)) {
            gtfs.calendars.put(calendar.serviceId, calendar);
        }
        gtfs.calendarDates.addAll(read(folder, "calendar_dates.txt", GtfsCalendarDates.class, false));
        gtfs.transfers.addAll(read(folder, "transfers.txt", GtfsTransfers.class, false));
        return gtfs;
    }

    private static <T> List<T> read(Path folder, String fileName, Class<T> type, boolean required)
            throws ObjectImportException {
        Path file = folder.resolve(fileName);
        if (!Files.isRegularFile(file)) {
            if (required) {
                throw new ObjectImportException("Required GTFS file '" + file + "' is missing.");
            }
            return Collections.emptyList();
        }
        List<T> rows = CsvImporter.importFile(file, type);
        LOG.debug("Read {} rows from {}", rows.size(), file);
        return rows;
    }

    /**
     * Stops keyed by stop_id.
     */
    @NotNull
    public Map<String, GtfsStops> getStops() {
        return Collections.unmodifiableMap(stops);
    }

    /**
     * Routes keyed by route_id.
     */
    @NotNull
    public Map<String, GtfsRoutes> getRoutes() {
        return Collections.unmodifiableMap(routes);
    }

    /**
     * Trips keyed by trip_id.
     */
    @NotNull
    public Map<String, GtfsTrips> getTrips() {
        return Collections.unmodifiableMap(trips);
    }

    /**
     * Stop times keyed by trip_id, each list sorted by stop sequence.
     */
    @NotNull
    public Map<String, List<GtfsStopTimes>> getStopTimes() {
        return Collections.unmodifiableMap(stopTimes);
    }

    /**
     * Rows of calendar.txt keyed by service_id.
     */
    @NotNull
    public Map<String, GtfsCalendar> getCalendars() {
        return Collections.unmodifiableMap(calendars);
    }

    /**
     * Rows of calendar_dates.txt; empty when the file is absent.
     */
    @NotNull
    public List<GtfsCalendarDates> getCalendarDates() {
        return Collections.unmodifiableList(calendarDates);
    }

    /**
     * Rows of transfers.txt; empty when the file is absent.
     */
    @NotNull
    public List<GtfsTransfers> getTransfers() {
        return Collections.unmodifiableList(transfers);
    }

    /**
     * Removes the stops that match. Elements referring to them stay until
     * {@link #removeIllegalElements()}.
     */
    public void removeStops(@NotNull Predicate<GtfsStops> predicate) {
        int before = stops.size();
        stops.values().removeIf(predicate);
        LOG.info("Removed {} of {} stops.", before - stops.size(), before);
    }

    /**
     * Makes the feed consistent: drops stop times of unknown stops or trips; trips with fewer than
     * two stop times or with an unknown route or service, together with their stop times; routes
     * without trips; and transfers naming an unknown stop.
     */
    public void removeIllegalElements() {
        // Stop times of unknown stops.
        int removedStopTimes = 0;
        for (List<GtfsStopTimes> tripStopTimes : stopTimes.values()) {
            int before = tripStopTimes.size();
            tripStopTimes.removeIf(stopTime -> !stops.containsKey(stopTime.stopId));
            removedStopTimes += before - tripStopTimes.size();
        }

        // Stop times of unknown trips.
        Iterator<Map.Entry<String, List<GtfsStopTimes>>> stopTimesIterator = stopTimes.entrySet().iterator();
        while (stopTimesIterator.hasNext()) {
            Map.Entry<String, List<GtfsStopTimes>> entry = stopTimesIterator.next();
            if (!trips.containsKey(entry.getKey())) {
                removedStopTimes += entry.getValue().size();
                stopTimesIterator.remove();
            }
        }

        // Trips that are too short or have an unknown route or service, with their stop times.
        Set<String> serviceIds = new HashSet<>(calendars.keySet());
        for (GtfsCalendarDates calendarDate : calendarDates) {
            serviceIds.add(calendarDate.serviceId);
        }
        int removedTrips = 0;
        Iterator<GtfsTrips> tripIterator = trips.values().iterator();
        while (tripIterator.hasNext()) {
            GtfsTrips trip = tripIterator.next();
            List<GtfsStopTimes> tripStopTimes = stopTimes.get(trip.tripId);
            if (tripStopTimes == null || tripStopTimes.size() < 2
                    || !routes.containsKey(trip.routeId) || !serviceIds.contains(trip.serviceId)) {
                if (tripStopTimes != null) {
                    removedStopTimes += tripStopTimes.size();
                    stopTimes.remove(trip.tripId);
                }
                tripIterator.remove();
                removedTrips++;
            }
        }

        // Routes without trips.
        Set<String> usedRouteIds = new HashSet<>();
        for (GtfsTrips trip : trips.values()) {
            usedRouteIds.add(trip.routeId);
        }
        int routesBefore = routes.size();
        routes.keySet().retainAll(usedRouteIds);
        int removedRoutes = routesBefore - routes.size();

        // Transfers naming an unknown stop.
        int transfersBefore = transfers.size();
        transfers.removeIf(transfer -> !stops.containsKey(transfer.fromStopId) || !stops.containsKey(transfer.toStopId));
        int removedTransfers = transfersBefore - transfers.size();

        LOG.info("Removed {} stop times, {} trips, {} routes and {} transfers.",
                removedStopTimes, removedTrips, removedRoutes, removedTransfers);
    }

    private int countStopTimes() {
        int count = 0;
        for (List<GtfsStopTimes> tripStopTimes : stopTimes.values()) {
            count += tripStopTimes.size();
        }
        return count;
    }

    @Override
    public String toString() {
        return "Gtfs{stops=" + stops.size() + ", routes=" + routes.size() + ", trips=" + trips.size()
                + ", stopTimes=" + countStopTimes() + ", calendars=" + calendars.size()
                + ", calendarDates=" + calendarDates.size() + ", transfers=" + transfers.size() + '}';
    }
}
