package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

import java.util.Objects;

/**
 * Persistent SDK settings: the current website, the session joined for each website and the push token.
 */
public final class SettingsStore {

    private static final String PREFERENCES_NAME = "im.crisp.client.settings";
    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String SESSION_ID_KEY_PREFIX = "session_id.";
    private static final String PUSH_TOKEN_KEY = "push_token";

    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(@NonNull Context context) {
        return new SettingsStore(context);
    }

    @Nullable
    public String getWebsiteId() {
        return preferences.getString(WEBSITE_ID_KEY, null);
    }

    public void setWebsiteId(@NonNull String websiteId) {
        preferences.edit().putString(WEBSITE_ID_KEY, websiteId).apply();
    }

    /**
     * Stores the session that the chat joined for the website.
     */
    public void setSession(@NonNull String websiteId, @NonNull SessionJoinedEvent session) {
        preferences.edit().putString(SESSION_ID_KEY_PREFIX + websiteId, session.getSessionId()).apply();
    }

    @Nullable
    public SessionJoinedEvent getSession(@NonNull String websiteId) {
        String sessionId = preferences.getString(SESSION_ID_KEY_PREFIX + websiteId, null);
        return sessionId != null ? new SessionJoinedEvent(sessionId) : null;
    }

    /**
     * @return the session stored for the current website, or null when there is none.
     */
    @Nullable
    public SessionJoinedEvent getCurrentSession() {
        String websiteId = getWebsiteId();
        return websiteId != null ? getSession(websiteId) : null;
    }

    /**
     * @return true if the token differs from the stored one and was stored.
     */
    public boolean savePushToken(String token) {
        if (Objects.equals(token, preferences.getString(PUSH_TOKEN_KEY, null))) {
            return false;
        }
        preferences.edit().putString(PUSH_TOKEN_KEY, token).apply();
        return true;
    }
}
