package cz.alvovo.gtfs.structures;

import cz.alvovo.gtfs.io.csv.CsvConvert;

import java.time.LocalDate;

/**
 * One row of calendar_dates.txt. The exception type is 1 when the service is added on the date
 * and 2 when it is removed.
 */
public class GtfsCalendarDates {

    public String serviceId;
    @CsvConvert(converter = GtfsDateConverter.class)
    public LocalDate date;
    public int exceptionType;

    public GtfsCalendarDates() {
    }

    @Override
    public String toString() {
        return "GtfsCalendarDates{serviceId='" + serviceId + "', date=" + date + ", exceptionType="
                + exceptionType + '}';
    }
}
