/*
 * Crash tracker module registered with the core BaseModule, with no lifecycle callbacks and an
 * empty init. Its main work reads this package's recorded process exits and, when the latest one
 * was an ANR, builds a report and hands it to a lazily created AnrManager. It also exposes the
 * current activity's canonical class name.
 */
package app.crash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import zennonix.crash.AnrManager
import zennonix.logger.Logger
import com.zoho.apptics.core.BaseModule
import org.json.JSONObject

object CrashTrackerModule : BaseModule() {

    override fun getModuleName() = ModuleName.CRASH_TRACKER

    private var enabled = false

    var customProperties: JSONObject? = null
        private set

    val isEnabled: Boolean get() = enabled

    /**
     * Built on first use by getAnrManager, so runs whose last exit was not an ANR never create it.
     */
    private val anrManagerInstance: AnrManager by lazy { getAnrManager() }

    override val moduleAppLifeCycle: Nothing? get() = null

    override val moduleActivityLifeCycle: Nothing? get() = null

    override fun onInit() {

    }

    /**
     * Reports an ANR when it is the most recent recorded exit reason of this process.
     * */
    fun reportPastAnr(context: Context) {
        Logger.log("AppticsCrashTracker - ANR has been initialized.")
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Pid 0 matches any process, and at most 10 records are returned, most recent first, so
        // index 0 is the last exit.
        val exitReasons: List<ApplicationExitInfo> = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 10)
        if (exitReasons.isNotEmpty()) {
            val latestExitInfo = exitReasons[0]
            // Only the latest exit counts, so an ANR followed by a normal exit is not reported.
            if (latestExitInfo.reason == ApplicationExitInfo.REASON_ANR) {
                Logger.log("AppticsCrashTracker - ANR captured.")
                anrManagerInstance.reportAnr(
                    crash = CrashReportBuilder.buildAnrReport(
                        info = latestExitInfo,
                        anrTime = latestExitInfo.timestamp,
                        anrMessage = latestExitInfo.description
                    ),
                    anrTime = latestExitInfo.timestamp
                )
            }
        }
    }

    fun getCurrentActivityName(): String {
        // Returns an empty string when there is no current activity or its class has no canonical
        // name, as with anonymous classes.
        return getCurrentActivity()?.javaClass?.canonicalName ?: ""
    }

}
