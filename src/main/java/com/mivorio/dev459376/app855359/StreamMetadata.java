/*
 * Holds one immutable parsed statistics line. parse returns null on any malformed input, and
 * empty() supplies a shared placeholder. The numbers are package-visible fields; the title is read
 * through getSongTitle.
 */
package com.mivorio.dev459376.app855359;

/**
 * The figures of a SHOUTcast v1 server's statistics line (its /7.html page):
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public final class StreamMetadata
{
    /**
     * A single shared instance, so callers can compare against it by identity.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no metadata"; callers compare with it.
     */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses the statistics line of a /7.html answer. The line is the text of the page's body
     * (or the whole answer when it has no body tag): six whole numbers and the song title, which
     * may itself hold commas. Returns null when the answer is not such a line.
     */
    static StreamMetadata parse(String html)
    {
        if (html == null) {
            return null;
        }
        String line = html;
        // The search runs on a lower-cased copy so "<BODY" matches too, and the offsets are then
        // used to cut the original text.
        String lower = html.toLowerCase(java.util.Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // start is the '>' that closes the body tag and end is the first "</body" after it; if
            // either is missing, the line is rejected.
            int start = lower.indexOf('>', body);
            int end = lower.indexOf("</body", start);
            if (start < 0 || end < 0) {
                return null;
            }
            line = html.substring(start + 1, end);
        }
        // The limit of 7 keeps commas inside the title: "5,1,20,100,4,128,Artist - Song, Live"
        // yields six numbers and "Artist - Song, Live".
        String[] fields = line.trim().split(",", 7);
        // A line with fewer than seven fields is not a statistics line.
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each number is trimmed first, so " 128 " parses, while any non-integer field
                // rejects the whole line.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3],
                numbers[4], numbers[5], fields[6].trim());
    }
}
