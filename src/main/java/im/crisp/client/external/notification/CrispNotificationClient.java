package im.crisp.client.external.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.NotificationScopedValueClient;
import im.crisp.client.internal.storage.SettingsStore;
import im.crisp.client.internal.theme.ThemeConfig.ColorTheme;
import im.crisp.client.internal.utils.PermissionHelper;
import im.crisp.client.internal.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Facade responsible for handling all notification-related logic.
 * It provides methods to determine if a notification is from Crisp,
 * constructs notifications according to given options and shows them accordingly.
 */
public final class CrispNotificationClient {

    /**
     * Version of the notification channel settings stored per website.
     */
    private static final int CHANNEL_VERSION = 1;

    /**
     * Keys of the notification data payload and of the Crisp intent extras.
     */
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String SESSION_ID_KEY = "session_id";
    private static final String SENDER_KEY = "sender";

    /**
     * Identifier for the Crisp sender.
     */
    private static final String CRISP_SENDER = "crisp";

    /**
     * Constants used for notification customization.
     */
    private static final String ICON_META_KEY = "com.google.firebase.messaging.default_notification_icon";
    private static final String COLOR_META_KEY = "com.google.firebase.messaging.default_notification_color";

    /**
     * Callback interface to receive the fetched push token.
     */

    public interface TokenCallback {
        /**
         * Called when the push token is available or if fetching failed.
         *
         * @param token The fetched push token, or null if retrieval failed.
         */
        void onToken(@Nullable String token);
    }

    /**
     * Initialize Firebase Messaging and create the notification channel.
     *
     * @param context                The application context.
     * @param websiteId              The ID of the website for which the notification channel is being created.
     * @param textNotificationParams Value formatted into the notification channel name.
     */
    public static void initialize(@NonNull Context context, @NonNull String websiteId, @NonNull String textNotificationParams) {
        Crisp.log(Logger.Level.INFO, "Crisp", "FCM init");
        FirebaseMessaging instance;
        // Getting the instance under the class lock uses the same lock as fetchToken.
        synchronized (FirebaseMessaging.class) {
            instance = FirebaseMessaging.getInstance();
        }
        // Enable FCM auto-init and persist the setting
        // The flag is persisted in the messaging preferences file so auto-init stays enabled
        // across restarts. apply() writes asynchronously.
        instance.setAutoInitEnabled(true);
        // This runs on every initialize, and the version check makes repeat calls cheap.
        createNotificationChannel(context, websiteId, textNotificationParams);
    }

    /**
     * Check if the app has permission to post notifications.
     * This method is relevant for Android versions 13 and above (Tiramisu), where runtime permissions are required.
     * For older versions, it returns true as notifications are allowed by default.
     *
     * @param context The application context.
     * @return true if notifications can be posted, false otherwise.
     */
    public static boolean canPostNotifications(@NonNull Context context) {
        // Before Android 13, posting needs no runtime permission, so only the system-wide switch
        // checked in handleNotification can block it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionHelper.getInstance().hasPermission(context, "android.permission.POST_NOTIFICATIONS");
    }

    /**
     * Check if the given intent corresponds to a Crisp session that currently exists.
     *
     * @param context The application context.
     * @param intent  The intent to check.
     * @return true if the session exists, false otherwise.
     */
    public static boolean isSessionExist(@NonNull Context context, @NonNull Intent intent) {
        // A missing website extra always yields false.
        return sessionExists(context, getWebsite(intent), getSessionId(intent));
    }

    /**
     * Check if the given intent corresponds to the current session.
     *
     * @param context The application context.
     * @param intent  The intent to check.
     * @return true if the intent is for the current session, false otherwise.
     */
    public static boolean isCurrentSession(@NonNull Context context, @NonNull Intent intent) {
        String website = getWebsite(intent);
        String sessionId = getSessionId(intent);
        return isCurrentSessionIds(context, website, sessionId);
    }

    /**
     * Get the Website ID from the given intent.
     *
     * @param intent The intent to check.
     * @return The Website ID associated with the intent.
     */
    @Nullable
    public static String getWebsite(@NonNull Intent intent) {
        return intent.getStringExtra(WEBSITE_ID_KEY);
    }

    /**
     * Get the Session ID from the given intent.
     *
     * @param intent The intent to check.
     * @return The Session ID associated with the intent.
     */
    @Nullable
    public static String getSessionId(@NonNull Intent intent) {
        return intent.getStringExtra(SESSION_ID_KEY);
    }

    /**
     * Check if the given intent was generated from a Crisp notification.
     *
     * @param intent The intent to check.
     * @return true if the intent is from a Crisp notification, false otherwise.
     */
    public static boolean isCrispIntent(@NonNull Intent intent) {
        // The constant comes first, so a missing sender extra gives false instead of throwing.
        return CRISP_SENDER.equals(intent.getStringExtra(SENDER_KEY));
    }

    /**
     * Open the chatbox tied to the given intent.
     * <p>
     * If the session is current, the chatbox is opened directly.
     * If the session exists but is not current, the SDK switches to the relevant website and opens the chatbox.
     * If the session does not exist, the chatbox is not opened.
     *
     * @param context The application context.
     * @param intent  The intent with session information.
     * @return true if the chatbox was opened, false otherwise.
     */
    public static boolean openChatbox(@NonNull Context context, @NonNull Intent intent) {
        boolean isOpened;
        if (!isCrispIntent(intent)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Intent is not a Crisp one, abort chatbox opening...");
            isOpened = false;
        } else {
            String website = getWebsite(intent);
            String sessionId = getSessionId(intent);
            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            // IDs appear in logs only at DEBUG level, and are omitted at lower levels.
            String sessionIdentity = (website != null && sessionId != null) ? sessionId + " (website: " + website + ") " : null;
            // The current-session check runs first so the SDK is not reconfigured for the website
            // it already uses.
            if (isCurrentSessionIds(context, website, sessionId)) {
                Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (isDebug ? sessionIdentity : "") + "is current, opening chatbox...");
                context.startActivity(new Intent(context, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                isOpened = true;
            } else if (sessionExists(context, website, sessionId)) {
                Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (isDebug ? sessionIdentity : "") + "exists, switching website and opening chatbox...");
                // The website must be configured before the activity starts, so the chat opens on
                // the session from the notification.
                Crisp.configure(context, website);
                context.startActivity(new Intent(context, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                isOpened = true;
            } else {
                Crisp.log(Logger.Level.WARN, "Crisp", "Session " + (isDebug ? sessionIdentity : "") + "not found, abort chatbox opening...");
                isOpened = false;
            }
        }
        return isOpened;
    }

    /**
     * Store the given push token and send it to Crisp if it was accepted by the local store.
     *
     * @param context The application context.
     * @param token   The push token.
     */
    public static void sendTokenToCrisp(Context context, String token) {
        // Nothing is sent to Crisp when savePushToken returns false.
        if (SettingsStore.getInstance(context).savePushToken(token)) {
            Crisp.sendPushToken(context, token);
        }
    }

    /**
     * Check if the given notification is sent from Crisp.
     *
     * @param remoteMessage The RemoteMessage received from Firebase.
     * @return true if the notification is from Crisp, false otherwise.
     */
    public static boolean isCrispNotification(@NonNull RemoteMessage remoteMessage) {
        return isCrispNotification(remoteMessage.getData());
    }

    /**
     * Check if the given notification data is sent from Crisp.
     *
     * @param data The data payload of the FCM message.
     * @return true if the notification data is from Crisp, false otherwise.
     */
    public static boolean isCrispNotification(@NonNull Map<String, String> data) {
        // A message without a sender entry is not treated as a Crisp message.
        return CRISP_SENDER.equals(data.get(SENDER_KEY));
    }

    /**
     * Fetch the current push token and deliver it via callback.
     *
     * @param callback callback to receive the push token
     */
    public static void fetchToken(@NonNull TokenCallback callback) {
        FirebaseMessaging instance;
        synchronized (FirebaseMessaging.class) {
            instance = FirebaseMessaging.getInstance();
        }
        // Fetch the FCM token and listen for the result
        instance.getToken().addOnCompleteListener(TaskExecutors.MAIN_THREAD, task -> onTokenFetched(callback, task));
    }

    // Creates the website's notification channel once per channel version
    private static void createNotificationChannel(Context context, String websiteId, String textNotificationParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationScopedValueClient scopedValueClient = NotificationScopedValueClient.getInstance(context);
            int savedChannelVersion = scopedValueClient.getChannelVersion(websiteId);
            // The channel is created only while the stored version is below CHANNEL_VERSION, so
            // raising the constant creates it again on the next initialize. For an existing
            // channel ID, Android updates only the name and description and keeps the user's
            // importance, sound and light settings.
            if (savedChannelVersion < CHANNEL_VERSION) {
                NotificationManagerCompat crispNotificationManager = NotificationManagerCompat.from(context);
                // The ID format must stay identical to the one in handleNotification, or
                // notifications are posted to a channel that does not exist.
                String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
                CharSequence name = context.getString(R.string.crisp_sdk_notification_channel_name, textNotificationParams);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                // On the lock screen the notification is shown without its title and body.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(true);
                // From Android O on, the channel's sound, vibration and lights apply, and the
                // matching builder settings only take effect on older versions.
                channel.setSound(getSoundUri(context), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                channel.enableVibration(true);
                channel.enableLights(true);
                channel.setLightColor(getNotificationColor(context, websiteId));
                crispNotificationManager.createNotificationChannel(channel);
                boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                Crisp.log(Logger.Level.INFO, "Crisp", "Notification channel created for website" + (isDebug ? " " + websiteId : ""));
                // The version is stored only after the channel was created, so an exception before
                // this line causes a retry on the next call.
                scopedValueClient.setChannelVersion(websiteId, CHANNEL_VERSION);
            }
        }
    }


    private static Uri getSoundUri(Context context) {
        String soundResName = "crisp_chat_message_receive";
        return Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + ResourceHelper.getRawIdentifier(context, soundResName));
    }

    private static boolean hasActiveNotification(Context context, @NonNull String websiteId) {
        StatusBarNotification[] statusBarNotifications = context.getSystemService(NotificationManager.class).getActiveNotifications();
        // getActiveNotifications may return null, which is treated as no active notifications.
        List<StatusBarNotification> activeNotificationsList = statusBarNotifications == null ? new ArrayList<>() : Arrays.asList(statusBarNotifications);
        Iterator<StatusBarNotification> iterator = activeNotificationsList.iterator();
        boolean hasActiveNotification = false;
        while (iterator.hasNext()) {
            StatusBarNotification notification = iterator.next();
            // Notifications posted without a tag have a null tag and never match.
            if (websiteId.equals(notification.getTag())) {
                hasActiveNotification = true;
                break;
            }
        }
        return hasActiveNotification;
    }

    /**
     * Retrieve the notification icon.
     * <p>
     * Custom icon can be used by setting up meta-data in the Manifest file.
     * Icon must be a drawable.
     * <pre>
     * &lt;meta-data
     *     android:name="com.google.firebase.messaging.default_notification_icon"
     *     android:resource="&#064;drawable/my_custom_icon" /&gt;
     * </pre>
     * </p>
     *
     * @param context The application context of type {@link Context}.
     * @return The resource ID of the notification icon.
     */
    private static int getNotificationIcon(Context context) {
        Bundle metaData = getMetaData(context);
        // getInt returns the bundled icon when the key is absent. The meta-data bundle itself is
        // null when the manifest declares none.
        return metaData != null ? metaData.getInt(ICON_META_KEY, R.drawable.crisp_sdk_notification_icon)
                : R.drawable.crisp_sdk_notification_icon;
    }

    private static int getNotificationColor(Context context, @NonNull String websiteId) {
        Bundle metaData = getMetaData(context);
        // 0 means no colour meta-data, in which case the website's theme colour is used.
        int resId = metaData != null ? metaData.getInt(COLOR_META_KEY, 0) : 0;
        return resId != 0 ? context.getResources().getColor(resId) : ColorTheme.getThemeColor(context, websiteId).getRegular(context, websiteId);
    }

    /**
     * Utility method to extract meta-data from the application bundle.
     *
     * @param context The application context of type {@link Context}.
     * @return The meta-data Bundle or null if not found.
     */
    @Nullable
    private static Bundle getMetaData(Context context) {
        Bundle metaData;
        try {
            // metaData stays null both when the app declares no meta-data and when the package
            // lookup fails.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            metaData = null;
        }
        return metaData;
    }


    private static boolean isCurrentSessionIds(Context context, String websiteId, String sessionId) {
        SettingsStore websiteManager = SettingsStore.getInstance(context);
        String currentWebsite = websiteManager.getWebsiteId();
        @Nullable
        SessionJoinedEvent sessionJoinedEvent = websiteManager.getCurrentSession();
        String currentSession = sessionJoinedEvent != null ? sessionJoinedEvent.getSessionId() : null;
        // Both comparisons accept null on both sides, so an intent without Crisp extras counts as
        // current when no website is set and no session is joined.
        return Objects.equals(websiteId, currentWebsite) && Objects.equals(sessionId, currentSession);
    }

    private static boolean sessionExists(Context context, String websiteId, String sessionId) {
        // A missing website means no session. With a website but no stored session, a null
        // sessionId still counts as existing, because Objects.equals(null, null) is true.
        if (websiteId == null) return false;
        SettingsStore websiteManager = SettingsStore.getInstance(context);
        @Nullable
        SessionJoinedEvent sessionJoinedEvent = websiteManager.getSession(websiteId);
        String currentSession = sessionJoinedEvent != null ? sessionJoinedEvent.getSessionId() : null;
        return Objects.equals(sessionId, currentSession);
    }

    /**
     * Creates a notification with the provided title and message text.
     *
     * @param context        The application context of type {@link Context}.
     * @param data           The data payload of the FCM message.
     * @param backstack      An optional {@link TaskStackBuilder} defining the Activities of the back stack
     *                       started when the user taps the notification. When null, the application's
     *                       launch Activity is used.
     * @param shouldOpenChat Whether the ChatBox should be opened when the user taps the push notification.
     *                       <code>true</code> by default. When <code>false</code>, the Crisp extras are added
     *                       to the last Intent of the back stack instead.
     */
    @SuppressLint("MissingPermission")
    // The permission is checked through canPostNotifications() below
    public static void handleNotification(Context context,
                                          @NonNull Map<String, String> data,
                                          @Nullable TaskStackBuilder backstack,
                                          boolean shouldOpenChat) {

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Messages are dropped, not queued, when notifications are off app-wide or the runtime
        // permission is missing.
        if (!manager.areNotificationsEnabled() || !canPostNotifications(context)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Notifications are disabled or permission is denied");
        } else {
            String title = data.get(TITLE_KEY);
            String body = data.get(BODY_KEY);
            String website = data.get(WEBSITE_ID_KEY);
            String sessionId = data.get(SESSION_ID_KEY);
            // Messages for sessions that are not stored locally, including ones without a website
            // ID, are never shown.
            if (!sessionExists(context, website, sessionId)) {
                boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                // Session and website IDs are logged only at DEBUG level.
                String sessionIdentity = isDebug ? sessionId + " (website: " + website + ") " : "";
                Crisp.log(Logger.Level.WARN, "Crisp", "Notification session " + sessionIdentity + "not found, ignoring...");
            } else {
                String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, website);
                int icon = getNotificationIcon(context);
                int color = getNotificationColor(context, website);
                long now = new Date().getTime();
                // Notifications are tagged by website, not by session.
                boolean isThereActive = hasActiveNotification(context, website);
                // When a notification for this website is still shown, it is about to be replaced,
                // so "[…]" marks that earlier messages were folded away. For example, body "Hi"
                // becomes "[…]\nHi".
                String groupedBody = (isThereActive ? "[…]\n" : "") + body;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
                builder.setSmallIcon(icon);
                builder.setContentTitle(title);
                builder.setContentText(groupedBody);
                builder.setWhen(now);
                builder.setShowWhen(true);
                builder.setAutoCancel(true);
                builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
                builder.setContentIntent(buildPendingIntent(context, backstack, shouldOpenChat, website, sessionId));
                builder.setColor(color);
                // The light blinks 500 ms on and 2000 ms off. This setting and the priority,
                // visibility and sound below only matter before Android O, where there are no
                // channels.
                builder.setLights(color, 500, 2_000);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                builder.setSound(getSoundUri(context));
                // DEFAULT_ALL includes DEFAULT_LIGHTS, so FLAG_SHOW_LIGHTS is set too.
                builder.setDefaults(Notification.DEFAULT_ALL);
                // The website ID is the tag and 0 is the id, so there is at most one Crisp
                // notification per website and each new message replaces the previous one.
                // hasActiveNotification relies on this same tag.
                manager.notify(website, 0, builder.build());
            }

        }
    }

    /**
     * The overloads default to a null back stack, meaning the launch activity, and to opening the
     * chat on tap.
     */
    public static void handleNotification(Context context, RemoteMessage remoteMessage, @Nullable TaskStackBuilder backstack, boolean shouldOpenChat) {
        handleNotification(context, remoteMessage.getData(), backstack, shouldOpenChat);
    }

    public static void handleNotification(Context context, @NonNull Map<String, String> data, boolean shouldOpenChat) {
        handleNotification(context, data, null, shouldOpenChat);
    }

    public static void handleNotification(Context context, @NonNull Map<String, String> data) {
        handleNotification(context, data, null, true);
    }

    public static void handleNotification(Context context, RemoteMessage remoteMessage, @Nullable TaskStackBuilder backstack) {
        handleNotification(context, remoteMessage, backstack, true);
    }

    public static void handleNotification(Context context, RemoteMessage remoteMessage) {
        handleNotification(context, remoteMessage, null, true);
    }

    public static void handleNotification(Context context, RemoteMessage remoteMessage, boolean shouldOpenChat) {
        handleNotification(context, remoteMessage, null, shouldOpenChat);
    }

    public static void handleNotification(Context context, @NonNull Map<String, String> data, @Nullable TaskStackBuilder backstack) {
        handleNotification(context, data, backstack, true);
    }

    private static void handleTokenResult(TokenCallback callback, Task<String> task) {
        // A failed task gives a null token. The callback is invoked exactly once, on success or
        // failure.
        String token = task.isSuccessful() ? task.getResult() : null;
        if (token != null) {
            // The token appears in logs only at DEBUG level.
            String tokenLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + token : "";
            Crisp.log(Logger.Level.INFO, "Crisp", "FCM registration token fetched" + tokenLog);
        } else {
            Throwable exception = task.getException();
            String detail = exception != null ? exception.getLocalizedMessage() : null;
            Crisp.log(Logger.Level.WARN, "Crisp", "FCM registration token fetch failed" + (detail != null ? " (cause: " + detail + ")" : ""));
        }
        callback.onToken(token);
    }

    public static void onTokenFetched(TokenCallback callback, Task<String> task) {
        handleTokenResult(callback, task);
    }

    /**
     * Check if Firebase is configured and ready to use.
     * @return true if Firebase is properly configured, false otherwise.
     */
    public static boolean isFirebaseConfigured() {
        try {
            // Attempt to get the default Firebase app instance
            FirebaseApp.getInstance();
            // getInstance throws IllegalStateException when the default FirebaseApp was never
            // initialized.
            return true;
        } catch (IllegalStateException e) {
            // Firebase is not configured properly
            Crisp.log(Logger.Level.WARN, "Crisp", "Firebase is not configured, notifications are disabled.");
            return false;
        }
    }

    /**
     * Saving Crisp extra values to an {@link Intent}.
     *
     * @param to        The {@link Intent} to save the extras to.
     * @param websiteId User's Website ID.
     * @param sessionId Current session ID.
     */
    private static void putCrispExtras(Intent to, String websiteId, String sessionId) {
        to.putExtra(SENDER_KEY, CRISP_SENDER);
        // The extras use the same keys as getWebsite, getSessionId and isCrispIntent.
        to.putExtra(WEBSITE_ID_KEY, websiteId);
        to.putExtra(SESSION_ID_KEY, sessionId);
    }

    /**
     * Create a ChatActivity {@link Intent}, with all Crisp extra values passed.
     * See {@link #putCrispExtras} for details about Crisp extra values passed in the {@link Intent}.
     *
     * @param fromContext Current Application / Activity {@link Context}.
     * @param websiteId   User's Website ID.
     * @param sessionId   Current session ID.
     * @return {@link Intent} that starts the ChatBox.
     */
    private static Intent createChatIntent(Context fromContext, String websiteId, String sessionId) {
        Intent chatIntent = new Intent(fromContext, ChatActivity.class);
        // An existing ChatActivity at the top of the stack receives the intent instead of a second
        // instance being stacked.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        chatIntent.addFlags(flags);
        putCrispExtras(chatIntent, websiteId, sessionId);
        return chatIntent;
    }

    /**
     * Creates a back stack holding the application's launch intent.
     *
     * @param context The application context.
     * @return A <code>TaskStackBuilder</code> ready to be used as a back stack in the notification,
     * or null if the application has no launch intent.
     */
    @Nullable
    private static TaskStackBuilder createBackStack(Context context) {
        TaskStackBuilder backStack = TaskStackBuilder.create(context);
        // getLaunchIntentForPackage returns null for apps without a launcher activity, and no back
        // stack is built then.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            backStack.addNextIntent(launchIntent);
            return backStack;
        }
        return null;
    }

    /**
     * Helper to generate a PendingIntent for notification click behavior.
     * The PendingIntent can be configured to open the chatbox or navigate through the back stack.
     *
     * @param context        The application context.
     * @param backstack      An optional back stack for navigation.
     * @param shouldOpenChat Whether the chatbox should be opened on notification click.
     * @param websiteId      The website ID associated with the notification.
     * @param sessionId      The session ID associated with the notification.
     * @return A PendingIntent for handling notification click events.
     */
    @Nullable
    private static PendingIntent buildPendingIntent(Context context, @Nullable TaskStackBuilder backstack, boolean shouldOpenChat, String websiteId, String sessionId) {
        // A caller-supplied builder has its intent list changed in place: the chat intent is
        // appended, or the last intent receives the Crisp extras. Without a builder, the app's
        // launch intent becomes the only base, so pressing back from the chat lands in the app.
        backstack = backstack != null ? backstack : createBackStack(context);
        if (backstack != null) {
            if (shouldOpenChat) {
                backstack.addNextIntent(createChatIntent(context, websiteId, sessionId));
            } else if (backstack.getIntentCount() > 0) {
                Intent backStackIntentLast = backstack.editIntentAt(backstack.getIntentCount() - 1);
                if (backStackIntentLast != null) {
                    putCrispExtras(backStackIntentLast, websiteId, sessionId);
                }
            }
        }

        if (backstack != null) {
            // getPendingIntent throws IllegalStateException for an empty builder, reached only
            // when a caller passes one with shouldOpenChat false. createBackStack never returns an
            // empty builder, and shouldOpenChat true always appends one intent.
            // It copies the first intent so that the task flags are not added to the caller's
            // Intent object. NEW_TASK is needed because the activities start from outside any
            // existing task. CLEAR_TASK replaces the app's current task, and TASK_ON_HOME makes
            // back from the root return to the home screen.
            // The website's hash is the request code, so each website's notification keeps its own
            // PendingIntent: extras are not part of the intent match, and FLAG_UPDATE_CURRENT gives
            // a website's PendingIntent the extras of its latest message. FLAG_IMMUTABLE is
            // required from Android 12 on, where a PendingIntent must state its mutability.
            return backstack.getPendingIntent(websiteId.hashCode(),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                    null);
        }

        // Without a back stack the notification has no tap action.
        return null;
    }

    public enum PermissionStatus {
        NONE,
        ASKED,
        REPLIED
    }
}
