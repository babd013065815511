/*
 * Entry point that loads the configured city and generates passenger requests travelling from
 * outside the city center into it. It then writes those requests as GeoJSON files of bounded size
 * into the generator output directory.
 */
package cz.alvovo.analyser.generator;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.common.OutputUtil;
import cz.alvovo.common.TransportMode;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class GeneratorMain {

    private static final Logger LOG = LogManager.getLogger(GeneratorMain.class);

    /**
     * Relative directory that is created at startup and used as the path prefix of every written
     * part file.
     */
    private static final String OUTPUT_DIR = "generator";

    /**
     * The city name property is lowercased before loading, so the property value's letter case
     * does not matter.
     */
    public static void main(String[] args) {
        // Load the city from application properties
        City city = CityUtil.loadCityFromProperties(PropertyProvider.getInstance()
                .getProperty("city.name")
                .toLowerCase());

        // Create the output dir if it does not exist
        OutputUtil.createDirIfNotExists(OUTPUT_DIR);

        // Load the currently allowed modes for RAPTOR to set the correct "allowed modes" for passenger requests
        Set<TransportMode> allowedModesForPassengerRequests = CityUtil.loadAllowedFirstMileModes();
        LOG.info("Loaded allowed modes for RAPTOR: " + allowedModesForPassengerRequests);

        // Generate passenger requests
        List<PassengerRequest> passengerRequests = PassengerRequestGenerator
                .generateRequestsFromOutsideToCenter(city, allowedModesForPassengerRequests);

        LOG.info("Passenger requests have been generated. Size: " + passengerRequests.size());

        // The city's name becomes part of each output file name.
        storePassengerRequestsByParts(passengerRequests, city.getName());
    }

    /**
     * The per-file size defaults to 1000 when the property is absent, and a non-numeric value
     * makes parseInt throw. An empty request list writes no files.
     */
    private static void storePassengerRequestsByParts(@NotNull final List<PassengerRequest> passengerRequests, @NotNull final String cityName) {
        // Load the value for the number of passenger request per one file
        int sizeOfPassengerRequestsPerFile = Integer.parseInt(Optional.ofNullable(PropertyProvider.getInstance()
                        .getProperty("generator.num-of-passenger-requests-per-file"))
                .orElse("1000"));

        // Parts are numbered from 1, and the number appears in the file name as "-partN".
        int partId = 1;
        int numOfStoredRequests = 0;
        while (numOfStoredRequests < passengerRequests.size()) {
            // The end index is clamped to the list size, so only the last part can be shorter. For
            // example, 2500 requests at 1000 per file give parts 1, 2 and 3 with sizes 1000, 1000
            // and 500, and each part's own size is written into its file name.
            List<PassengerRequest> partOfPassengerRequests = passengerRequests
                    .subList(numOfStoredRequests,
                            Math.min(numOfStoredRequests + sizeOfPassengerRequestsPerFile, passengerRequests.size()));

            // Save passenger requests
            GeoJSONMapper.writeGeoJson(OUTPUT_DIR + File.separator + "passenger-requests-" + cityName + "-" + partOfPassengerRequests.size() + "-part" + partId,
                    null, GeoJSONMapper.parsePassengerRequestsToGeoJson(partOfPassengerRequests), 0);

            LOG.info("Part " + partId + " of passenger requests saved to the folder: " + OUTPUT_DIR);

            partId++;
            // The counter advances by the full part size even after a short last part; the count
            // then reaches or exceeds the list size and the loop ends.
            numOfStoredRequests += sizeOfPassengerRequestsPerFile;
        }
    }

}
