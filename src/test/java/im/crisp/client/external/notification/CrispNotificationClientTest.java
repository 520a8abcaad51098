/*
 * Robolectric tests of CrispNotificationClient, the push side of the chat SDK: channel setup,
 * posting and folding notifications, building the tap intents, opening the chat from them, sending
 * push tokens and checking senders. Before each test, ChatApp.setUp prepares the application for
 * WEBSITE with SESSION, which the tests then treat as the known, current session. Notifications
 * are read back from the shadow NotificationManager, and tap intents from the shadow of each
 * notification's PendingIntent. After each test the Firebase instances are cleared, so the next
 * test starts from a fresh FirebaseApp.
 */
package im.crisp.client.external.notification;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.ChatApp;
import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.internal.network.ChatServer;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrispNotificationClientTest {
    /**
     * The website and session that setUp prepares; tests pass other values, such as "session-9" or
     * "website-2", to reach the unknown and non-current cases.
     */
    private static final String WEBSITE = "website-1";
    private static final String SESSION = "session-1";

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // Runs before every test, so every test starts with WEBSITE and SESSION in place;
        // isFirebaseConfiguredOnlyOnceInitialized expects Firebase to be configured at this point.
        ChatApp.setUp(app, WEBSITE, SESSION);
    }

    @After
    public void tearDown() {
        // Without this, a FirebaseApp from one test would still be present in the next.
        FirebaseApp.clearInstancesForTest();
    }

    private Notification posted(String website) {
        // The client posts with the website as tag and id 0, so each website has one slot; a
        // second message for the same website replaces the first instead of adding another.
        return shadowOf(notifications).getNotification(website, 0);
    }

    private List<Intent> tapIntents(String website) {
        // getSavedIntents gives the whole stack that the PendingIntent starts, in order: the
        // launcher first, the chat screen last.
        return Arrays.asList(shadowOf(posted(website).contentIntent).getSavedIntents());
    }

    /** The chat intent of a notification's tap, as the app's launcher activity receives it. */
    private Intent tapIntent(String website, String session) {
        CrispNotificationClient.handleNotification(app, ChatApp.message(website, session, "Hi"));
        List<Intent> intents = tapIntents(website);
        // With the default stack [launcher, ChatActivity], this picks the ChatActivity intent,
        // which carries the website and session extras.
        return intents.get(intents.size() - 1);
    }

    @Test
    public void initializeEnablesAutoInitAndCreatesTheChannelOncePerVersion() {
        // The channel id is the resource string formatted with the website, and its name is
        // "Messages from " followed by the name passed here.
        CrispNotificationClient.initialize(app, WEBSITE, "Support");
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertTrue(app.getSharedPreferences("com.google.firebase.messaging", 0).getBoolean("auto_init", false));
        String channelId = app.getString(R.string.crisp_sdk_notification_channel_id, WEBSITE);
        NotificationChannel channel = notifications.getNotificationChannel(channelId);
        assertEquals("Messages from Support", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // After the channel is deleted, a second initialize with the same arguments does not
        // create it again, so the channel is made only once for a version.
        notifications.deleteNotificationChannel(channelId);
        CrispNotificationClient.initialize(app, WEBSITE, "Support");
        assertNull(notifications.getNotificationChannel(channelId));
    }

    @Test
    public void canPostNotificationsFollowsThePermission() {
        // The permission starts out granted here; denying POST_NOTIFICATIONS alone turns the
        // answer to false.
        assertTrue(CrispNotificationClient.canPostNotifications(app));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(CrispNotificationClient.canPostNotifications(app));
    }

    @Test
    public void handleNotificationPostsOnePerWebsiteFoldingTheBody() {
        CrispNotificationClient.handleNotification(app, ChatApp.message(WEBSITE, SESSION, "Hello"));
        Notification first = posted(WEBSITE);
        assertEquals("Acme", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.crisp_sdk_notification_channel_id, WEBSITE), first.getChannelId());
        // With no manifest meta-data, the SDK's own icon and the colour 0xFF1972F5 are used.
        assertEquals(R.drawable.crisp_sdk_notification_icon, first.getSmallIcon().getResId());
        assertEquals(0xFF1972F5, first.color);

        // The same data wrapped in a RemoteMessage goes through the other overload and lands in
        // the same notification slot.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(ChatApp.message(WEBSITE, SESSION, "Again")).build();
        CrispNotificationClient.handleNotification(app, message);
        assertEquals(1, shadowOf(notifications).size());
        // The earlier text is folded into "[…]" and the new body follows on a new line: "Hello"
        // then "Again" gives "[…]\nAgain".
        assertEquals("[…]\nAgain", posted(WEBSITE).extras.getString(Notification.EXTRA_TEXT));
        List<Intent> tap = tapIntents(WEBSITE);
        assertEquals(ChatApp.LAUNCHER, tap.get(0).getComponent());
        assertEquals(ChatActivity.class.getName(), tap.get(1).getComponent().getClassName());
    }

    @Test
    public void handleNotificationTakesIconAndColourFromManifestMetaData() {
        Bundle metaData = new Bundle();
        // Firebase's default icon and colour keys override the SDK defaults; the colour key holds
        // a resource id, which the client resolves to the colour value.
        metaData.putInt("com.google.firebase.messaging.default_notification_icon", android.R.drawable.ic_dialog_email);
        metaData.putInt("com.google.firebase.messaging.default_notification_color", android.R.color.holo_red_dark);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        CrispNotificationClient.handleNotification(app, ChatApp.message(WEBSITE, SESSION, "Hello"));
        assertEquals(android.R.drawable.ic_dialog_email, posted(WEBSITE).getSmallIcon().getResId());
        assertEquals(app.getColor(android.R.color.holo_red_dark), posted(WEBSITE).color);
    }

    @Test
    public void handleNotificationPostsNothingWhenOffDeniedOrUnknown() {
        // Three cases, each expected to post nothing: a session the app does not know,
        // notifications turned off, and the permission denied.
        CrispNotificationClient.handleNotification(app, ChatApp.message(WEBSITE, "session-9", "Lost"));
        shadowOf(notifications).setNotificationsEnabled(false);
        CrispNotificationClient.handleNotification(app, ChatApp.message(WEBSITE, SESSION, "Off"));
        shadowOf(notifications).setNotificationsEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CrispNotificationClient.handleNotification(app, ChatApp.message(WEBSITE, SESSION, "Denied"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void handleNotificationWithoutOpeningChatMarksTheLastBackStackIntent() {
        Map<String, String> data = ChatApp.message(WEBSITE, SESSION, "Hello");
        TaskStackBuilder backstack = TaskStackBuilder.create(app).addNextIntent(new Intent(app, Activity.class));
        // With false, no ChatActivity intent is added; the client marks the caller's last
        // back-stack intent instead, so the stack keeps its single entry.
        CrispNotificationClient.handleNotification(app, data, backstack, false);
        assertEquals(1, tapIntents(WEBSITE).size());
        assertTrue(CrispNotificationClient.isCrispIntent(backstack.editIntentAt(0)));
        assertEquals(SESSION, CrispNotificationClient.getSessionId(tapIntents(WEBSITE).get(0)));

        // An empty back stack leaves no intent to mark, so the call throws.
        assertThrows(IllegalStateException.class,
                () -> CrispNotificationClient.handleNotification(app, data, TaskStackBuilder.create(app), false));
    }

    @Test
    public void tapIntentIdentifiesTheSession() {
        Intent intent = tapIntent(WEBSITE, SESSION);
        assertTrue(CrispNotificationClient.isCrispIntent(intent));
        assertEquals(WEBSITE, CrispNotificationClient.getWebsite(intent));
        assertEquals(SESSION, CrispNotificationClient.getSessionId(intent));
        assertTrue(CrispNotificationClient.isSessionExist(app, intent));
        assertTrue(CrispNotificationClient.isCurrentSession(app, intent));

        Intent other = new Intent(Intent.ACTION_VIEW);
        // A plain intent without the client's extras is neither a Crisp intent nor tied to a
        // stored session.
        assertFalse(CrispNotificationClient.isCrispIntent(other));
        assertFalse(CrispNotificationClient.isSessionExist(app, other));
    }

    @Test
    public void openChatboxOpensKnownSessionsOnly() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening works from an Activity and from the Application context; each case starts
        // ChatActivity.
        assertTrue(CrispNotificationClient.openChatbox(launcher, tapIntent(WEBSITE, SESSION)));
        assertEquals(ChatActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(CrispNotificationClient.openChatbox(app, tapIntent(WEBSITE, SESSION)));
        assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Stores a second website's session without making it current, so its tap intent names a
        // known session that is not the current one.
        SettingsStore.getInstance(app).setSession("website-2", new SessionJoinedEvent("session-2"));
        Intent otherWebsite = tapIntent("website-2", "session-2");
        assertFalse(CrispNotificationClient.isCurrentSession(app, otherWebsite));
        // Opening it switches the stored website to website-2 before starting the chat.
        assertTrue(CrispNotificationClient.openChatbox(launcher, otherWebsite));
        assertEquals("website-2", SettingsStore.getInstance(app).getWebsiteId());
        assertEquals(ChatActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Overwrites the "session_id" extra with a session that was never stored, so openChatbox
        // refuses and starts nothing.
        Intent unknown = new Intent(otherWebsite).putExtra("session_id", "session-9");
        assertFalse(CrispNotificationClient.openChatbox(launcher, unknown));
        assertFalse(CrispNotificationClient.openChatbox(launcher, new Intent(Intent.ACTION_VIEW)));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void sendTokenToCrispSendsOnlyANewToken() {
        SettingsStore.getInstance(app).setWebsiteId("website-token");
        // The repeated "token-1" reaches the server once, so only a token that differs from the
        // last one sent is forwarded, under the stored website id.
        CrispNotificationClient.sendTokenToCrisp(app, "token-1");
        CrispNotificationClient.sendTokenToCrisp(app, "token-1");
        CrispNotificationClient.sendTokenToCrisp(app, "token-2");
        assertEquals(Arrays.asList("token-1", "token-2"), ChatServer.getPushTokens("website-token"));
    }

    @Test
    public void isCrispNotificationChecksTheSender() {
        Map<String, String> data = ChatApp.message(WEBSITE, SESSION, "Hello");
        assertTrue(CrispNotificationClient.isCrispNotification(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build()));
        // Accepting a message depends on its "sender" entry: a different value and a missing key
        // are both rejected.
        data.put("sender", "other");
        assertFalse(CrispNotificationClient.isCrispNotification(data));
        data.remove("sender");
        assertFalse(CrispNotificationClient.isCrispNotification(data));
    }

    @Test
    public void fetchedTokenReachesTheCallback() {
        AtomicReference<String> token = new AtomicReference<>("(waiting)");
        // The fetch completes asynchronously; runUntil keeps the test waiting until the callback
        // replaces the sentinel.
        CrispNotificationClient.fetchToken(token::set);
        ChatApp.runUntil(() -> !"(waiting)".equals(token.get()));
        // No Google Play services here: the fetch fails and the callback receives null.
        assertNull(token.get());

        // A successful task hands its token to the callback, and a failed one hands over null.
        CrispNotificationClient.onTokenFetched(token::set, Tasks.forResult("token-1"));
        assertEquals("token-1", token.get());
        CrispNotificationClient.onTokenFetched(token::set, Tasks.forException(new IllegalStateException("offline")));
        assertNull(token.get());
    }

    @Test
    public void isFirebaseConfiguredOnlyOnceInitialized() {
        assertTrue(CrispNotificationClient.isFirebaseConfigured());
        FirebaseApp.clearInstancesForTest();
        assertFalse(CrispNotificationClient.isFirebaseConfigured());
    }
}
