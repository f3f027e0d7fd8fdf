/*
 * Checks three things about the logging helper: the show-log switch, the splitting of long
 * messages into pieces for both the platform log and the intercept, and what happens when the
 * chosen level is not enabled. setUp turns logging on and records every intercepted piece.
 * tearDown restores the switch, the intercept and level 'v', because all three are static and
 * would otherwise carry over into later tests.
 */
package ai.garvevel.datacollection.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NBAssetLogUtilTest {
  private final StringBuilder intercepted = new StringBuilder();
  private final List<String> pieces = new ArrayList<>();

  @Before
  public void setUp() {
    NBAssetLogUtil.setShowLog(true);
    NBAssetLogUtil.setIntercept(new NBAssetLogUtil.LogIntercept() {
      @Override
      public void onLog(String tag, String msg) {
        pieces.add(msg);
        intercepted.append(msg);
      }
    });
  }

  @After
  public void tearDown() {
    NBAssetLogUtil.setShowLog(false);
    NBAssetLogUtil.setIntercept(null);
    NBAssetLogUtil.level = 'v';
  }

  @Test
  public void withTheLogOffNothingGoesOut() {
    NBAssetLogUtil.setShowLog(false);

    NBAssetLogUtil.e("T", "message");

    assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
    assertTrue(pieces.isEmpty());
  }

  @Test
  public void aMessageOverTheMaximumGoesOutInPieces() {
    StringBuilder message = new StringBuilder();
    // Fills 9000 characters with the digits 0 to 9 repeated, so that joining the pieces in order
    // can be compared with the original.
    while (message.length() < 9000) {
      message.append(message.length() % 10);
    }

    NBAssetLogUtil.i("T", message);

    // Three pieces are expected, each shorter than MAX_LOG_LENGTH, and joined together they must
    // equal the message, so no character is lost or doubled at a cut.
    assertEquals(3, ShadowLog.getLogsForTag("T").size());
    assertEquals(3, pieces.size());
    for (String piece : pieces) {
      assertTrue(piece.length() < NBAssetLogUtil.MAX_LOG_LENGTH);
    }
    assertEquals(message.toString(), intercepted.toString());
  }

  @Test
  public void aLevelThatIsNotEnabledGoesOutAsVerbose() {
    NBAssetLogUtil.level = 'e';

    NBAssetLogUtil.i("T", "info");
    NBAssetLogUtil.e("T", "error");

    // With level 'e', the i() call is expected to log at VERBOSE while the e() call keeps ERROR.
    assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("T").get(0).type);
    assertEquals(Log.ERROR, ShadowLog.getLogsForTag("T").get(1).type);
  }
}
