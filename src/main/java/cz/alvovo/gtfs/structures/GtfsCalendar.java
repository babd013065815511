/*
 * Holds one calendar.txt row read by CsvImporter into public fields, with the weekday flags as int
 * and start_date and end_date turned into LocalDate by GtfsDateConverter.
 */
package cz.alvovo.gtfs.structures;

import cz.alvovo.gtfs.io.csv.CsvConvert;

import java.time.LocalDate;

/**
 * One row of calendar.txt. A weekday field is 1 when the service runs on that day, else 0.
 */
public class GtfsCalendar {

    public String serviceId;
    public int monday;
    public int tuesday;
    public int wednesday;
    public int thursday;
    public int friday;
    public int saturday;
    public int sunday;
    @CsvConvert(converter = GtfsDateConverter.class)
    public LocalDate startDate;
    @CsvConvert(converter = GtfsDateConverter.class)
    public LocalDate endDate;

    public GtfsCalendar() {
    }

    @Override
    public String toString() {
        // The weekday flags are joined without separators, so a weekday-only service prints
        // days=1111100.
        return "GtfsCalendar{serviceId='" + serviceId + "', days=" + monday + tuesday + wednesday + thursday
                + friday + saturday + sunday + ", startDate=" + startDate + ", endDate=" + endDate + '}';
    }
}
