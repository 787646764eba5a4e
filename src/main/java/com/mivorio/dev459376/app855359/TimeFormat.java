/*
 * Time formatting truncates to whole seconds and always uses Locale.US digits. Sizes go through
 * Formatter.formatFileSize, so their units and separators follow the context.
 */
package com.mivorio.dev459376.app855359;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/*
 * Formats playback times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
public class TimeFormat {

    public static String formatMillis(long millis) {
        // Integer division truncates, so 59999 ms becomes 59 s and is shown as "0:59".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(long seconds) {
        // For 3725 s: 1 hour, 2 minutes and 5 seconds give "1:02:05"; 125 s gives "2:05", with
        // minutes unpadded when there is no hour.
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    // format takes the byte count as its first argument
    public static String formatBytes(Context context, long bytes, String format) {
        // The outer format uses the default locale.
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    // format takes the byte count and the total as its first and second arguments
    public static String formatBytes(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    // Byte counts in KiB, so that files up to 2 TiB fit a ProgressBar's int range.
    public static int toProgressValue(long bytes) {
        // Division truncates, so 1,572,864 bytes gives 1536 and anything under 1024 bytes gives 0.
        return (int) (bytes / 1024);
    }
}
