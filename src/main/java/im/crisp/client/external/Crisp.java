package im.crisp.client.external;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import im.crisp.client.internal.network.ChatServer;
import im.crisp.client.internal.storage.SettingsStore;

/**
 * Entry point of the SDK: logging, website configuration and the push token.
 */
public final class Crisp {

    private static volatile Logger.Level logLevel = Logger.Level.INFO;

    private Crisp() {
    }

    public static Logger.Level getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(@NonNull Logger.Level level) {
        logLevel = level;
    }

    /**
     * Writes the message to the Android log when the current log level shows its level.
     */
    public static void log(@NonNull Logger.Level level, String tag, String message) {
        if (!logLevel.isAtLeast(level)) {
            return;
        }
        switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            default:
                Log.w(tag, message);
                break;
        }
    }

    /**
     * Makes the given website the current one; its stored session becomes the current session.
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId) {
        SettingsStore.getInstance(context).setWebsiteId(websiteId);
    }

    /**
     * Hands the push token to the chat server for the current website.
     */
    public static void sendPushToken(@NonNull Context context, String token) {
        ChatServer.receivePushToken(SettingsStore.getInstance(context).getWebsiteId(), token);
    }
}
