/*
 * Merges the trip-segment volume files of a fixed folder into one GeoJSON collection. It then
 * checks that features with the same trip and stop pair collapse into one feature whose volume is
 * the sum.
 */
package cz.alvovo.analyser.resultmerger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;

import org.junit.jupiter.api.Test;

class ResultMergerTest {

    @Test
    void mergeTripSegmentVolumesSumsVolumesOfTheSameSegmentAcrossFiles() {
        List<Feature> features = ((FeatureCollection) new ResultMerger()
                .mergeTripSegmentVolumesFromFolderToOneGeoJson()).getFeatures();
        // Collectors.toMap throws on a repeated key, so building this map also proves that no
        // segment appears twice in the merged output.
        Map<String, Long> volumes = features.stream().collect(Collectors.toMap(
                f -> f.getProperties().get("gtfsTripId") + ":" + f.getProperties().get("fromStopId")
                        + ":" + f.getProperties().get("toStopId"),
                f -> ((Number) f.getProperties().get("volume")).longValue()));

        // BEFORE_POC: 9 segments, volumes summing to 10; AFTER_POC: 12 segments of volume 1.
        assertEquals(12, features.size());
        assertEquals(12, volumes.size());
        // 10 + 12 = 22, so no volume is lost, and 12 distinct keys mean every before-segment also
        // occurs after.
        assertEquals(22, volumes.values().stream().mapToLong(Long::longValue).sum());
        // 3 is 2 from the before file plus 1 from the after file. Segments with volume 1, such as
        // C-0-5 and 22-1-6, occur in the after file only.
        assertEquals(3, volumes.get("22-0-4:S7:S8"));
        assertEquals(2, volumes.get("C-1-5:S3:S2"));
        assertEquals(1, volumes.get("C-0-5:S1:S2"));
        assertEquals(1, volumes.get("22-1-6:S3:S8"));
    }
}
