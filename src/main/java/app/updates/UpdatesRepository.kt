/*
 * Fetches feature configuration for the rating, update, remote-config and cross-promotion modules
 * from the updates endpoint and keeps a merged copy in shared preferences. refreshUpdates collects
 * the registered module ids and decides whether the stored flag time still applies. It then sends
 * an authorized, encrypted request and hands the result to storeResponse. storeResponse copies
 * global settings to BaseModule, persists the cache and fills the four per-module flow fields.
 * fetchFeatureConfig makes a one-off request for a single module, returns that module's object
 * directly and leaves the flows and cache untouched. Both network paths run under one mutex, so
 * they never overlap.
 */
package app.updates

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.lifecycle.s_2
import com.zoho.zennonix.core.ZennonixUtils
import com.zoho.zennonix.core.BaseModule
import j5.DeviceManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import t5.ApiResult
import t5.AuthProtocol
import t5.UpdatesApi
import java.util.concurrent.atomic.AtomicBoolean

/**
 * workerDispatcher defaults to the IO dispatcher and is used only by refreshUpdates;
 * fetchFeatureConfig switches to Dispatchers.IO directly.
 */
internal class UpdatesRepository(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val deviceManager: DeviceManager,
    private val authProtocol: AuthProtocol,
    private var workerDispatcher: CoroutineDispatcher = Dispatchers.IO
) : UpdatesSource {
    /**
     * Serialises refreshUpdates and fetchFeatureConfig; lastFetchTime is read and written only
     * while this lock is held.
     */
    private val mutex = Mutex()
    /**
     * Read outside the mutex in refreshUpdates, hence atomic. Until it is set, a failed or skipped
     * refresh still passes null to every flow.
     */
    private val fetchedOnce = AtomicBoolean(false)
    /**
     * Wall-clock time of the last successful refresh, kept in memory only; 0 means none yet, which
     * disables the one-minute throttle.
     */
    private var lastFetchTime = 0L

    /**
     * One field per module; storeResponse passes each a JSONObject or null through j, and the
     * getters below return these same instances.
     */
    private val ratingFlow = s_2<JSONObject?>()
    private val updatesFlow = s_2<JSONObject?>()
    private val remoteConfigFlow = s_2<JSONObject?>()
    private val crossPromoFlow = s_2<JSONObject?>()

    /**
     * Value sent as flagtime in the refresh body; 0 when nothing is stored yet or after a reset.
     */
    private fun readFlagTime(): Long {
        return preferences.getLong("getUpdatesFlagTime", 0L)
    }

    /**
     * Written with apply(), so the disk write is asynchronous while the next readFlagTime already
     * sees the new value.
     */
    private fun saveFlagTime(time: Long) {
        preferences.edit().putLong("getUpdatesFlagTime", time).apply()
    }

    /**
     * Replaces only this module's entry in the cached JSON and keeps every other key as it was.
     */
    private fun replaceJsonEntry(
        json: JSONObject,
        moduleName: BaseModule.ModuleName,
        value: JSONObject
    ) {
        json.remove(moduleName.configKey)
        json.put(moduleName.configKey, value)
    }

    /**
     * On success it records the cache, flag time, module ids and locale, copies global flags to
     * BaseModule and resolves each module's config. On failure it only clears the flows if no
     * attempt has completed yet. time is the request start time from refreshUpdates.
     */
    private fun storeResponse(
        response: ApiResult,
        moduleIds: List<Int>,
        locale: String,
        time: Long
    ) {
        if (response.isSuccess()) {
            // Parsed before anything is written here, so it is null exactly when no earlier
            // success left a cache.
            val oldInfo = preferences.getString("updatesInfo", null)?.let { JSONObject(it) }
            if (oldInfo == null) {
                // With no cache yet the whole response is stored as is. Later successes merge
                // module entries into oldInfo instead, so other top-level keys keep the values
                // first stored.
                preferences.edit().putString("updatesInfo", response.json().toString()).apply()
            }

            // Stores the request start time, not its end; refreshUpdates sends it back as flagtime
            // next time.
            saveFlagTime(time)
            // Records the ids and locale of this fetch for refreshUpdates to compare against. For
            // example, ids [1,3] are stored as "1,3".
            preferences.edit()
                .putString("updatesFetchedFor", moduleIds.joinToString(","))
                .putString("updatesLang", locale)
                .apply()

            // Each global setting is passed to BaseModule only when its key is present in the
            // response.
            if (response.json().has("timezone")) {
                BaseModule.setTimezone(response.json().getString("timezone"))
            }
            if (response.json().has("versionarchivestatus")) {
                BaseModule.setVersionArchived(response.json().getBoolean("versionarchivestatus"))
            }
            if (response.json().has("errortracking")) {
                BaseModule.setErrorTrackingStatus(response.json().getBoolean("errortracking"))
            }
            if (response.json().has("engagementtracking")) {
                BaseModule.setEngagementTrackingStatus(
                    response.json().getBoolean("engagementtracking")
                )
            }

            // Each module takes the fresh config if present, else the cached one;
            // fresh configs are merged into the cached copy.
            val ratingName = BaseModule.ModuleName.IN_APP_RATING
            if (response.json().has(ratingName.configKey)) {
                val jsonObject = response.json().getJSONObject(ratingName.configKey)
                ratingFlow.j(jsonObject)
                // Skipped when oldInfo is null, since the full response was already stored above.
                oldInfo?.let { replaceJsonEntry(it, ratingName, jsonObject) }
            } else if (oldInfo?.has(ratingName.configKey) == true) {
                ratingFlow.j(oldInfo.getJSONObject(ratingName.configKey))
            } else {
                ratingFlow.j(null)
            }

            val updateName = BaseModule.ModuleName.IN_APP_UPDATE
            if (response.json().has(updateName.configKey)) {
                val jsonObject = response.json().getJSONObject(updateName.configKey)
                updatesFlow.j(jsonObject)
                oldInfo?.let { replaceJsonEntry(it, updateName, jsonObject) }
            } else if (oldInfo?.has(updateName.configKey) == true) {
                updatesFlow.j(oldInfo.getJSONObject(updateName.configKey))
            } else {
                updatesFlow.j(null)
            }

            val remoteConfigName = BaseModule.ModuleName.REMOTE_CONFIG
            if (response.json().has(remoteConfigName.configKey)) {
                val jsonObject = response.json().getJSONObject(remoteConfigName.configKey)
                remoteConfigFlow.j(jsonObject)
                oldInfo?.let { replaceJsonEntry(it, remoteConfigName, jsonObject) }
            } else if (oldInfo?.has(remoteConfigName.configKey) == true) {
                remoteConfigFlow.j(oldInfo.getJSONObject(remoteConfigName.configKey))
            } else {
                remoteConfigFlow.j(null)
            }

            val crossPromoName = BaseModule.ModuleName.CROSS_PROMOTION
            if (response.json().has(crossPromoName.configKey)) {
                val jsonObject = response.json().getJSONObject(crossPromoName.configKey)
                crossPromoFlow.j(jsonObject)
                oldInfo?.let { replaceJsonEntry(it, crossPromoName, jsonObject) }
            } else if (oldInfo?.has("crosspromo") == true) {
                crossPromoFlow.j(oldInfo.getJSONObject("crosspromo"))
            } else {
                crossPromoFlow.j(null)
            }

            // Writes back the merged cache; with no earlier cache nothing is written here.
            oldInfo?.let {
                preferences.edit().putString("updatesInfo", it.toString()).apply()
            }
        } else if (!fetchedOnce.get()) {
            ratingFlow.j(null)
            updatesFlow.j(null)
            remoteConfigFlow.j(null)
            crossPromoFlow.j(null)
        }
        // Set on every path, including the offline and no-device calls from refreshUpdates.
        fetchedOnce.set(true)
    }

    override fun getRatingFlow(): s_2<JSONObject?> = ratingFlow

    override fun getCrossPromoFlow(): s_2<JSONObject?> = crossPromoFlow

    override fun getUpdatesFlow(): s_2<JSONObject?> = updatesFlow

    override fun getRemoteConfigFlow(): s_2<JSONObject?> = remoteConfigFlow

    /**
     * Returns null when offline, without device info, on a failed response, or when the module is
     * neither IN_APP_UPDATE nor REMOTE_CONFIG or its key is absent. Sends only this module's code
     * with flagtime 0, and never touches the cache, flag time or flows.
     */
    override suspend fun fetchFeatureConfig(moduleName: BaseModule.ModuleName): JSONObject? {
        if (!ZennonixUtils.isConnected(context)) {
            return null
        }

        return withContext(Dispatchers.IO) {
            // Waits for any running refresh to finish, since both share the mutex.
            mutex.withLock {
                val deviceInfo = deviceManager.getDeviceInfo() ?: return@withLock null
                val response = authProtocol.authorizedRequest(deviceInfo.platformId()) { apiClient, token, info, _ ->
                    val body = JSONObject()
                    body.put("appversionid", info.appVersionId())
                    body.put("osversionid", info.osVersionId())
                    body.put("flagtime", 0L)
                    body.put("apilevel", Build.VERSION.SDK_INT)
                    body.put(
                        "languagecode",
                        BaseModule.getLocale()?.toString() ?: ZennonixUtils.getDeviceLocale(context)
                    )
                    body.put("moduleids", listOf(moduleName.code))

                    val request = UpdatesApi.getUpdatesRequest(
                        token = "Bearer $token",
                        appKey = info.appKey(),
                        orgId = info.orgId(),
                        deviceId = info.deviceId(),
                        body = ZennonixUtils.encrypt(context, body.toString())
                    )
                    apiClient.execute(request = request)
                }

                if (!response.isSuccess()) {
                    return@withLock null
                }

                if (moduleName == BaseModule.ModuleName.IN_APP_UPDATE &&
                    response.json().has("appupdate")
                ) {
                    return@withLock response.json().getJSONObject("appupdate")
                }

                if (moduleName == BaseModule.ModuleName.REMOTE_CONFIG &&
                    response.json().has("remoteconfig")
                ) {
                    return@withLock response.json().getJSONObject("remoteconfig")
                }

                null
            }
        }
    }

    /**
     * Offline or without device info, only the first attempt records an empty result. Otherwise it
     * throttles, gathers module ids, resets the flag time when needed, sends the request and
     * stores the outcome, all under the mutex.
     */
    override suspend fun refreshUpdates() {
        if (!ZennonixUtils.isConnected(context)) {
            if (!fetchedOnce.get()) {
                // Passes an empty result with no ids, locale or time so that fetchedOnce gets set;
                // later offline calls do nothing.
                storeResponse(ApiResult.empty(), emptyList(), "", 0L)
            }
            return
        }

        withContext(workerDispatcher) {
            mutex.withLock {
                // At most one fetch per minute after a successful one.
                if (lastFetchTime != 0L &&
                    ZennonixUtils.currentTimeMillis() - lastFetchTime < 60000L
                ) {
                    return@withLock
                }

                // Modules with no registered code are left out of the request.
                val moduleIds = mutableListOf<Int>()
                BaseModule.getRegisteredModuleCode(BaseModule.ModuleName.IN_APP_RATING)
                    ?.let { moduleIds.add(it.toInt()) }
                BaseModule.getRegisteredModuleCode(BaseModule.ModuleName.REMOTE_CONFIG)
                    ?.let { moduleIds.add(it.toInt()) }
                BaseModule.getRegisteredModuleCode(BaseModule.ModuleName.IN_APP_UPDATE)
                    ?.let { moduleIds.add(it.toInt()) }
                BaseModule.getRegisteredModuleCode(BaseModule.ModuleName.CROSS_PROMOTION)
                    ?.let { moduleIds.add(it.toInt()) }

                // A new module or a changed language resets the flag time.
                val fetchedFor =
                    preferences.getString("updatesFetchedFor", "")
                        .orEmpty()
                // Tested as a substring of the stored comma string. Example: stored "1,3" and ids
                // [1,3,4]; "4" is not found, so the flag time becomes 0.
                for (moduleId in moduleIds) {
                    if (!fetchedFor.contains(moduleId.toString())) {
                        saveFlagTime(0L)
                    }
                }

                val locale =
                    BaseModule.getLocale()?.toString() ?: ZennonixUtils.getDeviceLocale(context)
                val storedLocale =
                    preferences.getString("updatesLang", "").orEmpty()
                // On a first run the stored value is empty, so this resets the flag time unless
                // the locale is empty too.
                if (storedLocale != locale) {
                    saveFlagTime(0L)
                }

                val deviceInfo = deviceManager.getDeviceInfo()
                if (deviceInfo == null) {
                    if (!fetchedOnce.get()) {
                        storeResponse(ApiResult.empty(), emptyList(), "", 0L)
                    }
                    return@withLock
                }

                // Taken before the request and stored as the flag time on success.
                val fetchStartedAt = ZennonixUtils.currentTimeMillis()
                val response = authProtocol.authorizedRequest(deviceInfo.platformId()) { apiClient, token, info, _ ->
                    val body = JSONObject()
                    body.put("appversionid", info.appVersionId())
                    body.put("osversionid", info.osVersionId())
                    // Read inside the request lambda, after the resets above, so a reset sends 0.
                    body.put("flagtime", readFlagTime())
                    body.put("apilevel", Build.VERSION.SDK_INT)
                    body.put("languagecode", locale)
                    body.put("moduleids", moduleIds)

                    val request = UpdatesApi.getUpdatesRequest(
                        token = "Bearer $token",
                        appKey = info.appKey(),
                        orgId = info.orgId(),
                        deviceId = info.deviceId(),
                        body = ZennonixUtils.encrypt(context, body.toString())
                    )
                    apiClient.execute(request = request)
                }

                if (response.isSuccess()) {
                    // Only a success starts the throttle window, so a failed refresh can be
                    // retried at once.
                    lastFetchTime = ZennonixUtils.currentTimeMillis()
                }

                // Called for failures too, so a failure before any completed attempt still passes
                // null to every flow.
                storeResponse(response, moduleIds, locale, fetchStartedAt)
            }
        }
    }
}
