/*
 * Builds view models from a SettingAction, using the SettingActionFake object instead whenever it
 * loads.
 */
package app.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SettingActionViewModelFactory(private val settingAction: SettingAction) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val mSettingAction = try {
            // A missing class or a null objectInstance makes this throw, which falls back to
            // settingAction.
            Class.forName("com.zoho.apptics.core.SettingActionFake").kotlin.objectInstance as SettingAction
        } catch (exception: Exception) {
            settingAction
        }
        // The class needs a public single-SettingAction constructor.
        return modelClass.getConstructor(SettingAction::class.java).newInstance(mSettingAction)
    }

}
