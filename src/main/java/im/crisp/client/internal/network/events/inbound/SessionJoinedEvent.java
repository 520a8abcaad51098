package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

/**
 * The session that the chat joined for a website.
 */
public final class SessionJoinedEvent {

    @NonNull
    private final String sessionId;

    public SessionJoinedEvent(@NonNull String sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }
}
