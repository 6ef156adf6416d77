package app.settings

/**
 * The action that SettingActionViewModelFactory hands to the view models it creates.
 */
interface SettingAction
