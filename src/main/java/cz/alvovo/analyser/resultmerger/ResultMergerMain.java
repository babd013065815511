/*
 * Entry point that merges the plan result files into one GeoJSON and writes it out. A
 * trip-segment-volume merge exists as a second routine, but main runs only the plan merge.
 */
package cz.alvovo.analyser.resultmerger;

import mil.nga.sf.geojson.GeoJsonObject;

public class ResultMergerMain {

  public static void main(String[] args) {
    mergePlans();
  }

  private static void mergeTripSegmentVolumes() {
    ResultMerger resultMerger = new ResultMerger();
    GeoJsonObject mergedResults = resultMerger.mergeTripSegmentVolumesFromFolderToOneGeoJson();
    // Written under the merged-results name with the current time.
    ResultMergerUtils.outputMergedResults(mergedResults);
  }

  private static void mergePlans() {
    ResultMerger resultMerger = new ResultMerger();
    GeoJsonObject mergedResults = resultMerger.mergePlansFolderToOneGeoJson();
    ResultMergerUtils.outputMergedResults(mergedResults);
  }
}
