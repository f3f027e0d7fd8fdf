/*
 * Drives the static NBAssetData entry points using the collector that the builder loads, a
 * callback that records each reported record name with its points, and a main looper moved forward
 * by idleSeconds for timed work. NBAssetData keeps static state, so tearDown stops tracking,
 * removes queued retries from failedReportHandler, clears the config and the reporting flag, and
 * turns off debug and the log intercept. The tests cover settings handover, restart, table
 * rotation and the maxCacheCount limit, periodic reporting, failure retries, cache cleanup and
 * debug logging.
 */
package ai.garvevel.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.datacollection.api.IAssetCollect;
import ai.garvevel.datacollection.api.IShouldReportCallback;
import ai.garvevel.datacollection.mmkv.utils.MMKVUtils;
import ai.garvevel.datacollection.model.LocationData;
import ai.garvevel.datacollection.model.UnReportLocationData;
import ai.garvevel.datacollection.utils.NBAssetLogUtil;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The jobs a host app does through NBAssetData, with the collector that the builder loads. */
@RunWith(RobolectricTestRunner.class)
public class NBAssetDataTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> reportedNames = new ArrayList<>();
  private final List<List<LocationData>> reportedPoints = new ArrayList<>();
  private final IShouldReportCallback callback = new IShouldReportCallback() {
    @Override
    public void shouldReport(String recordName, List<LocationData> locationDataList) {
      reportedNames.add(recordName);
      reportedPoints.add(locationDataList);
    }
  };

  @After
  public void tearDown() {
    NBAssetData.stopTracking();
    NBAssetData.failedReportHandler.removeCallbacksAndMessages(null);
    NBAssetData.assetCollectConfig = null;
    NBAssetData.isReporting = false;
    NBAssetData.debug(false);
    NBAssetLogUtil.setIntercept(null);
  }

  /**
   * Every config uses a 30-second interval and the recording callback. As the rotation test shows,
   * cacheCount is the number of points per table and maxCacheCount the number of tables kept.
   */
  private AssetCollectConfig config(int cacheCount, int maxCacheCount) {
    return AssetCollectConfig.builder().cacheCount(cacheCount).maxCacheCount(maxCacheCount)
        .interval(30).shouldReportCallback(callback).build();
  }

  private static LocationData point(double lat, double lon, long timeStamp) {
    return new LocationData.Builder().setLocation(new LocationData.SimpleLocation(lat, lon))
        .setTimeStamp(timeStamp).build();
  }

  /**
   * Moves the main looper's clock forward, running every handler message that falls due within the
   * given seconds.
   */
  private static void idleSeconds(long seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private static UnReportLocationData oldest() {
    return NBAssetData.getLastUnUploadedData();
  }

  @Test
  public void configureHandsTheLoadedCollectorItsSettings() {
    AssetCollectConfig config = config(2, 3);
    IAssetCollect collector = config.getAssetCollect();

    assertTrue(collector instanceof AssetCollectionImp);
    assertEquals(2, collector.getCacheCount());
    assertEquals(3, collector.getMaxCacheCount());
    assertSame(callback, collector.getShouldReportCallback());
    assertEquals(30000, config.getInterval());
  }

  @Test
  public void startUpGoesOnInTheSameTableAndReportsLeftOverDataAfterTenSeconds() {
    NBAssetData.init(context, config(3, 10));
    NBAssetData.collect(point(1, 1, 1));

    // The second init, with data already stored, is expected to keep writing to table 0 and to
    // report it after 10 seconds with both points. At 9 seconds nothing has gone out yet.
    NBAssetData.init(context, config(3, 10));
    NBAssetData.collect(point(2, 2, 2));
    idleSeconds(9);
    assertTrue(reportedNames.isEmpty());
    idleSeconds(1);

    assertEquals("[0]", reportedNames.toString());
    assertEquals(2, reportedPoints.get(0).size());
  }

  @Test
  public void collectFillsTablesInTurnAndDropsTheOldestAtMaxCacheCount() {
    NBAssetData.init(context, config(2, 2));
    // Points 1 and 2 fill table 0 and point 3 opens table 1, so two tables are pending.
    for (int i = 1; i <= 3; i++) {
      NBAssetData.collect(point(i, i, i));
    }
    assertEquals("0", oldest().getRecordName());
    assertEquals(2, oldest().getLocationData().size());
    assertEquals(2, NBAssetData.getRemainingDataSize());

    // Point 4 completes table 1 and point 5 opens table 2. Keeping at most two tables then drops
    // table 0, so table 1 becomes the oldest.
    for (int i = 4; i <= 6; i++) {
      NBAssetData.collect(point(i, i, i));
    }
    assertEquals("1", oldest().getRecordName());
    assertEquals(2, NBAssetData.getRemainingDataSize());
  }

  @Test
  public void pendingDataIsCountedOnlyAfterInit() {
    // Before init, collect is expected to store nothing, so nothing is pending and binding a new
    // asset ID is allowed. One point collected after init blocks new binding.
    NBAssetData.collect(point(1, 1, 1));
    assertEquals(0, NBAssetData.getRemainingDataSize());
    assertTrue(NBAssetData.shouldAllowNewAssetIdBind());

    NBAssetData.init(context, config(2, 10));
    assertEquals(0, NBAssetData.getRemainingDataSize());
    NBAssetData.collect(point(1, 1, 1));
    assertEquals(1, NBAssetData.getRemainingDataSize());
    assertFalse(NBAssetData.shouldAllowNewAssetIdBind());
  }

  @Test
  public void trackingReportsTheOldestTableEachIntervalUnlessOneIsInFlight() {
    NBAssetData.init(context, config(30, 10));
    NBAssetData.collect(point(52.5, 13.4, 1000));
    NBAssetData.collect(point(52.6, 13.5, 2000));
    NBAssetData.startTracking();
    // After one 30-second interval, table 0 is reported with both points in the order they were
    // collected, their coordinates and times intact.
    idleSeconds(30);

    assertEquals("[0]", reportedNames.toString());
    List<LocationData> points = reportedPoints.get(0);
    assertEquals(new LocationData.SimpleLocation(52.5, 13.4).toString(), points.get(0).getLocation().toString());
    assertEquals(new LocationData.SimpleLocation(52.6, 13.5).toString(), points.get(1).getLocation().toString());
    assertEquals(1000, points.get(0).getTimeStamp());
    assertEquals(2000, points.get(1).getTimeStamp());

    NBAssetData.collect(point(1, 1, 3000));
    // The report of table 0 has not been acknowledged, so the next interval sends nothing more
    // even though a new point was collected.
    idleSeconds(30);
    assertEquals(1, reportedNames.size());

    NBAssetData.stopTracking();
    // With tracking stopped, a failure signalled by logout is expected to schedule no retry, even
    // a minute later.
    NBAssetData.onReportFailedByLogOut();
    idleSeconds(60);
    assertEquals(1, reportedNames.size());
  }

  @Test
  public void aFailedReportComesAgainTenSecondsLaterAndASuccessDeletesIt() {
    NBAssetData.init(context, config(30, 10));
    NBAssetData.collect(point(1, 1, 1));
    NBAssetData.startTracking();
    idleSeconds(30);
    NBAssetData.stopTracking();
    NBAssetData.collect(point(2, 2, 2));

    // A failure is expected to send the oldest table again after ten seconds.
    NBAssetData.onDataReportFailed();
    idleSeconds(10);
    assertEquals("[0, 0]", reportedNames.toString());

    // Acknowledging table 0 deletes it. Table 1, holding the point collected while 0 was in
    // flight, is then the oldest.
    NBAssetData.onDataReportSuccess("0");
    assertEquals("1", oldest().getRecordName());
  }

  @Test
  public void aReportThatFailsAtOnceIsRetriedOnceEveryTenSeconds() {
    NBAssetData.init(context, config(30, 10));
    NBAssetData.collect(point(1, 1, 1));
    // The second init swaps in a callback that signals failure from inside the report itself, and
    // leaves the interval at its 20-second default.
    NBAssetData.init(context, AssetCollectConfig.builder().cacheCount(30).maxCacheCount(10)
        .shouldReportCallback(new IShouldReportCallback() {
          @Override
          public void shouldReport(String recordName, List<LocationData> locationDataList) {
            reportedNames.add(recordName);
            NBAssetData.onDataReportFailed();
          }
        }).build());

    idleSeconds(30);

    // The start-up report at 10 s fails at once, and each failure schedules a single retry ten
    // seconds later. Within 30 s that gives reports at 10, 20 and 30 seconds.
    assertEquals("[0, 0, 0]", reportedNames.toString());
  }

  @Test
  public void aFailedReportRetrySkipsAndDropsAnEmptyRecord() {
    NBAssetData.init(context, config(1, 10));
    NBAssetData.collect(point(1, 1, 1));
    NBAssetData.collect(point(2, 2, 2));
    // With one point per table, the two points land in tables 0 and 1. Deleting table 0's data and
    // listing it again leaves an empty record as the oldest.
    MMKVUtils.deleteData("0");
    MMKVUtils.insertRecord(0);

    NBAssetData.onDataReportFailed();
    idleSeconds(10);

    // The retry is expected to drop the empty record 0 and report table 1 instead, leaving one
    // pending table.
    assertEquals("[1]", reportedNames.toString());
    assertEquals(1, NBAssetData.getRemainingDataSize());
  }

  @Test
  public void cleanCacheDataClearsEveryTableAndTheMmkvFolder() {
    // Cleaning before init clears any data already on disk, so the counts below start from zero.
    NBAssetData.cleanCacheData(context);
    NBAssetData.init(context, config(2, 10));
    for (int i = 1; i <= 3; i++) {
      NBAssetData.collect(point(i, i, i));
    }

    NBAssetData.cleanCacheData(context);

    assertEquals(0, NBAssetData.getRemainingDataSize());
    assertNull(oldest());
    // The mmkv folder itself is gone after the clean, yet the next point is stored again as table
    // 0 with one point, so numbering starts over.
    assertFalse(new File(context.getFilesDir(), "mmkv").exists());
    NBAssetData.collect(point(4, 4, 4));
    assertEquals("0", oldest().getRecordName());
    assertEquals(1, oldest().getLocationData().size());
  }

  @Test
  public void debugTurnsOnThePrefixedLogAndItsIntercept() {
    final List<String> intercepted = new ArrayList<>();
    NBAssetLogUtil.setIntercept(new NBAssetLogUtil.LogIntercept() {
      @Override
      public void onLog(String tag, String msg) {
        intercepted.add(msg);
      }
    });
    NBAssetData.init(context, config(2, 10));
    NBAssetData.debug(true);
    NBAssetData.onDataReportSuccess("7");

    // With debug on, a success call is expected to log at DEBUG under tag NBAssetData, with a
    // "collection:[" prefix before the message. The intercept receives only the message without
    // the prefix.
    ShadowLog.LogItem item = ShadowLog.getLogsForTag("NBAssetData").get(0);
    assertEquals(Log.DEBUG, item.type);
    assertTrue(item.msg.startsWith("collection:["));
    assertTrue(item.msg.endsWith(" - onDataReportSuccess:7"));
    assertTrue(intercepted.contains("onDataReportSuccess:7"));
  }
}
