/*
 * Checks two helpers. The JSON converter writes LocationData's fields by name, with the location's
 * latitude and longitude as top-level lat and lon. isEmpty is true only for null and the empty
 * string.
 */
package ai.garvevel.datacollection.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.garvevel.datacollection.model.LocationData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

  @Test
  public void converterGivesTheJsonOfTheDeclaredFields() throws Exception {
    LocationData data = new LocationData.Builder().setLocation(new LocationData.SimpleLocation(52.5, 13.4))
        .setTimeStamp(1234).setAltitude(35.5).build();

    // The converter's string is parsed back with org.json so that each field can be read by name.
    JSONObject json = new JSONObject(Object2JSONStringUtils.converter(data));

    assertEquals(1234, json.getLong("timeStamp"));
    assertEquals(35.5, json.getDouble("altitude"), 0);
    assertEquals(52.5, json.getDouble("lat"), 0);
    assertEquals(13.4, json.getDouble("lon"), 0);
  }

  @Test
  public void isEmptyIsTrueOnlyForNullAndTheEmptyString() {
    assertTrue(NBStringUtils.isEmpty(null));
    assertTrue(NBStringUtils.isEmpty(""));
    assertFalse(NBStringUtils.isEmpty("a"));
  }
}
