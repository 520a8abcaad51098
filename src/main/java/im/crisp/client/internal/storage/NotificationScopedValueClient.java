package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Notification values stored per website.
 */
public final class NotificationScopedValueClient {

    private static final String PREFERENCES_NAME = "im.crisp.client.notification";
    private static final String CHANNEL_VERSION_KEY_PREFIX = "channel_version.";

    private final SharedPreferences preferences;

    private NotificationScopedValueClient(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static NotificationScopedValueClient getInstance(@NonNull Context context) {
        return new NotificationScopedValueClient(context);
    }

    /**
     * @return the version of the website's notification channel, 0 when none was created.
     */
    public int getChannelVersion(@NonNull String websiteId) {
        return preferences.getInt(CHANNEL_VERSION_KEY_PREFIX + websiteId, 0);
    }

    public void setChannelVersion(@NonNull String websiteId, int version) {
        preferences.edit().putInt(CHANNEL_VERSION_KEY_PREFIX + websiteId, version).apply();
    }
}
