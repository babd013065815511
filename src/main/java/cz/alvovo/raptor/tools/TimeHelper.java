package cz.alvovo.raptor.tools;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Conversions between timetable seconds (from midnight of the timetable start date) and dates,
 * times and HH:MM:SS strings. Hours may pass 24, as GTFS times after midnight do.
 */
public class TimeHelper {

    public static LocalDateTime getDateTime(LocalDate startDate, int seconds) {
        return startDate.atStartOfDay().plusSeconds(seconds);
    }

    /**
     * "25:10:00" gives 90600. A value that is not three numbers separated by ':' throws
     * NumberFormatException.
     */
    public static int getTimeInSeconds(String time) {
        String[] split = time.trim().split(":");
        if (split.length != 3) {
            throw new NumberFormatException("Time '" + time + "' is not in the HH:MM:SS format.");
        }
        return Integer.parseInt(split[0]) * 3600 + Integer.parseInt(split[1]) * 60 + Integer.parseInt(split[2]);
    }

    public static int secondsBetween(LocalDate from, LocalDate to) {
        return (int) ChronoUnit.SECONDS.between(from.atStartOfDay(), to.atStartOfDay());
    }

    /**
     * Replaces HH, mm and ss in the pattern; the hours are not wrapped, so 90600 gives 25:10:00.
     */
    public static String formatTime(int seconds, String pattern) {
        return pattern
                .replace("HH", String.format("%02d", seconds / 3600))
                .replace("mm", String.format("%02d", seconds % 3600 / 60))
                .replace("ss", String.format("%02d", seconds % 60));
    }
}
