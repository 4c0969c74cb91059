/*
 * Uncaught-exception handler that logs the crash with the thread name under the package name as
 * tag, then passes it on to the default handler that was set when this object was built.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public Context context;
    /**
     * Captured at construction; if it is null, the crash is only logged and not passed on.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(context.getPackageName(), "Crash in " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
