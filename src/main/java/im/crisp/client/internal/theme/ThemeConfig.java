package im.crisp.client.internal.theme;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Theme of the chat.
 */
public final class ThemeConfig {

    private ThemeConfig() {
    }

    /**
     * Colour themes of a website's chat; a website that sets none uses DEFAULT.
     */
    public enum ColorTheme {
        DEFAULT(0xFF1972F5);

        @ColorInt
        private final int regular;

        ColorTheme(@ColorInt int regular) {
            this.regular = regular;
        }

        @NonNull
        public static ColorTheme getThemeColor(@NonNull Context context, String websiteId) {
            return DEFAULT;
        }

        @ColorInt
        public int getRegular(@NonNull Context context, String websiteId) {
            return regular;
        }
    }
}
