package im.crisp.client.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Resource lookups by name.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * @return the id of the raw resource with the given name, 0 when there is none.
     */
    public static int getRawIdentifier(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
