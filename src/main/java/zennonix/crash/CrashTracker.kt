/*
 * Stores crash, non-fatal and ANR reports in a local database and uploads them to a server, either
 * one at a time as they happen or in size-capped batches per device and user pair. trackCrash runs
 * insertCrashStats and then sends the new row at once; syncCrashes and syncNonFatals each hold
 * their own mutex while they walk the stored rows group by group. Each batch is normalized with
 * normalizeErrorArray before requestWithAuth builds the authenticated request. After each upload,
 * clearSentCrashes or clearSentNonFatals deletes the sent rows on success or raises their failure
 * counter otherwise. Both batch syncs share the lastExceptionsSyncedTime and
 * isExceptionSyncBlocked preferences, so an upload of either kind holds back the other for 15
 * seconds, and a throttling response holds back both for up to a minute.
 */
package zennonix.crash

import android.content.Context
import android.content.SharedPreferences
import zennonix.logging.ZennonixLogger
import com.zoho.zennonix.core.ZennonixModule
import com.zoho.zennonix.core.CoroutineAction
import com.zoho.zennonix.core.currentTimeMillis
import com.zoho.zennonix.core.preparePayload
import com.zoho.zennonix.core.withDb
import device.DeviceInfo
import device.DeviceManager
import device.DeviceTrackingState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import network.AppticsResponse
import network.AuthProtocol
import network.RequestBuilder
import org.json.JSONArray
import org.json.JSONObject
import user.UserManager
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.abs

/**
 * Crash Tracker class
 * */
internal class CrashTracker(
    private val context: Context,
    private val zennonixDB: CoroutineAction,
    private val zennonixAuthProtocol: AuthProtocol,
    private val zennonixDeviceManager: DeviceManager,
    private val zennonixUserManager: UserManager,
    private val zennonixDeviceTrackingState: DeviceTrackingState,
    private val preferences: SharedPreferences,
    private var workerDispatcher: CoroutineDispatcher = Dispatchers.IO,

    ) : CrashTrackingContract {

    private val createdAt = currentTimeMillis()
    private val syncLock = Mutex()

    /**
     * Cap, in characters of the serialized JSON array, on one batched upload body; rows that would
     * push the body past it wait for a later sync.
     */
    private val maxBodyLength = 500000
    /**
     * Passed to deleteExcessStats when pruning both the crash table and the non-fatal table.
     */
    private val maxCrashCount = 3
    private val maxNonFatalCount = 3


    /**
     * Held for a whole processNonFatals run; syncNonFatals returns at once when it is already
     * locked instead of waiting for it.
     */
    private val nonFatalSyncMutex = Mutex()
    /**
     * Held for a whole processCrashes run, independent of the non-fatal mutex.
     */
    private val crashSyncMutex = Mutex()


    /**
     * Stores one report and, unless the row is only meant to be stored, uploads just that row at
     * once. tag picks the non-fatal table and the NONFATAL kind when true; resyncRequired routes
     * the upload through the pre-fetched auth path. Unlike the batch syncs, this path neither
     * checks nor updates the shared sync time and throttle flag, and it sends the stored JSON
     * without normalizeErrorArray.
     */
    override suspend fun trackCrash(
        jsonCrashObject: JSONObject,
        tag: Boolean,
        shouldStoreCrashInfo: Boolean,
        resyncRequired: Boolean
    ) {
        withContext(Dispatchers.IO) {
            // A null holder means tracking was off, the device could not be resolved, or the
            // insert returned nothing; nothing is sent then.
            val jsonRowHolder: JsonRowHolder =
                insertCrashStats(jsonCrashObject, tag) ?: return@withContext

            // With resyncRequired set and shouldStoreCrashInfo false, the row is already inserted
            // and stays in the database for a later batch sync instead of being sent now.
            if (!shouldStoreCrashInfo && resyncRequired) {//No need to resend process crashes again.
                return@withContext
            }

            ZennonixLogger.log("ZennonixCrashTracker - Enter Attempt Sync or Timed Sync")

            // The single row id is kept so the clear step can delete it, or count a failure
            // against it.
            val syncedCrashArray = arrayListOf(jsonRowHolder.rowId)
            val infoArray = JSONArray()

            val jsonObject = JSONObject(jsonRowHolder.statJson)
            infoArray.put(jsonObject)

            val zennonixResponse = requestWithAuth(
                if (tag) ErrorKind.NONFATAL else ErrorKind.CRASH,
                jsonRowHolder.deviceRowId,
                jsonRowHolder.userRowId,
                infoArray,
                resyncRequired
            )

            // Success deletes the row; any other response leaves it stored with its failure
            // counter raised.
            if (tag) clearSentNonFatals(zennonixResponse, syncedCrashArray) else clearSentCrashes(zennonixResponse, syncedCrashArray)
        }
    }

    /**
     * Stores last crash information
     * **/
    fun saveLastCrashInfo(errorStr: String?) {
        ZennonixLogger.log("ZennonixCrashTracker - Last crash has been stored.")
        // A null argument is stored as the text "null", because toString on a null reference
        // yields that string, so getLastCrashInfo then returns "null" rather than null.
        preferences.edit().putString("lastCrashInfo", errorStr.toString()).apply()
    }

    override fun getLastCrashInfo(): String? {
        // Returns null only when nothing was ever saved under lastCrashInfo.
        return preferences.getString("lastCrashInfo", null)
    }

    override fun isLastCrashTracked(): Boolean {
        // insertCrashStats writes this flag: true when a report passed the tracking checks, false
        // when it was rejected. It reads false before any report.
        return preferences.getBoolean("isLastCrashTracked", false)
    }

    override fun setLastCrashTracked(status: Boolean) {
        preferences.edit().putBoolean("isLastCrashTracked", status).apply()
    }

    /**
     * Function to swap crash or nonfatal keys with message keys
     * @param crashStats array with values
     * @return Array with updated values
     */
    private fun normalizeErrorArray(crashStats: JSONArray): JSONArray {
        // Each element is rewritten in place into the upload's field names, and rows that already
        // carry errortype pass through untouched. Example:
        // {"crash":"trace","happendat":42,"batteryin":50,"networkbandwidth":3} becomes
        // {"message":"trace","happenedat":42,"listofhappenedtime":42,"errortype":"native","batterystatus":50,"happenedcount":1}.
        val finalArray = JSONArray()
        for (i in 0 until crashStats.length()) {
            var jsonObject: JSONObject = if (crashStats.optJSONObject(i).has("errortype")) {
                crashStats.optJSONObject(i)
            } else {
                crashStats.getJSONObject(i).apply {
                    // For React Native rows the count field is dropped, and happenedcount is set
                    // to 1 below.
                    if (has("reactnativemessage")) {
                        renameJsonKey(this, "reactnativemessage", "message")
                        put("errortype", "reactnative")
                        remove("numberofoccurance")
                    } else {
                        // renameJsonKey ignores a missing key, so calling it for both crash and
                        // nonfatal renames whichever one the row has.
                        renameJsonKey(this, "crash", "message")
                        renameJsonKey(this, "nonfatal", "message")
                        remove("networkbandwidth")
                        // This must run before happendat is renamed below, because get throws
                        // JSONException once the key is gone, or when it was never there.
                        put("listofhappenedtime", get("happendat"))
                        put("errortype", "native")
                        renameJsonKey(this, "batteryin", "batterystatus")
                    }
                    // Both branches end here: each row counts as one occurrence, and happendat
                    // becomes happenedat.
                    put("happenedcount", 1)
                    renameJsonKey(this, "happendat", "happenedat")
                }
            }
            finalArray.put(jsonObject)
        }
        return finalArray
    }

    private fun renameJsonKey(json: JSONObject, oldKey: String, newKey: String) {
        // opt returns null for a missing key, which makes the rename a no-op instead of adding a
        // new key.
        val value: Any = json.opt(oldKey) ?: return // Get the value of the old key
        json.remove(oldKey) // Remove the old key
        json.put(newKey, value) // Put the value with the new key
    }

    /**
     * Sends one error upload and returns the server's response. The auth protocol is given orgId
     * and appId and supplies the network client, token, device and user; callers pass the device
     * and user row ids into these parameters. fromExceptionResend picks
     * makeRequestWithAuthUsingPreFetchedValues with execute(true, request); otherwise it uses
     * makeNetworkRequestWithAuth with the default execute.
     */
    private suspend fun requestWithAuth(
        errorType: ErrorKind, orgId: Int, appId: Int, body: JSONArray, fromExceptionResend: Boolean = false
    ): AppticsResponse {
        return withContext(Dispatchers.IO) {
            if (fromExceptionResend) {
                ZennonixLogger.log("ZennonixCrashTracker - Called \"makeRequestWithAuthUsingPreFetchedValues\" method.")
                zennonixAuthProtocol.makeRequestWithAuthUsingPreFetchedValues(orgId, appId) { networkClient, token, device, user ->
                    val bearerToken = "Bearer $token"
                    val type = errorType.getLabel()
                    val versionId = device.versionId
                    val releaseId = device.releaseId
                    val packageName = context.packageName
                    // Identity rule: with a user, the request carries deviceId, the user's orgId
                    // and userId, with userId omitted when blank; without a user, it carries only
                    // guestId.
                    val deviceId = if (user != null) device.deviceId else null
                    val userId = if (user != null && !user.userId.isBlank()) user.userId else null
                    val guestId = if (user == null) device.guestId else null
                    val userOrgId = user?.orgId
                    // The body is the meta/exceptiondetails wrapper from buildPayloadJson, passed
                    // through preparePayload.
                    val payload = encodePayload(body, device)
                    val request = RequestBuilder.buildExceptionRequest(
                        type,
                        bearerToken,
                        versionId,
                        releaseId,
                        packageName = packageName,
                        deviceId = deviceId,
                        guestId = guestId,
                        userId = userId,
                        orgId = userOrgId,
                        body = payload
                    )
                    networkClient.execute(true, request)
                }
            } else {
                ZennonixLogger.log("ZennonixCrashTracker - Called \"makeNetworkRequestWithAuth\" method.")
                // Builds the same request as the resend branch; only the auth call and the execute
                // arguments differ.
                zennonixAuthProtocol.makeNetworkRequestWithAuth(orgId, appId) { networkClient, token, device, user ->
                    val bearerToken = "Bearer $token"
                    val type = errorType.getLabel()
                    val versionId = device.versionId
                    val releaseId = device.releaseId
                    val packageName = context.packageName
                    val deviceId = if (user != null) device.deviceId else null
                    val userId = if (user != null && !user.userId.isBlank()) user.userId else null
                    val guestId = if (user == null) device.guestId else null
                    val userOrgId = user?.orgId
                    val payload = encodePayload(body, device)
                    val request = RequestBuilder.buildExceptionRequest(
                        type,
                        bearerToken,
                        versionId,
                        releaseId,
                        packageName = packageName,
                        deviceId = deviceId,
                        guestId = guestId,
                        userId = userId,
                        orgId = userOrgId,
                        body = payload
                    )
                    networkClient.execute(request = request)
                }
            }
        }
    }


    /***
     * Function to process inserted crash stat
     */
    private suspend fun processCrashes() {
        // The groups are read before the time checks, so this read happens even when the sync is
        // then skipped.
        val crashStatsGroupedByAppId = withDb(zennonixDB) { db -> db.crashStatsDao().getStatsGroups() }
        val lastExceptionSyncInMillis = preferences.getLong("lastExceptionsSyncedTime", 0L)
        // Example: a last sync 10,000 ms ago gives 10,000, which is inside 1..15000, so the sync
        // is skipped. A stored 0 (never synced) gives the full current time and passes, and so
        // does a difference of exactly 0.
        val differenceTime = abs(lastExceptionSyncInMillis - currentTimeMillis())
        if (differenceTime in 1L..15000L) {//condition to skip
            ZennonixLogger.log("Crashes cannot be flushed within 15seconds interval.")
            return
        }

        val isErrorThrottlingStatus = preferences.getBoolean("isExceptionSyncBlocked", false)
        // After a throttling response, this flag holds syncs back until 60,000 ms have passed
        // since that response: at 30,000 ms this returns, and at 61,000 ms the sync goes ahead.
        if (isErrorThrottlingStatus && differenceTime < 60000) {//skip sending so that it can be stored into database
            ZennonixLogger.log("Crashes cannot be synced at this moment, Throttling Error")
            return
        }

        // A null from withDb ends the sync; an empty list skips pruning, and the loop below then
        // runs zero times.
        if (crashStatsGroupedByAppId == null) {
            return
        } else if (crashStatsGroupedByAppId.isNotEmpty()) {
            // Pruning runs before batching, using maxCrashCount (3) and a cutoff seven days before
            // now, so rows it deletes are never uploaded.
            val calender = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }
            withDb(zennonixDB) { db ->
                val dao = db.crashStatsDao()
                dao.deleteExcessStats(maxCrashCount)
                dao.deleteStatsOlderThan(calender.timeInMillis)
                ZennonixLogger.log("ZennonixCrashTracker - Removed the old crashes that are either greater than $maxCrashCount or older than 7 days.")
            }
        }

        // Each group is one device row id and user row id pair, and each group gets its own
        // upload.
        for (crashStatGroupId in crashStatsGroupedByAppId) {
            val infoArray = JSONArray()
            val syncedCrashArray = arrayListOf<Int>()
            // 0 is the starting cursor; each later fetch passes the rowId of the last fetched row.
            var jsonRowHolderObject = withDb(zennonixDB) { db ->
                db.crashStatsDao().getNextStats(crashStatGroupId.deviceRowId, crashStatGroupId.userRowId, 0)
            }
            var currentLength = 0

            // Rows are fetched one after another until the body size limit is reached
            while (jsonRowHolderObject != null && currentLength < maxBodyLength) {
                // currentLength is the length of the serialized array so far. Example: at 499,000,
                // a 2,000-character row makes 501,000, which is over 500,000, so the loop stops
                // and that row waits for a later sync. A first row longer than the limit leaves
                // the array empty, and the group then sends nothing.
                if (jsonRowHolderObject.statJson.length + currentLength <= maxBodyLength) {
                    val jsonObject = JSONObject(jsonRowHolderObject.statJson)
                    infoArray.put(jsonObject)
                    syncedCrashArray.add(jsonRowHolderObject.rowId)
                    // This is measured from the whole array, brackets and commas included, not
                    // from a sum of row lengths.
                    currentLength =  infoArray.toString().length
                    jsonRowHolderObject = withDb(zennonixDB) { db ->
                        val previous = jsonRowHolderObject ?: return@withDb null
                        db.crashStatsDao().getNextStats(crashStatGroupId.deviceRowId, crashStatGroupId.userRowId, previous.rowId)
                    }
                } else {
                    ZennonixLogger.log("ZennonixCrashTracker - The crash body length has exceeded ${currentLength + jsonRowHolderObject.statJson.length}.")
                    break
                }
            }
            if (infoArray.length() > 0) {
                val zennonixResponse: AppticsResponse = requestWithAuth(
                    ErrorKind.CRASH,
                    crashStatGroupId.deviceRowId,
                    crashStatGroupId.userRowId,
                    normalizeErrorArray(infoArray)
                )

                // An UNKNOWN_HOST result does not start the 15-second window, so the next sync is
                // not held back by it.
                if (zennonixResponse.status != AppticsResponse.Status.UNKNOWN_HOST) {
                    preferences.edit().putLong("lastExceptionsSyncedTime", currentTimeMillis()).apply()
                }
                // When throttled, the flag is set and the remaining groups are left for a later
                // sync; the rows in this batch are neither deleted nor marked failed.
                if (zennonixResponse.status == AppticsResponse.Status.URL_THROTTLING_ERROR) {
                    preferences.edit().putBoolean("isExceptionSyncBlocked", true).apply()
                    return
                }
                // Any other response clears the throttle flag before the rows are cleared or
                // counted as failed.
                preferences.edit().putBoolean("isExceptionSyncBlocked", false).apply()

                clearSentCrashes(zennonixResponse, syncedCrashArray)

            } else {
                ZennonixLogger.log("ZennonixCrashTracker - Crash Stats Array is Empty.")
            }

        }
    }

    /**
     * Function to sync non fatals with server on the worker dispatcher
     */
    override suspend fun syncNonFatals() {
        // Runs on workerDispatcher, which is Dispatchers.IO unless another dispatcher is injected.
        withContext(workerDispatcher) {
            // When error tracking is off, nothing is sent and the stored rows stay.
            if (!ZennonixModule.errorTrackingStatus()){
                ZennonixLogger.log("ZennonixCrashTracker - The pricing tag is: ${ZennonixModule.errorTrackingStatus()}.")
                return@withContext
            }
            // isLocked makes an overlapping call return instead of queuing, so a second trigger
            // during a sync does nothing.
            if(nonFatalSyncMutex.isLocked) {
                ZennonixLogger.log("ZennonixCrashTracker - The non fatal sync mutex was locked.")
                return@withContext
            }
            nonFatalSyncMutex.withLock {
                processNonFatals()
            }
        }
    }

    /**
     * Function to sync crashes with server on the worker dispatcher
     */
    override suspend fun syncCrashes() {
        // Same gating as syncNonFatals but with crashSyncMutex, so a crash sync and a non-fatal
        // sync can run at the same time.
        withContext(workerDispatcher) {
            if (!ZennonixModule.errorTrackingStatus()){
                ZennonixLogger.log("ZennonixCrashTracker - The pricing tag is: ${ZennonixModule.errorTrackingStatus()}.")
                return@withContext
            }
            if(crashSyncMutex.isLocked) {
                ZennonixLogger.log("ZennonixCrashTracker - The crash sync mutex was locked.")
                return@withContext
            }
            crashSyncMutex.withLock {
                processCrashes()
            }
        }
    }

    /**
     * Function to process inserted non fatal
     */
    private suspend fun processNonFatals() {
        // Unlike processCrashes, the time checks run before any database read. The 15-second and
        // 60-second rules and the preferences they read are shared with crash syncs.
        val lastExceptionSyncInMillis = preferences.getLong("lastExceptionsSyncedTime", 0L)
        val differenceTime = abs(lastExceptionSyncInMillis - currentTimeMillis())
        if (differenceTime in 1L..15000L) {//condition to skip
            return
        }
        val isErrorThrottlingStatus = preferences.getBoolean("isExceptionSyncBlocked", false)
        if (isErrorThrottlingStatus && differenceTime < 60 * 1000) {//skip sending so that it can be stored into database
            return
        }

        val crashStatsGroupedByAppId = withDb(zennonixDB) { db -> db.nonFatalStatsDao().getStatsGroups() }
        if (crashStatsGroupedByAppId != null && crashStatsGroupedByAppId.isNotEmpty()) {
            val calender = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }
            withDb(zennonixDB) { db ->
                val dao = db.nonFatalStatsDao()
                // Non-fatal pruning passes the same maxCrashCount (3) and seven-day cutoff as
                // crash pruning.
                dao.deleteExcessStats(maxCrashCount)
                dao.deleteStatsOlderThan(calender.timeInMillis)
                ZennonixLogger.log("ZennonixCrashTracker - Removed the old non fatal that are either greater than $maxCrashCount or older than 7 days.")
            }
        }

        // A null group list from withDb ends the sync here; pruning was already skipped for it
        // above.
        for (nonFatalGroup in crashStatsGroupedByAppId ?: return) {
            val infoArray = JSONArray()
            val syncedNonFatalArray = arrayListOf<Int>()
            // Batches are built exactly as in processCrashes, but against the non-fatal table.
            var jsonRowHolderObject = withDb(zennonixDB) { db ->
                db.nonFatalStatsDao().getNextStats(nonFatalGroup.deviceRowId, nonFatalGroup.userRowId, 0)
            }
            var currentLength = 0

            // Rows are fetched one after another until the body size limit is reached
            while (jsonRowHolderObject != null && currentLength < maxBodyLength) {
                if (jsonRowHolderObject.statJson.length + currentLength <= maxBodyLength) {
                    val jsonObject = JSONObject(jsonRowHolderObject.statJson)
                    infoArray.put(jsonObject)
                    syncedNonFatalArray.add(jsonRowHolderObject.rowId)
                    currentLength =  infoArray.toString().length
                    jsonRowHolderObject = withDb(zennonixDB) { db ->
                        val previous = jsonRowHolderObject ?: return@withDb null
                        db.nonFatalStatsDao().getNextStats(nonFatalGroup.deviceRowId, nonFatalGroup.userRowId, previous.rowId)
                    }

                } else {
                    ZennonixLogger.log("ZennonixCrashTracker - The crash body length has exceeded ${currentLength + jsonRowHolderObject.statJson.length}.")
                    break
                }
            }

            if (infoArray.length() > 0) {
                val zennonixResponse: AppticsResponse = requestWithAuth(
                    ErrorKind.NONFATAL,
                    nonFatalGroup.deviceRowId,
                    nonFatalGroup.userRowId,
                    normalizeErrorArray(infoArray)
                )

                if (zennonixResponse.status != AppticsResponse.Status.UNKNOWN_HOST) {
                    preferences.edit().putLong("lastExceptionsSyncedTime", currentTimeMillis()).apply()
                }
                // A throttle here also holds back the next crash sync, because the flag is shared.
                if (zennonixResponse.status == AppticsResponse.Status.URL_THROTTLING_ERROR) {
                    preferences.edit().putBoolean("isExceptionSyncBlocked", true).apply()
                    return
                }
                preferences.edit().putBoolean("isExceptionSyncBlocked", false).apply()

                clearSentNonFatals(zennonixResponse, syncedNonFatalArray)

            } else {
                ZennonixLogger.log("ZennonixCrashTracker - Non fatal Stats Array is Empty.")
            }

        }
    }

    /**
     * Function to delete sent crash Stats from the local store, or to count a failed sync
     * */
    private suspend fun clearSentCrashes(zennonixResponse: AppticsResponse, syncedRows: ArrayList<Int>) {
        // syncedRows must list only the rows that went into this request: success deletes exactly
        // those rows, and any other response raises their counter.
        withDb(zennonixDB) { db ->
            val dao = db.crashStatsDao()
            if(zennonixResponse.isSuccess) {
                dao.deleteStats(syncedRows)
                ZennonixLogger.log("ZennonixCrashTracker - Sent crashes have been cleared.")
            } else {
                dao.incrementSyncFailedCounter(syncedRows)
                ZennonixLogger.log("ZennonixCrashTracker - Sync failed counter called. Crash process rows: $syncedRows")
            }
        }
    }

    /**
     * Same as clearSentCrashes, but against the non-fatal table.
     */
    private suspend fun clearSentNonFatals(zennonixResponse: AppticsResponse, syncedRows: ArrayList<Int>) {
        withDb(zennonixDB) { db ->
            val dao = db.nonFatalStatsDao()
            if(zennonixResponse.isSuccess) {
                dao.deleteStats(syncedRows)
                ZennonixLogger.log("ZennonixCrashTracker - Sent Non fatal have been cleared.")
            } else {
                dao.incrementSyncFailedCounter(syncedRows)
                ZennonixLogger.log("ZennonixCrashTracker - Sync failed counter called. Non fatal process rows: $syncedRows")
            }
        }
    }

    /**
     * Checks whether any crash stats are stored
     */
    override suspend fun hasPendingCrashes(): Boolean {
        // A null from withDb is reported as no pending crashes.
        val pendingCrashCount = withDb(zennonixDB) { db -> db.crashStatsDao().getStatsCount() }
        return pendingCrashCount != null && pendingCrashCount > 0
    }

    /**
     * The label is what requestWithAuth sends as the request's error type.
     */
    enum class ErrorKind (private val label: String) {
        CRASH("fatal"),
        NONFATAL("nonfatal"),
        ANR("anr");

        fun getLabel(): String {
            return label;
        }
    }

    /**
     * Function to insert crash Stats into database
     * @param exceptionDetails base crash data
     * @param isNonFatalOrAnr specifies whether it is nonfatal
     */
    private suspend fun insertCrashStats(
        exceptionDetails: JSONObject,
        isNonFatalOrAnr: Boolean,
    ): JsonRowHolder? = withContext(Dispatchers.IO) {
        // The last crash info is saved before any check, so it is kept even when the report is
        // then rejected.
        saveLastCrashInfo(exceptionDetails.toString())
        // Crash tracking being off rejects only fatal crashes, while non-fatal and ANR reports
        // still pass. An archived version, or error tracking being off, rejects every kind.
        if((!zennonixDeviceTrackingState.isCrashTrackingEnabled() && !isNonFatalOrAnr) || ZennonixModule.isVersionArchived() || !ZennonixModule.errorTrackingStatus()) {
            ZennonixLogger.log("ZennonixCrashTracker - The Crash Tracker has been disabled or app version was archived.")
            ZennonixLogger.log("ZennonixCrashTracker - Zennonix Crash Tracker: ${zennonixDeviceTrackingState.isCrashTrackingEnabled()}, " +
                    "Version Archived: ${ZennonixModule.isVersionArchived()}, Error Tracking Status: ${ZennonixModule.errorTrackingStatus()}")
            preferences.edit().putBoolean("isLastCrashTracked", false).apply()
            return@withContext null
        }
        setLastCrashTracked(true)

        // -1 means there is no cached device row id. The device is then looked up and initialised
        // if missing, and a device that is still missing drops the report.
        var zuid = zennonixDeviceManager.getCurrentDeviceRowId()
        if(zuid == -1) {
            var device = zennonixDeviceManager.getCurrentDevice()
            if (device == null) {
                zennonixDeviceManager.initDevice()
                device = zennonixDeviceManager.getCurrentDevice() ?: return@withContext null
            }
            zuid = device.rowId
        }
        // A user row id of -1 falls back to the current user's row, and stays -1 when there is no
        // current user.
        var userId = zennonixUserManager.getCurrentUserRowId().get()
        if (userId == -1) {
            val user = zennonixUserManager.getCurrentUser()
            userId = user?.rowId ?: -1
        }

        val trackingState = zennonixDeviceTrackingState.getTrackingState()
        // Tracking states 4 and 6 store the report without a user row.
        if (trackingState == 4 || trackingState == 6) {
            userId = -1
        }

        // Non-fatal and ANR rows are always stored with user row id -1, so they group under their
        // device alone.
        val jsonRowHolder = JsonRowHolder(zuid, if (!isNonFatalOrAnr) userId else -1).apply {
            statJson = exceptionDetails.toString()
            sessionId = ZennonixModule.currentSessionId()
        }

        ZennonixLogger.log("ZennonixCrashTracker - CrashStats: " + jsonRowHolder.statJson)

        // Non-fatal and ANR errors go into the non fatal stats table, others into the crash stats
        // table. A null result from withDb means the row was not stored, and nothing is returned.
        val rowId = withDb(zennonixDB) { db ->
            if (isNonFatalOrAnr) db.nonFatalStatsDao().insertStats(jsonRowHolder).toInt() else db.crashStatsDao().insertStats(jsonRowHolder).toInt()
        } ?: return@withContext null
        ZennonixLogger.log("ZennonixCrashTracker - The crash stats have been inserted into the database. Row ID: $rowId")
        // The holder returns with its database row id, so trackCrash can delete, or fail, exactly
        // that row.
        jsonRowHolder.rowId = rowId

        jsonRowHolder
    }

    /**
     * Wraps the rows with the device meta and hands the JSON text to preparePayload, whose result
     * becomes the request body.
     */
    private fun encodePayload(crashDetails: JSONArray, device: DeviceInfo): String {
        return preparePayload(context, buildPayloadJson(crashDetails, device))
    }

    private fun buildPayloadJson(crashDetails: JSONArray, device: DeviceInfo): String {
        // Shape: {"meta": device.metaJson, "exceptiondetails": [rows]}.
        return JSONObject().apply {
            put("meta", device.metaJson)
            put("exceptiondetails", crashDetails)
        }.toString()
    }
}
