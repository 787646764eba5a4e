/*
 * Opens GET connections, screens answers by content type and streams a body to disk. A caller
 * opens a connection with openConnection, can check isContentTypeUnacceptable, and then calls
 * downloadToFile. downloadToFile drives the DownloadListener and disconnects the connection when
 * it returns or throws.
 */
package com.mivorio.dev459376.app855359;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for the file downloader.
 */
public final class HttpUtils
{
    /**
     * Told the size of a download, asked how many bytes go between two progress reports, and told
     * the progress; its answer true means the download is cancelled.
     */
    public interface DownloadListener
    {
        int getChunkSize();

        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpUtils()
    {
    }

    /**
     * Opens a GET connection to uri. A null acceptHeader or userAgent leaves that header out.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout)
            throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        return conn;
    }

    /**
     * True when the answer's content type (without parameters) is one of the given types; a type
     * ending in "/*" covers all its subtypes.
     */
    public static boolean isContentTypeUnacceptable(HttpURLConnection conn, Collection<String> unacceptableMimeTypes)
    {
        // getContentType connects if needed, so this call can send the request; an answer with no
        // content type counts as acceptable.
        String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html" before the comparison.
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : unacceptableMimeTypes) {
            String unacceptable = type.toLowerCase(Locale.US);
            if (unacceptable.equals(contentType)
                    || (unacceptable.endsWith("/*") && contentType.startsWith(unacceptable.substring(0, unacceptable.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body of the answer to toFile, reporting the progress each time another chunk has
     * arrived and at the end. Stops when the listener answers that the download is cancelled. A
     * download that does not complete leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection conn, File toFile, DownloadListener listener) throws IOException
    {
        // opened records that this call created the file, so only such a file is deleted; complete
        // becomes true only after the copy ends without cancellation.
        boolean opened = false;
        boolean complete = false;
        try {
            InputStream in = conn.getInputStream();
            try {
                listener.setTotalBytes(conn.getContentLength());
                File folder = toFile.getParentFile();
                if (folder != null) {
                    // The result is ignored; if the folder is still missing, the FileOutputStream
                    // below throws.
                    folder.mkdirs();
                }
                OutputStream out = new FileOutputStream(toFile);
                opened = true;
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long total = 0;
                    // Starts at -1, so the final report below still fires for an empty body, where
                    // total stays 0.
                    long reported = -1;
                    long nextReport = listener.getChunkSize();
                    boolean cancelled = false;
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        total += count;
                        // Example with a chunk size of 100000 and full 16384-byte reads: the first
                        // report comes at 114688 and sets the next threshold to 214688, so the
                        // second comes at 229376.
                        if (total >= nextReport) {
                            cancelled = listener.reportProgress(total);
                            reported = total;
                            // The next threshold is taken from the reported total rather than the
                            // previous threshold, so reports are always at least one chunk apart.
                            nextReport = total + listener.getChunkSize();
                        }
                    }
                    // Sends the final total unless the loop has just reported it, so the listener
                    // gets the final count exactly once; a cancellation in the loop skips this
                    // step.
                    if (!cancelled && (total != reported)) {
                        cancelled = listener.reportProgress(total);
                    }
                    complete = !cancelled;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            // Runs even when getInputStream throws, as it does for HTTP error answers, so the
            // connection is released on every path.
            conn.disconnect();
            if (opened && !complete) {
                toFile.delete();
            }
        }
    }
}
