package ai.garvevel.datacollection;

/**
 * A class that holds global variables/constants to be exposed to clients
 */

public class DataCollectionConstants {
  /**
   * Threshold used when binding a new NBAsset ID to location data. The default is 0.
   */
  public static final int ALLOW_NEW_ASSET_ID_BIND_THRESHOLD = 0;

  /**
   * Maximum batch upload size.
   */
  public static final int MAX_BATCH_UPLOAD_SIZE = 300;
  /**
   * Retry interval in milliseconds for uploading the batched data.
   */
  public static final int RETRY_INTERVAL_MS = 10000;
}
