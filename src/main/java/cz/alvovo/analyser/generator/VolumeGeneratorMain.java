package cz.alvovo.analyser.generator;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.common.property.PropertyProvider;

import java.util.List;
import java.util.Map;

public class VolumeGeneratorMain {

    /**
     * Writes each segment's load ratio, keyed by trip id, from stop and to stop, to
     * passenger-volumes.csv.
     */
    public static void main(String[] args) {
        // Load the city from application properties
        City city = CityUtil.loadCityFromProperties(PropertyProvider.getInstance()
                .getProperty("city.name")
                .toLowerCase());

        // Load the number of transported passengers per trip segment
        Map<TripSegment, Long> tripSegmentVolumes = CityUtil.loadTripSegmentVolumes(city);

        // Transform the trip segment volumes to percentages
        Map<List<String>, Float> passengerVolumes = PassengerVolumeGenerator.generatePassengerVolume(city, tripSegmentVolumes);

        // Output the passenger volumes to a file
        CityUtil.outputPassengerVolumes("passenger-volumes.csv", passengerVolumes);
    }

}
