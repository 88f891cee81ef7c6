/*
 * Records every uncaught exception in AppLog and then passes it on. uncaughtException logs the
 * stack trace and the thread, then calls the handler it was given at construction, or exits with
 * status 1 when that handler is null.
 */
package fi.misano.k_app;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;


    public CustomExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * Prints the trace through a PrintStream into memory, so the full trace, causes included,
     * becomes one string.
     */
    private String stackTraceToString(Throwable throwable) {

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final PrintStream printStream = new PrintStream(stream);

        throwable.printStackTrace(printStream);
        printStream.close();

        return stream.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        final String stackTrace = stackTraceToString(e);
        AppLog.logError("CustomExceptionHandler: ", stackTrace);
        AppLog.logError("CustomExceptionHandler: ", t.toString());

        if (defaultHandler != null) {
            AppLog.logDebug("CustomExceptionHandler: redirect to default exception handler");

            // Called after the logging because the delegated handler may end the process.
            defaultHandler.uncaughtException(t, e);

        } else {
            AppLog.logDebug("CustomExceptionHandler: System.exit");
            System.exit(1);
        }

    }
}
