/* Stand-in for the host runtime's string helpers. */
package org.eclipse.scout.commons;

public final class StringUtility {

  public static boolean hasText(String s) {
    return s != null && !s.isBlank();
  }
}
