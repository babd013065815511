/*
 * Formats elapsed times, creates a per-run output folder under a city folder, and logs network KPI
 * figures before writing them to a pretty-printed JSON file. createNewOutputDir creates the city
 * folder first, then a timestamped subfolder inside it, and returns the subfolder path for later
 * writes. outputNetworkKpi passes the KPI object on to writeJson, which adds a random suffix to
 * the file name so repeated writes do not collide.
 */
package cz.alvovo.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import cz.alvovo.analyser.kpis.NetworkKpi;
import cz.alvovo.analyser.structures.AnalysisType;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class OutputUtil {

    private static final Logger LOG = LogManager.getLogger(OutputUtil.class);

    @NotNull
    public static String formatMillis(long elapsedMs) {
        // Minutes are whole minutes, and seconds are the remainder after converting those minutes
        // back to seconds; for example, 125000 ms gives 2 min and 125 - 120 = 5 sec.
        return String.format(
                "%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(elapsedMs),
                TimeUnit.MILLISECONDS.toSeconds(elapsedMs)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMs))
        );
    }

    @NotNull
    public static String createNewOutputDir(@NotNull String cityName) {
        createDirIfNotExists(cityName);
        // Both paths are relative to the working directory, so the city folder is created there.
        String programRunDirPath = cityName + File.separator + generateProgramRunDirName();
        createDirIfNotExists(programRunDirPath);
        return programRunDirPath;
    }

    @NotNull
    private static String generateProgramRunDirName() {
        // The name is the year, then the day of the month, then the month number without padding,
        // then the time to the second. Two runs started in the same second get the same name and
        // share one folder, because an existing folder is reused.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-dd-M--HH-mm-ss"));
    }

    public static void createDirIfNotExists(@NotNull String dirPath) {
        File dir = new File(dirPath);
        // If the path already exists, even as a plain file, nothing is created. A failed mkdirs is
        // only logged, so callers go on and may fail later when they write.
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            if (!result) {
                LOG.error("Failed to create a folder '" + dirPath + "'.");
            }
        }
    }

    public static void outputNetworkKpi(@NotNull NetworkKpi networkKpi, @NotNull AnalysisType type, String filepath) {
        LOG.info("Total duration in seconds: " + networkKpi.getTotalDurationInS());
        // The casts to long truncate; for example, 5400 s logs 90 minutes and 1 hour.
        LOG.info("Total duration in minutes: " + (long) (networkKpi.getTotalDurationInS() / 60d));
        LOG.info("Total duration in hours: " + (long) (networkKpi.getTotalDurationInS() / 3600d));
        LOG.info("Total num of computed plans: " + networkKpi.getNumOfPlans());
        // The cast to float makes this float division, so zero plans logs Infinity or NaN instead
        // of throwing.
        LOG.info("Avg duration per plan in seconds: " + (float) networkKpi.getTotalDurationInS() / networkKpi.getNumOfPlans());
        LOG.info("Avg duration per plan in minutes: " + (float) networkKpi.getTotalDurationInS() / networkKpi.getNumOfPlans() / 60d);
        LOG.info("Num of trip segments with inconvenient volume: " + networkKpi.getNumOfTripSegmentWithInconvenientVolume());
        // The type's string form is appended to the path with no separator, and writeJson then
        // adds a random suffix and ".json".
        writeJson(filepath + type, networkKpi);
    }

    public static void writeJson(String fileNamePrefix, Object object) {
        // Six random alphanumeric characters keep repeated writes with the same prefix from
        // overwriting each other; a write failure is thrown to the caller.
        String randomString = RandomStringUtils.randomAlphanumeric(6);
        ObjectMapper objectMapper = new ObjectMapper();
        // The relative prefix resolves against the working directory.
        File file = new File(fileNamePrefix + randomString + ".json");
        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, object);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write an object to json file.", e);
        }
    }

}
