package im.crisp.client;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.attachment.AttachmentDialogFragment;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the embedding app's part: Firebase set up with local options, its launcher activity, the
 * notification permission, a joined session, and an AppCompat activity that shows the attachment sheet.
 */
public final class ChatApp {
    public static final ComponentName LAUNCHER = new ComponentName("im.crisp.client", "com.example.app.MainActivity");

    private ChatApp() {
    }

    public static void setUp(Application app, String websiteId, String sessionId) {
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA-local-key-000000000000000000000")
                .setProjectId("local-project")
                .setGcmSenderId("1234567890")
                .build());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, launcher);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Crisp.configure(app, websiteId);
        SettingsStore.getInstance(app).setSession(websiteId, new SessionJoinedEvent(sessionId));
    }

    public static Map<String, String> message(String websiteId, String sessionId, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("sender", "crisp");
        data.put("title", "Acme");
        data.put("body", body);
        data.put("website_id", websiteId);
        data.put("session_id", sessionId);
        return data;
    }

    public static void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Shows the sheet from an AppCompat activity; the choice lands in the given reference. */
    public static BottomSheetDialog showAttachmentSheet(AtomicReference<Integer> choice) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_MaterialComponents_Light);
        AppCompatActivity activity = controller.setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.setFragmentResultListener(AttachmentDialogFragment.REQUEST_KEY, activity,
                (key, result) -> choice.set(result.getInt(AttachmentDialogFragment.RESULT_EXTRA)));
        AttachmentDialogFragment sheet = AttachmentDialogFragment.newInstance();
        sheet.show(fragments, "attachment");
        shadowOf(Looper.getMainLooper()).idle();
        return (BottomSheetDialog) sheet.getDialog();
    }
}
