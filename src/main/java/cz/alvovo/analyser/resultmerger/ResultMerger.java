/*
 * Merges result files that several runs wrote as separate GeoJSON into one GeoJSON object. Each
 * method reads the input directory from its own property and loads the city named by city.name.
 * Plan merging rebuilds the timetable from GTFS, so each plan feature can be turned back into a
 * Plan with real stops and trips. Volume merging sums the volumes per trip segment. It then places
 * each segment using stop coordinates taken straight from GTFS.
 */
package cz.alvovo.analyser.resultmerger;

import cz.alvovo.analyser.cities.City;
import cz.alvovo.analyser.cities.CityUtil;
import cz.alvovo.analyser.cities.TripSegment;
import cz.alvovo.common.geojson.GeoJSONMapper;
import cz.alvovo.common.property.PropertyProvider;
import cz.alvovo.gtfs.structures.GtfsStops;
import cz.alvovo.raptor.structures.plan.Plan;
import cz.alvovo.raptor.structures.timetable.Timetable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mil.nga.sf.geojson.GeoJsonObject;
import mil.nga.sf.geojson.Position;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ResultMerger {

  private static final Logger LOG = LogManager.getLogger(ResultMerger.class);

  @NotNull
  public GeoJsonObject mergePlansFolderToOneGeoJson() {
    List<GeoJsonObject> resultList = ResultMergerUtils.loadResultsFromFiles(PropertyProvider.getInstance().getProperty("merger.input.plans.dir-path"));

    City city = CityUtil.loadCityFromProperties(PropertyProvider.getInstance().getProperty("city.name").toLowerCase());
    // Needed by mergePlans to resolve stop ids and trip keys found in the files.
    Timetable timetable = new Timetable(CityUtil.loadGTFS(city));

    LOG.info("Merging plans...");
    List<Plan> plans = ResultMergerUtils.mergePlans(resultList, timetable);
    LOG.info("Plans has been merged.");

    return GeoJSONMapper.parsePlansToGeoJson(plans);
  }

  @NotNull
  public GeoJsonObject mergeTripSegmentVolumesFromFolderToOneGeoJson() {
    List<GeoJsonObject> resultList = ResultMergerUtils.loadResultsFromFiles(PropertyProvider.getInstance().getProperty("merger.input.trip-segment-volumes.dir-path"));

    City city = CityUtil.loadCityFromProperties(PropertyProvider.getInstance().getProperty("city.name").toLowerCase());
    Map<String, GtfsStops> gtfsStops = CityUtil.loadGTFS(city).getStops();
    // GeoJSON positions put longitude before latitude, so stopLon goes first; the keys are GTFS
    // stop ids.
    Map<String, Position> positionsByStopId = gtfsStops.entrySet().stream()
            .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    e -> new Position(Double.valueOf(e.getValue().stopLon), Double.valueOf(e.getValue().stopLat)))
            );

    // Identical trip segments found in different files are summed into one entry.
    Map<TripSegment, Long> mergedTripSegments = ResultMergerUtils.mergeTripSegmentVolumes(resultList);

    return GeoJSONMapper.parseTripSegmentsVolumeToGeoJson(mergedTripSegments, positionsByStopId);
  }

}
