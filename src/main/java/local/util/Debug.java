/*
 * Static wrappers over log4j that look up the logger of the caller's runtime class, so each
 * message is filed under that class's category.
 */
package local.util;

import org.apache.log4j.Logger;

/* Trazas de la aplicación, escritas con log4j bajo la clase de quien las pide. */

public final class Debug {

  private Debug() {}

  /**
   * Reads the root logger's level, not the caller's, so a debug level set only for one class does
   * not change this answer.
   */
  public static boolean isMensajeEnabled() {
    return Logger.getRootLogger().isDebugEnabled();
  }

  /**
   * The prefix and message are joined before the call whether or not debug is on; isMensajeEnabled
   * lets callers skip building costly text.
   */
  public static void mensaje(Object origen, String prefijo, String msg) {
    Logger.getLogger(origen.getClass()).debug(prefijo + msg);
  }

  public static void error(Object origen, String msg) {
    Logger.getLogger(origen.getClass()).error(msg);
  }

  public static void error(Object origen, Exception e) {
    Logger.getLogger(origen.getClass()).error(e.getMessage(), e);
  }

  public static void error(Object origen, Exception e, String msg) {
    Logger.getLogger(origen.getClass()).error(msg, e);
  }
}
