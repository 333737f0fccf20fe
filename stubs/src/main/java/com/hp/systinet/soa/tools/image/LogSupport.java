// Stand-in for the image tool's LogSupport: logs the localized text of L10n messages through commons-logging.
package com.hp.systinet.soa.tools.image;

import org.apache.commons.logging.Log;
import org.hp.systinet.localization.L10n;

public class LogSupport {

    public static void debug(Log log, L10n message) {
        if (log.isDebugEnabled()) {
            log.debug(message.getString());
        }
    }

    public static void debug(Log log, String message) {
        log.debug(message);
    }

    public static void info(Log log, L10n message) {
        if (log.isInfoEnabled()) {
            log.info(message.getString());
        }
    }

    public static void warn(Log log, L10n message) {
        log.warn(message.getString());
    }

    public static void warn(Log log, L10n message, Throwable t) {
        log.warn(message.getString(), t);
    }

    public static void error(Log log, L10n message) {
        log.error(message.getString());
    }

    public static void error(Log log, L10n message, Throwable t) {
        log.error(message.getString(), t);
    }

    public static void error(Log log, String message) {
        log.error(message);
    }

    public static void error(Log log, Throwable t) {
        log.error(t.getMessage(), t);
    }
}
