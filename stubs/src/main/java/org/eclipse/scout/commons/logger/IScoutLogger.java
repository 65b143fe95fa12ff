/* Stand-in for the host runtime's logger, with the calls this project makes. */
package org.eclipse.scout.commons.logger;

public interface IScoutLogger {
  /**
   * Only warn here; the real logger also has debug, info and error.
   */
  void warn(String message, Throwable t);
}
