/*
 * Sets up the content provider alone, with no MMKV.initialize call in the test, then saves a point
 * to table 0 and reads it back. The round trip, together with the file mmkv/0 under the app's
 * files dir, shows that the provider has started MMKV in that folder.
 */
package ai.garvevel.datacollection.mmkv.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.garvevel.datacollection.mmkv.utils.MMKVUtils;
import ai.garvevel.datacollection.model.LocationData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MMKVProviderTest {

  @Test
  public void theProviderStartsMmkvInTheAppsFilesDir() {
    Robolectric.setupContentProvider(MMKVProvider.class);

    MMKVUtils.saveAssetData(0, new LocationData.Builder().setTimeStamp(42).build());

    assertEquals(42, MMKVUtils.getAssetData("0").get(0).getTimeStamp());
    assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mmkv/0").exists());
  }
}
