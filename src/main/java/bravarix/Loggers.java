/*
 * Returns java.util.logging loggers by name through Logger.getLogger.
 */
package bravarix;

import java.util.logging.Logger;

final class Loggers {
    private Loggers() {
    }

    static Logger get(String name) {
        return Logger.getLogger(name);
    }
}
