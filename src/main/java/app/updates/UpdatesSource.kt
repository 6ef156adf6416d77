/*
 * Declares four per-module config holders plus two suspending calls: a single-module fetch
 * returning JSON, and a full refresh.
 */
package app.updates

import androidx.lifecycle.s_2
import com.zoho.zennonix.core.BaseModule
import org.json.JSONObject

internal interface UpdatesSource {
    fun getRatingFlow(): s_2<JSONObject?>
    fun getCrossPromoFlow(): s_2<JSONObject?>
    fun getUpdatesFlow(): s_2<JSONObject?>
    fun getRemoteConfigFlow(): s_2<JSONObject?>

    suspend fun fetchFeatureConfig(moduleName: BaseModule.ModuleName): JSONObject?
    suspend fun refreshUpdates()
}
