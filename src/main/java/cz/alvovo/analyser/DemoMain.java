/*
 * Runs one demo from end to end. Passenger requests are read from the file given as the first
 * argument, planned, and written out as GeoJSON. The selected plans are then analysed as the
 * before-POC case and their KPIs written. Finally the trip-segment comparison runs with an empty
 * after-POC map.
 */
package cz.alvovo.analyser;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.processor.RequestProcessor;
import cz.alvovo.analyser.structures.AnalysisResult;
import cz.alvovo.analyser.structures.AnalysisType;
import cz.alvovo.analyser.structures.PassengerRequest;
import cz.alvovo.common.OutputUtil;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.raptor.structures.plan.Plan;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class DemoMain {
    public static void main(String[] args) {
        // Stays null when no argument is given and is passed on unchanged.
        String requestsFilepath = null;
        if (args.length > 0) {
            requestsFilepath = args[0];
        }

        // The lower-cased name is used both to load the city and to name the output directory.
        String cityName = PropertyProvider.getInstance().getProperty("city.name").toLowerCase();
        City city = CityUtil.loadCityFromProperties(cityName);
        String outputDirPath = OutputUtil.createNewOutputDir(cityName);

        RequestProcessor requestProcessor = new RequestProcessor(city);
        List<PassengerRequest> passengerRequests = requestProcessor.loadRequestsFromFile(requestsFilepath);
        List<Plan> selectedPlans = requestProcessor.processRequests(passengerRequests);
        GeoJSONMapper.writeGeoJson(
                outputDirPath + File.separator + "selected-plans-",
                null,
                GeoJSONMapper.parsePlansToGeoJson(selectedPlans)
        );

        Analyser analyser = new Analyser(city);

        AnalysisType type = AnalysisType.BEFORE_POC;
        AnalysisResult analysisResult = analyser.analysePlans(outputDirPath, selectedPlans, type);
        // The KPIs go to a path named kpi inside the same output directory.
        OutputUtil.outputNetworkKpi(analysisResult.getNetworkKpi(), type, outputDirPath + File.separator + "kpi");
        // For demo purpose using an empty HashMap instead of afterPocTripSegmEntries
        analyser.analyzeTripSegmentsBeforeAndAfterPoc(outputDirPath, analysisResult.getTripSegmentVolumes(), new HashMap<>());
    }
}
