package ai.garvevel.datacollection.util;

import java.io.File;

public class FileHelper {

  /**
   * Deletes the folder and everything in it, sub-folders included. A folder that does not exist
   * is no error.
   */
  public static void deleteDirectory(File directory) {
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteDirectory(child);
      }
    }
    directory.delete();
  }

}
