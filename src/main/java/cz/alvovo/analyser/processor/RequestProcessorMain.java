/*
 * Command-line entry point: it reads the city name from the properties and creates a new output
 * directory. It loads requests from the path in the first argument, or from the city properties
 * when no argument is given. It then plans every request and writes the selected plans as GeoJSON.
 */
package cz.alvovo.analyser.processor;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.common.OutputUtil;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.raptor.structures.plan.Plan;

import java.io.File;
import java.util.List;

public class RequestProcessorMain {

  public static void main(String[] args) {
    String requestsFilepath = null;
    if (args.length > 0) {
      requestsFilepath = args[0];
    }

    // The name is lower-cased before it is used both to load the city and to name the output
    // directory.
    String cityName = PropertyProvider.getInstance().getProperty("city.name").toLowerCase();
    City city = CityUtil.loadCityFromProperties(cityName);
    String outputDirPath = OutputUtil.createNewOutputDir(cityName);

    RequestProcessor requestProcessor = new RequestProcessor(city);
    List<PassengerRequest> passengerRequests = requestProcessor.loadRequestsFromFile(requestsFilepath);
    List<Plan> selectedPlans = requestProcessor.processRequests(passengerRequests);

    GeoJSONMapper.writeGeoJson(outputDirPath + File.separator + "selected-plans-", null, GeoJSONMapper.parsePlansToGeoJson(selectedPlans));
  }

}
