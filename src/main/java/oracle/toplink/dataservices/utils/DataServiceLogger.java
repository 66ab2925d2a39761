/*
 * Writes a message key and its arguments to EclipseLink's shared session log at the FINE or FINEST
 * level.
 */
package oracle.toplink.dataservices.utils;

import java.util.Arrays;

import org.eclipse.persistence.logging.AbstractSessionLog;
import org.eclipse.persistence.logging.SessionLog;

/**
 * Logs a message key with its arguments through EclipseLink's session log.
 */
public class DataServiceLogger {

    public static void fine(String key, Object[] arguments) {
        log(SessionLog.FINE, key, arguments);
    }

    public static void finest(String key, Object[] arguments) {
        log(SessionLog.FINEST, key, arguments);
    }

    /**
     * The arguments are joined into the message text, so none are passed as parameters and
     * translation is off; the key is logged as it stands. A null array prints as "null".
     */
    protected static void log(int level, String key, Object[] arguments) {
        SessionLog log = AbstractSessionLog.getLog();
        // The level is checked first, so the message string is built only when it will be logged.
        if (log.shouldLog(level)) {
            log.log(level, key + " " + Arrays.toString(arguments), (Object[])null, false);
        }
    }
}
