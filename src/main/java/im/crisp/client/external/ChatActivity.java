package im.crisp.client.external;

import android.app.Activity;

/**
 * The chat screen that Crisp notifications open; the chat itself is outside this build.
 */
public final class ChatActivity extends Activity {
}
