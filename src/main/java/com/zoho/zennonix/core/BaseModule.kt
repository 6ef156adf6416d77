package com.zoho.zennonix.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import zennonix.app.Zennonix
import zennonix.crash.CrashCallback
import zennonix.device.StorageHelper
import zennonix.lifecycle.ActivityLifecycleListener
import zennonix.lifecycle.AppLifecycleListener
import kotlinx.coroutines.sync.Mutex
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The base class for all modules.
 *
 * All modules implement this class to leverage all the utilities of Zennonix.
 */
abstract class BaseModule {
    /**
     * Names of the available modules.
     *
     * All module class should override [BaseModule.moduleName] property with the below module names.
     *
     * [code] and [configKey] have values only for the modules for which add-on sites are configurable.
     */
    enum class ModuleName(val code: Int, val configKey: String) {
        ANALYTICS(-1, ""),
        CRASH_TRACKER(-1, ""),
        IN_APP_FEEDBACK(-1, ""),
        IN_APP_UPDATE(3, "appupdate"),
        IN_APP_RATING(1, "rateus"),
        REMOTE_CONFIG(2, "remoteconfig"),
        CROSS_PROMOTION(7, "crosspromo"),
        LOGGER(-1, "")
    }

    /**
     * Lazy, so the Zennonix getter runs on first access rather than when the module is constructed.
     */
    val engagementManager by lazy(Zennonix::getEngagementManager)
    val exceptionManager by lazy(Zennonix::getExceptionManager)

    /**
     * Lazy for the same reason: the manager is fetched only when a subclass first uses it.
     */
    protected val anrManager by lazy(Zennonix::getAnrManager)
    protected val feedbackManager by lazy(Zennonix::getFeedbackManager)
    protected val remoteLogsManager by lazy(Zennonix::getRemoteLogsManager)

    companion object {
        private val modulesRegistry: MutableSet<BaseModule> = LinkedHashSet()
        private val isInitialized = AtomicBoolean(false)
        private val initMutex = Mutex(false)
        private val lock = Any()
        private const val VALID_SESSION_TIME_IN_MILLIS = 2000L
        private var sessionStartTime = 0L
        private var isValidSession = false
        private var batteryLevelIn = 0
        private val appLifecycleListeners = ArrayList<AppLifecycleListener>()
        private val activityLifecycleListeners = ArrayList<ActivityLifecycleListener>()
        // 0 means no custom theme has been set.
        private var themeRes = 0
        private var popupThemeRes = 0
        private var dynamicTheming = false
        // -1 until the first initModule call reads it from the context.
        private var defaultTrackingStatus = -1
        // -1 until the first initModule call reads it from the context. getAnonymityType returns
        // this value.
        private var anonymityType = -1
        // Null when no custom locale has been set.
        private var locale: Locale? = null
        private var localDataEncryption = false

        /**
         * Sets the battery percentage while initializing Analytics module.
         *
         * @param [batteryLevel] current battery level.
         */
        fun setBatteryLevel(batteryLevel: Int) {
            batteryLevelIn = batteryLevel
        }

        /**
         * Sets the current version if the version is already archived in central console during initialization.
         *
         * @param [isArchived] current version archived or not.
         */
        fun setVersionArchived(isArchived: Boolean) {
            // apply() writes to disk asynchronously, but the in-memory value is visible to the
            // matching getter at once.
            Zennonix.getPreferences().edit().putBoolean("is_version_archived", isArchived).apply()
        }

        /**
         * Sets the Engagement Tracking status.
         *
         * @param [status] Engagement Tracking status.
         */
        fun setEngagementTrackingStatus(status: Boolean) {
            Zennonix.getPreferences().edit().putBoolean("engagement_tracking_status", status).apply()
        }

        /**
         * Sets the Error Tracking status.
         *
         * @param [status] Error Tracking status.
         */
        fun setErrorTrackingStatus(status: Boolean) {
            Zennonix.getPreferences().edit().putBoolean("error_tracking_status", status).apply()
        }

        /**
         * Sets the time for when the Analytics session started.
         *
         * @param [startTime] the session start time.
         */
        fun setSessionStartTime(startTime: Long) {
            sessionStartTime = startTime
        }

        /**
         * Sets the Timezone preference set in '[ApppticsConfig]' during initialization.
         *
         * @param [timezone] the timezone.
         */
        fun setTimezone(timezone: String?) {
            // A null timezone leaves any previously stored value in place instead of clearing it.
            timezone?.let {
                Zennonix.getPreferences().edit().putString("timezone_pref", it).apply()
            }
        }

        /**
         * Adds the '[ActivityLifecycleListener]' to the stored list
         * that implement activity lifecycle callback functions and notifies the listener of lifecycle changes.
         *
         * @param [listener] the [ActivityLifecycleListener].
         */
        fun addActivityLifecycleListener(listener: ActivityLifecycleListener) {
            // The contains check keeps one entry per listener, so it is not notified twice. The
            // list is a plain ArrayList with no synchronization.
            with(getActivityLifecycleListeners()) { if (!contains(listener)) add(listener) }
        }

        /**
         * Adds the '[AppLifecycleListener]' to the stored list
         * that implement application lifecycle callback functions and notifies the listener of lifecycle changes.
         *
         * @param [listener] the [AppLifecycleListener].
         */
        fun addAppLifecycleListener(listener: AppLifecycleListener) {
            // The contains check keeps one entry per listener, so it is not notified twice. The
            // list is a plain ArrayList with no synchronization.
            with(getAppLifecycleListeners()) { if (!contains(listener)) add(listener) }
        }

        /**
         * Gets the stored list of '[ActivityLifecycleListener]'.
         *
         * @return [ArrayList] of [ActivityLifecycleListener]
         */
        fun getActivityLifecycleListeners() = activityLifecycleListeners

        /**
         * Returns the current anonymity type used in the app.
         * Returns -1 if the anonymity type is not available.
         *
         * @return anonymity type
         */
        fun getAnonymityType() = anonymityType

        /**
         * Gets the stored list of '[AppLifecycleListener]'.
         *
         * @return [ArrayList] of [AppLifecycleListener]
         */
        fun getAppLifecycleListeners(): ArrayList<AppLifecycleListener> {
            return appLifecycleListeners
        }

        /**
         * Gets the current battery level from the context.
         *
         * @return battery level in percentage.
         */
        fun getBatteryLevelFromContext(): Int {
            // Reads the level now, unlike getBatteryLevel, which returns the stored value.
            return ZennonixUtils.getBatteryLevel(Zennonix.getContext())
        }

        /**
         * Current battery level.
         *
         * @return battery level in percentage.
         */
        fun getBatteryLevel(): Int {
            // Returns the level captured at the first initModule call, or the last value passed to
            // setBatteryLevel. It does not re-read the device.
            return batteryLevelIn
        }

        /**
         * Returns whether the dynamic theming is enabled or not.
         *
         * @return [Boolean] value true if theming is enabled
         */
        fun isDynamicTheming(): Boolean {
            return dynamicTheming
        }

        /**
         * App version.
         *
         * @return app version name.
         */
        fun getAppVersion(): String = ZennonixUtils.getAppVersion(Zennonix.getContext())

        /**
         * Returns whether the Engagement Tracking is enabled or not.
         *
         * @return [Boolean] value true if Engagement Tracking is enabled.
         */
        fun isEngagementTrackingEnabled(): Boolean {
            // Tracking counts as enabled until it has been explicitly stored as false.
            return Zennonix.getPreferences().getBoolean("engagement_tracking_status", true)
        }

        /**
         * Returns whether the Error Tracking is enabled or not.
         *
         * @return [Boolean] value true if Error Tracking is enabled.
         */
        fun isErrorTrackingEnabled(): Boolean {
            // Tracking counts as enabled until it has been explicitly stored as false.
            return Zennonix.getPreferences().getBoolean("error_tracking_status", true)
        }

        /**
         * Returns the current user [Locale] if initialized with a custom locale using ApppticsConfig, otherwise null.
         *
         * @return [Locale] value
         */
        fun getLocale(): Locale? {
            return locale
        }

        /**
         * Gets the code for the registered module.
         *
         * @return [Int] module code.
         */
        fun getRegisteredModuleCode(module: ModuleName): Int? {
            // Returns null when the module is not registered. A registered module without a
            // configurable add-on site returns its code of -1, not null.
            return getModulesRegistry().firstOrNull { it.moduleName === module }?.let { module.code }
        }

        /**
         * Gets the registered modules list of '[BaseModule]'.
         *
         * @return [MutableSet] of [BaseModule]
         */
        fun getModulesRegistry(): MutableSet<BaseModule> {
            return modulesRegistry
        }

        /**
         * Returns the device setting value read from the app context.
         *
         * @return [Int] value
         */
        fun getDeviceSetting(): Int {
            return ZennonixUtils.getDeviceSetting(Zennonix.getContext())
        }

        /**
         * Returns the data class object to fetch the storage related info of the device.
         *
         * @return [StorageHelper] value
         */
        fun getStorageHelper(): StorageHelper {
            return ZennonixUtils.getStorageHelper(Zennonix.getContext())
        }

        /**
         * Returns the Theme resource id set by user using [ApppticsConfig].
         *
         * @return return [getPopupThemeRes] theme resource id
         */
        fun getPopupThemeRes() = popupThemeRes

        /**
         * Device info.
         *
         * @return device info.
         */
        fun getDeviceInfo(): String = ZennonixUtils.getDeviceInfo()

        /**
         * App bundle id.
         *
         * @return app bundle id.
         */
        fun getAppIdentifier(): String = ZennonixUtils.getAppIdentifier(Zennonix.getContext())

        /**
         * Gets the session start time of Analytics module.
         *
         * @return [Long] session start time.
         */
        fun getSessionStartTime(): Long {
            // Starts at 0 until initModule records the current time or setSessionStartTime
            // overrides it.
            return sessionStartTime
        }

        /**
         * Returns current network connectivity
         * Returns true if the device is connected to internet
         * Returns false if the device is not connected to internet
         *
         * @return [Boolean] true if the device is connected to internet otherwise returns false
         */
        fun isConnected(): Boolean {
            return ZennonixUtils.isConnected(Zennonix.getContext())
        }

        /**
         * Returns the current customised theme resource id sets in the [ApppticsConfig] if no custom theme is set then return 0
         *
         * @return [Int] value
         */
        fun getThemeRes(): Int {
            return themeRes
        }

        /**
         * Gets the Timezone preference set in [ApppticsConfig] during initialization.
         *
         * @return Timezone.
         */
        fun getTimezonePref(): String? {
            return Zennonix.getPreferences().getString("timezone_pref", null)
        }

        /**
         * Device model.
         *
         * @return device model.
         */
        fun getDeviceModel() = ZennonixUtils.getDeviceModel(Zennonix.getContext())

        /**
         * Returns whether this build variant as isDebuggable flag or not
         *
         * @return Boolean
         */
        fun isDebugBuild() = ZennonixUtils.isDebugBuild(Zennonix.getContext())

        /**
         * Checks if the version is already archived in central console.
         *
         * @return [Boolean] value true if the current version is already archived.
         */
        fun isVersionArchived(): Boolean {
            // A version counts as not archived until it has been explicitly stored as true.
            return Zennonix.getPreferences().getBoolean("is_version_archived", false)
        }

        /**
         * Schedules the background job to check for network connectivity and with sufficient battery to perform the cloud sync.
         * Based on the constraints satisfied, the job would be triggered.
         *
         * This is a common function for all the modules.
         */
        @Suppress("InlinedApi")
        fun scheduleStatsSync() {
            try {
                val constraints = Constraints.Builder().setRequiresBatteryNotLow(true)
                    .setRequiredNetworkType(NetworkType.CONNECTED).build()
                // The work waits 20 minutes and then needs a network connection and a battery that
                // is not low. Retries back off exponentially, starting at 60 minutes.
                val request = OneTimeWorkRequest.Builder(StatsSyncWorker::class.java)
                    .setConstraints(constraints).setInitialDelay(20, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.MINUTES)
                    .addTag("ZennonixStatsSync").build()

                // REPLACE on a single unique name means each call cancels any pending sync and
                // restarts the 20-minute delay. Frequent calls therefore keep pushing the sync
                // back.
                WorkManager.getInstance(Zennonix.getContext()).enqueueUniqueWork(
                    "ZennonixStatsSync",
                    ExistingWorkPolicy.REPLACE,
                    request
                )
            } catch (exception: IllegalStateException) {
                exception.printStackTrace()
            }
        }

        /**
         * Returns the local data encryption enabled due to [ApppticsConfig] setting
         *
         * @return [Boolean] true if local data encryption is enabled, false otherwise
         */
        fun isLocalDataEncryption(): Boolean {
            return localDataEncryption
        }
    }

    /**
    * Gets the name of current module.
    *
    * @return [ModuleName] of the module.
    */
    abstract val moduleName: ModuleName
    abstract val moduleAppLifeCycle: AppLifecycleListener        // Enable module's application lifecycle implementation
    abstract val moduleActivityLifeCycle: ActivityLifecycleListener   // Enable module's activity lifecycle implementation

    /**
     * Gets the context.
     *
     * @return [Context] used by Zennonix.
     */
    fun getContext(): Context {
        return Zennonix.getContext()
    }

    /**
     * Called when Zennonix initialization is completed successfully.
     *
     * All module-specific initializations must be done in this method.
     */
    @Throws(IOException::class, JSONException::class)
    abstract fun onInit()

    /**
     * Gets the current activity.
     *
     * @return [Activity] current activity.
     */
    protected fun getCurrentActivity(): Activity? {
        // Returns null when no activity reference is held or when its referent is gone.
        return Zennonix.getActivityTracker().getCurrentActivityReference()?.get()
    }

    /**
     * Gets the module's configuration from App Analytics configuration syncs.
     *
     * @param [moduleName] Name of the module. Returns the configuration of this module.
     *
     * @return [JSONObject] with the configuration details, if exists.
     */
    protected suspend fun getColdUpdatesForModule(moduleName: ModuleName): JSONObject? {
        return Zennonix.getModuleConfigurations().getColdUpdates(moduleName)
    }

    /**
     * Gets the App update module configuration.
     *
     * @return [LiveData] with the module configuration.
     */
    protected fun getAppUpdateModuleConfiguration() = Zennonix.getModuleConfigurations().getAppUpdateConfiguration()

    /**
     * Gets the Remote Config module configuration.
     *
     * @return [LiveData] with the module configuration.
     */
    protected fun getRCModuleConfiguration() = Zennonix.getModuleConfigurations().getRemoteConfigConfiguration()

    /**
     * Gets the Cross Promo module configuration.
     *
     * @return [LiveData] with the module configuration.
     */
    protected fun getCrossPromoModuleConfiguration() = Zennonix.getModuleConfigurations().getCrossPromoConfiguration()

    /**
     * Gets the App Rating module configuration.
     *
     * @return [LiveData] with the module configuration.
     */
    protected fun getRatingsModuleConfiguration() = Zennonix.getModuleConfigurations().getRatingsConfiguration()

    /**
     * Adds a listener for crash signals.
     * The crash observer is notified when a crash signal handled successfully.
     * Note: The crash observer must have short and faster implementations since all the crash observers are notified when the crash happens.
     *
     * @param [callBack] the [CrashCallback] that saves further crash data like stack traces.
     *
     */
    protected fun addCrashObserver(callBack: CrashCallback) {
        Zennonix.getCrashHandler().addCrashObserver(callBack)
    }

    /**
     * Removes a listener for crash signals.
     *
     * @param [callBack] the [CrashCallback].
     *
     */
    protected fun removeCrashObserver(callBack: CrashCallback) {
        Zennonix.getCrashHandler().removeCrashObserver(callBack)
    }

    /**
     * Schedules the background job to check for network connectivity and with sufficient battery to perform the cloud sync.
     * Based on the constraints satisfied, the job would be triggered.
     *
     */
    protected fun scheduleBgSyncJob() {
        scheduleStatsSync()
    }

    private var modulePreferences: SharedPreferences? = null
    private var modulePreferencesFileName: String? = null

    /**
     * Gets a stored preferences file.
     *
     * @param [fileName] the name of the stored preference.
     *
     * @return [SharedPreferences] with data from the preference file, if exists, else the file will be created and returned.
     */
    protected fun getPreference(fileName: String): SharedPreferences {
        // The preferences are opened on the first call for a file name and cached in this module
        // instance. Later calls with the same file name return the cached instance.
        if (modulePreferences == null || modulePreferencesFileName != fileName) {
            modulePreferences = ZennonixUtils.getSharedPreferences(getContext(), fileName)
            modulePreferencesFileName = fileName
        }

        return modulePreferences!!
    }

    /**
     * Initializes the module.
     *
     * This method shouldn't be used in the modules.
     */
    @Throws(IOException::class, JSONException::class)
    internal fun initModule(activity: Activity? = null) {
        // Only the first call across all modules runs this shared setup, because the flag is
        // process-wide in the companion. Later modules skip straight to their own onInit. If this
        // block throws partway through, the flag stays set and the block is not retried.
        if(isInitialized.getAndSet(true).not()) {
            sessionStartTime = ZennonixUtils.getCurrentTimeMillis()
            batteryLevelIn = ZennonixUtils.getBatteryLevel(Zennonix.getContext())
            Zennonix.getAppLifecycleObserver().register()
            Zennonix.getSessionTracker().start()
            Zennonix.getCrashHandler().addCrashObserver(Zennonix.getCrashCallback())
            // The passed activity may be null when initialization starts outside an activity.
            Zennonix.getActivityTracker().setCurrentActivity(activity)
            defaultTrackingStatus = ZennonixUtils.getDefaultTrackingStatus(getContext())
            anonymityType = ZennonixUtils.getAnonymityType(getContext())

            val installer = Zennonix.getTrackingPreferences()

            // -2 means no tracking state has been stored yet
            if (installer.getTrackingState() == -2) {
                // This runs only while no state is stored, so a state already saved is never
                // overwritten. A default status of 1 with anonymity type 0 stores 1, and 1 with
                // any other anonymity type stores 4. Every other default status stores -1.
                installer.setTrackingState(
                    when (defaultTrackingStatus) {
                        1 -> if (anonymityType == 0) 1 else 4
                        else -> -1
                    }
                )
            }
        }

        // onInit runs before registration, so a module whose onInit throws is never added to the
        // registry. A repeated initModule call on a module runs onInit again every time.
        onInit()
        // The registry deduplicates by moduleName through equals/hashCode. A second instance with
        // the same name leaves the first one in place.
        modulesRegistry.add(this)
    }

    /**
     * hashCode and equals must both use only moduleName, or the registry would hold duplicates of
     * one module.
     */
    override fun hashCode() = moduleName.hashCode()

    override fun equals(other: Any?) = other is BaseModule && other.moduleName == moduleName
}
