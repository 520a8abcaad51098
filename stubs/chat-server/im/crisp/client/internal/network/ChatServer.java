// Stand-in for the chat server (not reachable from this build): it receives the push tokens that
// the client sends for a website, so a run can read back what was sent.
package im.crisp.client.internal.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChatServer {
    private static final Map<String, List<String>> pushTokens = new HashMap<>();

    private ChatServer() {
    }

    public static synchronized void receivePushToken(String websiteId, String token) {
        pushTokens.computeIfAbsent(String.valueOf(websiteId), key -> new ArrayList<>()).add(token);
    }

    /** The tokens received for the website, oldest first. */
    public static synchronized List<String> getPushTokens(String websiteId) {
        return new ArrayList<>(pushTokens.getOrDefault(String.valueOf(websiteId), new ArrayList<>()));
    }
}
