/*
 * Reports whether a string is null or has zero length.
 */
package ai.garvevel.datacollection.util;

public class NBStringUtils {

  /**
   * Whitespace is not trimmed, so " " counts as non-empty.
   */
  public static boolean isEmpty(String str) {
    // todo 是否用Apache 包
    return str == null || str.length() == 0;
  }

}
