/* Stand-in for the host runtime's log manager: hands on to java.util.logging. */
package org.eclipse.scout.commons.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ScoutLogManager {

  public static IScoutLogger getLogger(Class<?> clazz) {
    Logger logger = Logger.getLogger(clazz.getName());
    return (message, t) -> logger.log(Level.WARNING, message, t);
  }
}
