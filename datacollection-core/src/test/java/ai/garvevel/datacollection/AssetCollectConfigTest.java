/*
 * Checks that a config built with no collector loaded still keeps the builder's values:
 * assetCollect stays null, the cache sizes are kept as given, and the interval is stored in
 * milliseconds.
 */
package ai.garvevel.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetCollectConfigTest {

  @Test
  public void withNoCollectorOnTheClassPathTheConfigKeepsItsValues() {
    AssetCollectConfig config = AssetCollectConfig.builder().cacheCount(2).maxCacheCount(3).interval(30).build();

    assertNull(config.getAssetCollect());
    assertEquals(2, config.getCacheCount());
    assertEquals(3, config.getMaxCacheCount());
    assertEquals(30000, config.getInterval());
  }
}
