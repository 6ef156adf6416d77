package app.passwordpolicy;

/**
 * Constants shared by the screens and tasks that implement it.
 */
public interface DialogCallback {

    /**
     * {device locale as "ll-CC" or "ll", Accept-Language sent to the server}. The tasks take the
     * first row whose device tag equals the full locale or its language, so the rows with a
     * country come before the language-only rows. The server tags are the locales the app ships
     * (AppUtils.getConfigurationForLocale).
     */
    String[][] localeMappings = {
            {"en-US", "en-US"}, {"en-GB", "en-GB"}, {"fr-CA", "fr-CA"}, {"fr-FR", "fr-FR"},
            {"zh-TW", "zh-TW"}, {"zh-HK", "zh-TW"}, {"zh-CN", "zh-CN"}, {"es-MX", "es-MX"}, {"pt-BR", "pt-BR"},
            {"ar", "ar-EG"}, {"da", "da-DK"}, {"de", "de-DE"}, {"en", "en-US"}, {"es", "es-MX"},
            {"fi", "fi-FI"}, {"fr", "fr-FR"}, {"it", "it-IT"}, {"iw", "iw-IL"}, {"he", "iw-IL"},
            {"ja", "ja-JP"}, {"nb", "nb-NO"}, {"no", "nb-NO"}, {"nl", "nl-NL"}, {"pl", "pl-PL"},
            {"pt", "pt-BR"}, {"ru", "ru-RU"}, {"sv", "sv-SE"}, {"tr", "tr-TR"}, {"zh", "zh-CN"},
            {"ko", "ko-KR"}
    };
}
