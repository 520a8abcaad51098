// Stand-in for the Flutter host's PluginRegistry callbacks.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        /** Returns true when the listener consumed the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
