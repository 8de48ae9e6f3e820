package unnamed;

/**
 * Receives the program's error and log reports.
 */
public interface ErrorReporter {
    void logError(short code, String prefix, Throwable error);

    void logCode(short level, short code);

    void logMessage(short level, short code, String message);

    void logTimed(short level, short code, String message, long value);

    int getDebugLevel();

    int getReportLevel();
}
