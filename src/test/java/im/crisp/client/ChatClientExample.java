package im.crisp.client;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.attachment.AttachmentDialogFragment;
import im.crisp.client.internal.network.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Calls the chat client as an embedding app does, printing what each call gave.
 * Run: mvn test -Dtest=ChatClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatClientExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        ChatApp.setUp(app, "website-1", "session-1");
        System.out.println("isFirebaseConfigured -> " + CrispNotificationClient.isFirebaseConfigured());

        CrispNotificationClient.initialize(app, "website-1", "Acme support");
        System.out.println("channel -> " + notificationManager.getNotificationChannel(
                app.getString(R.string.crisp_sdk_notification_channel_id, "website-1")).getName());
        System.out.println("canPostNotifications -> " + CrispNotificationClient.canPostNotifications(app));

        CrispNotificationClient.handleNotification(app, ChatApp.message("website-1", "session-1", "Hello"));
        printPosted(notificationManager);
        RemoteMessage remoteMessage = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(ChatApp.message("website-1", "session-1", "Are you there?")).build();
        System.out.println("isCrispNotification -> " + CrispNotificationClient.isCrispNotification(remoteMessage));
        CrispNotificationClient.handleNotification(app, remoteMessage);
        printPosted(notificationManager);
        CrispNotificationClient.handleNotification(app, ChatApp.message("website-1", "session-9", "Lost"));
        printPosted(notificationManager);

        PendingIntent tap = shadowOf(notificationManager).getNotification("website-1", 0).contentIntent;
        List<Intent> tapIntents = List.of(shadowOf(tap).getSavedIntents());
        for (Intent intent : tapIntents) {
            System.out.println("tap starts -> " + intent.getComponent().getClassName());
        }
        Intent chatIntent = tapIntents.get(tapIntents.size() - 1);
        System.out.println("isCrispIntent -> " + CrispNotificationClient.isCrispIntent(chatIntent)
                + ", website " + CrispNotificationClient.getWebsite(chatIntent)
                + ", session " + CrispNotificationClient.getSessionId(chatIntent)
                + ", isCurrentSession " + CrispNotificationClient.isCurrentSession(app, chatIntent));
        // The app's launcher activity receives the tap's intent and opens the chat from there.
        Activity launcher = Robolectric.buildActivity(Activity.class, chatIntent).setup().get();
        System.out.println("openChatbox -> " + CrispNotificationClient.openChatbox(launcher, launcher.getIntent())
                + ", started " + shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        CrispNotificationClient.sendTokenToCrisp(app, "token-1");
        CrispNotificationClient.sendTokenToCrisp(app, "token-1");
        System.out.println("chat server received -> " + ChatServer.getPushTokens("website-1"));

        AtomicReference<String> fetched = new AtomicReference<>("(waiting)");
        CrispNotificationClient.fetchToken(fetched::set);
        ChatApp.runUntil(() -> !"(waiting)".equals(fetched.get()));
        System.out.println("fetchToken -> " + fetched.get());

        AtomicReference<Integer> choice = new AtomicReference<>();
        BottomSheetDialog dialog = ChatApp.showAttachmentSheet(choice);
        System.out.println("sheet expanded -> " + (BottomSheetBehavior.from(
                dialog.findViewById(R.id.design_bottom_sheet)).getState() == BottomSheetBehavior.STATE_EXPANDED));
        dialog.findViewById(R.id.crisp_sdk_button_attachment_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("sheet result -> " + choice.get() + " (RESULT_PHOTO " + AttachmentDialogFragment.RESULT_PHOTO
                + "), showing " + dialog.isShowing());
    }

    private static void printPosted(NotificationManager notificationManager) {
        for (Notification posted : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("posted -> " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace("\n", "\\n"));
        }
    }
}
