/*
 * Chooses the Russian or English variant of user-facing text from the configured language, and
 * builds the restart notice shown after mod files change.
 */
package dev.valnolix;

final class Messages {
    private Messages() {
    }

    static String text(Settings settings, String english, String russian) {
        return settings.language() == Settings.Language.RU_RU ? russian : english;
    }

    static String restart(Settings settings) {
        // When AutoModpack is enabled, the notice also asks for the modpack to be regenerated
        // before the restart.
        if (settings.enableAutoModpack()) {
            return text(settings,
                    "Mod files changed. Run /amp generate to regenerate the AutoModpack modpack, then restart the server.",
                    "Файлы модов изменены. Выполните /amp generate для пересборки AutoModpack, затем перезапустите сервер.");
        }
        return text(settings,
                "Mod files changed. Restart the server to apply them; no hot reload was performed.",
                "Файлы модов изменены. Перезапустите сервер для применения; hot reload не выполнялся.");
    }
}
