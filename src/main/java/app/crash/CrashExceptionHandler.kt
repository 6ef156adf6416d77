/*
 * Sends uncaught exceptions to the crash tracker on a background dispatcher, then schedules a data
 * sync. React Native JavaScript exceptions are skipped whenever that class is on the classpath.
 * Any error while reporting is swallowed and skips the sync.
 */
package app.crash

import android.content.Context
import zennonix.crash.ExceptionHandler
import com.zoho.apptics.crash.AppticsCrashTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CrashExceptionHandler(private val context: Context) : ExceptionHandler {

    override suspend fun handleException(thread: Thread, e: Throwable) {
        // Dispatchers.Default moves report building off the caller's context, and the caller
        // suspends until reporting finishes.
        withContext(Dispatchers.Default) {
            reportCrash(e)
        }
    }


    private suspend fun reportCrash(e: Throwable) {
        try {
            try {
                // Without React Native, forName throws and the exception is reported normally. A
                // match returns before both report and sync.
                if (Class.forName("com.facebook.react.common.JavascriptException").isInstance(e)) return
            } catch (e: ClassNotFoundException) {
                //ignore
            }
            val mainTracker = AppticsCrashTracker
            mainTracker.exceptionController.report(
                CrashReportBuilder.buildReport(e = e),
                false,
                mainTracker.attemptInstantSync,
                ExceptionTrackerConfig.isEnabled()
            )
        } catch (ignore: Exception) {
            return
        }
        try {
            AppticsCrashTracker.scheduleDataSyncJob()
        } catch (_: Exception) {

        }
    }
}
