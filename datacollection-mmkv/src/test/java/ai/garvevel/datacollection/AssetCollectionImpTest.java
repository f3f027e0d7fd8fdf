/*
 * Each test gets a collector from a builder with cacheCount 2 and a callback that records the
 * reported record names, and initializes it on the test application. The tests seed numbered
 * tables directly through MMKVUtils. They then check which record counts as oldest, that
 * forceReport discards an empty table, and that a second collector carries on with the table the
 * first one was filling.
 */
package ai.garvevel.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.garvevel.datacollection.api.IAssetCollect;
import ai.garvevel.datacollection.api.IShouldReportCallback;
import ai.garvevel.datacollection.mmkv.utils.MMKVUtils;
import ai.garvevel.datacollection.model.LocationData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the MMKV collector, loaded as AssetCollectConfig.Builder loads it. */
@RunWith(RobolectricTestRunner.class)
public class AssetCollectionImpTest {
  private final List<String> reportedNames = new ArrayList<>();
  private IAssetCollect collector;

  @Before
  public void setUp() {
    collector = newCollector();
  }

  /**
   * Called a second time in a test to act as a restart: a fresh collector over the same stored
   * data, reporting into the same list.
   */
  private IAssetCollect newCollector() {
    IAssetCollect collector = AssetCollectConfig.builder().cacheCount(2).shouldReportCallback(new IShouldReportCallback() {
      @Override
      public void shouldReport(String recordName, List<LocationData> locationDataList) {
        reportedNames.add(recordName);
      }
    }).build().getAssetCollect();
    collector.init(RuntimeEnvironment.getApplication());
    return collector;
  }

  private static LocationData point(long timeStamp) {
    return new LocationData.Builder().setTimeStamp(timeStamp).build();
  }

  @Test
  public void theOldestRecordIsTheLowestTableNumber() {
    MMKVUtils.saveAssetData(10, point(10));
    // Table 10 is written before table 9, so the expected "9" shows that age comes from the table
    // number, not from the order of writing.
    MMKVUtils.saveAssetData(9, point(9));

    assertEquals("9", collector.getLastUnUploadRecordData().getRecordName());
  }

  @Test
  public void forceReportDropsAnEmptyListedTableInsteadOfReportingIt() {
    // Table 4 is listed with no point saved in it. forceReport(false) is expected to report
    // nothing and to leave no pending tables.
    MMKVUtils.insertRecord(4);

    collector.forceReport(false);

    assertTrue(reportedNames.isEmpty());
    assertEquals(0, collector.getUnUploadedDataSize());
  }

  @Test
  public void theCountOfTheTableBeingFilledSurvivesARestart() {
    collector.write(point(1));
    collector.write(point(2));

    // Table 0 already holds two points, which is the cacheCount, so the new collector must know
    // that and open table 1. That gives 2 pending tables, with the oldest still at two points
    // rather than three.
    newCollector().write(point(3));

    assertEquals(2, collector.getUnUploadedDataSize());
    assertEquals(2, collector.getLastUnUploadRecordData().getLocationData().size());
  }
}
