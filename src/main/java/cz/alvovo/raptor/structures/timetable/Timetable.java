package cz.alvovo.raptor.structures.timetable;

import cz.alvovo.gtfs.structures.Gtfs;
import cz.alvovo.gtfs.structures.GtfsCalendar;
import cz.alvovo.gtfs.structures.GtfsCalendarDates;
import cz.alvovo.gtfs.structures.GtfsStopTimes;
import cz.alvovo.gtfs.structures.GtfsStops;
import cz.alvovo.gtfs.structures.GtfsTransfers;
import cz.alvovo.gtfs.structures.GtfsTrips;
import cz.alvovo.raptor.tools.TimeHelper;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * The RAPTOR timetable of a GTFS feed. It covers every day on which the feed's calendar runs a
 * service: each GTFS trip gives one Trip per day its service runs. Times are in seconds from
 * midnight of the start date, the first service day.
 */
public class Timetable implements Serializable {

    private static final long serialVersionUID = -2906005542935424565L;

    private final LocalDate startDate;
    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final Map<String, Route> routes = new LinkedHashMap<>();

    public Timetable(@NotNull Gtfs gtfs) {
        for (GtfsStops gtfsStop : gtfs.getStops().values()) {
            stops.put(gtfsStop.stopId, new Stop(gtfsStop.stopId, gtfsStop.stopName, gtfsStop.stopLat, gtfsStop.stopLon));
        }

        Map<String, Set<LocalDate>> serviceDays = collectServiceDays(gtfs);
        this.startDate = serviceDays.values().stream()
                .flatMap(Set::stream)
                .min(Comparator.naturalOrder())
                .orElseThrow(() -> new RuntimeException("The GTFS calendar runs no service on any day."));

        // Trips of one GTFS route with the same stop sequence share a RAPTOR route.
        Map<List<String>, Route> routesByStopSequence = new HashMap<>();
        for (GtfsTrips gtfsTrip : gtfs.getTrips().values()) {
            List<GtfsStopTimes> stopTimes = gtfs.getStopTimes().get(gtfsTrip.tripId);
            List<String> key = new ArrayList<>(Trip.extractStopIds(stopTimes));
            key.add(0, gtfsTrip.routeId);
            Route route = routesByStopSequence.computeIfAbsent(key, k -> createRoute(gtfsTrip.routeId, stopTimes));
            for (LocalDate day : serviceDays.getOrDefault(gtfsTrip.serviceId, Set.of())) {
                route.getTrips().add(new Trip(gtfsTrip.tripId, TimeHelper.secondsBetween(startDate, day), route, stopTimes));
            }
        }
        // McRaptor's binary search needs the trips sorted by departure.
        for (Route route : routes.values()) {
            route.getTrips().sort(Comparator.comparingInt(trip -> trip.getDepartureAtStop(0)));
        }

        for (GtfsTransfers gtfsTransfer : gtfs.getTransfers()) {
            Stop sourceStop = stops.get(gtfsTransfer.fromStopId);
            sourceStop.addTransfer(new Transfer(sourceStop, stops.get(gtfsTransfer.toStopId), gtfsTransfer.minTransferTime));
        }
    }

    private Route createRoute(String routeId, List<GtfsStopTimes> stopTimes) {
        List<Stop> routeStops = new ArrayList<>();
        for (GtfsStopTimes stopTime : stopTimes) {
            routeStops.add(stops.get(stopTime.stopId));
        }
        Route route = new Route(routeId, routeStops);
        for (int i = 0; i < routeStops.size(); i++) {
            routeStops.get(i).addRoute(route, i);
        }
        routes.put(routeId + "#" + routes.size(), route);
        return route;
    }

    /**
     * The days of each service: the weekdays of calendar.txt within its dates, with the days that
     * calendar_dates.txt adds (exception type 1) and without those it removes (2).
     */
    private static Map<String, Set<LocalDate>> collectServiceDays(Gtfs gtfs) {
        Map<String, Set<LocalDate>> serviceDays = new HashMap<>();
        for (GtfsCalendar calendar : gtfs.getCalendars().values()) {
            int[] runsOnDay = {calendar.monday, calendar.tuesday, calendar.wednesday, calendar.thursday,
                    calendar.friday, calendar.saturday, calendar.sunday};
            Set<LocalDate> days = serviceDays.computeIfAbsent(calendar.serviceId, k -> new TreeSet<>());
            for (LocalDate day = calendar.startDate; !day.isAfter(calendar.endDate); day = day.plusDays(1)) {
                if (runsOnDay[day.getDayOfWeek().getValue() - 1] == 1) {
                    days.add(day);
                }
            }
        }
        for (GtfsCalendarDates calendarDate : gtfs.getCalendarDates()) {
            Set<LocalDate> days = serviceDays.computeIfAbsent(calendarDate.serviceId, k -> new TreeSet<>());
            if (calendarDate.exceptionType == 1) {
                days.add(calendarDate.date);
            } else if (calendarDate.exceptionType == 2) {
                days.remove(calendarDate.date);
            }
        }
        return serviceDays;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    /**
     * Stops by their GTFS stop id.
     */
    public Map<String, Stop> getStops() {
        return stops;
    }

    public Map<String, Route> getRoutes() {
        return routes;
    }
}
