package de.brarofen.getraenkeliste;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers only; no instances.
 */
final class ServerAddress {

    private ServerAddress() {
    }

    /**
     * Trims the address and puts https:// in front when it has no scheme. Any other scheme is
     * kept, so the caller's https check can reject it.
     */
    static String normalize(String value) {
        String url = value == null ? "" : value.trim();
        if (url.isEmpty() || url.contains("://")) return url;
        return "https://" + url;
    }

    /** Rewrites a stored serverUrl from an older version into its normalized form. */
    static void migrate(Context context) {
        SharedPreferences preferences =
            context.getSharedPreferences("getraenkeliste", Context.MODE_PRIVATE);
        String stored = preferences.getString("serverUrl", null);
        // With nothing stored there is nothing to write, and an unchanged value is not rewritten.
        if (stored == null) return;
        String normalized = normalize(stored);
        if (!normalized.equals(stored)) {
            preferences.edit().putString("serverUrl", normalized).apply();
        }
    }
}
