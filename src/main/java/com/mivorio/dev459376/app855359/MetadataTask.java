/*
 * Works as a TrackInfoLoader: load fetches the server's /7.html and turns the answer into one of
 * three results, and deliver hands that result to the MetadataCallback. A null result means the
 * server answered, but not with statistics, and the callback records the stream as bad. An empty
 * result means the network failed. Only the scheme and authority of the stream's URI are used.
 */
package com.mivorio.dev459376.app855359;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page /7.html from the server of a live stream (the host of the stream's
 * URI) and parses its SHOUTcast v1 statistics line.
 */
public class MetadataTask extends TrackInfoLoader<String, StreamMetadata>
{
    /**
     * Applies both to connecting and to each read, so a silent server ends the load after about 15
     * s with empty figures, through the IOException branch.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final MetadataCallback callback;

    public MetadataTask(MetadataCallback callback)
    {
        this.callback = callback;
    }

    /**
     * The statistics page of the server that serves streamUri.
     */
    static String getStatisticsUrl(String streamUri)
    {
        Uri uri = Uri.parse(streamUri);
        return new Uri.Builder()
                .scheme(uri.getScheme())
                .encodedAuthority(uri.getEncodedAuthority())
                .path("/7.html")
                .build()
                .toString();
    }

    /**
     * Returns the parsed statistics, null when the answer is not a statistics line, or
     * StreamMetadata.empty() when the server could not be reached.
     */
    @Override
    protected StreamMetadata load(String streamUri)
    {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getStatisticsUrl(streamUri)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 servers answer /7.html to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as a bad answer (null), not as an unreachable
            // server.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // Cancellation stops the reading, and what was read so far is still parsed.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // ISO-8859-1 maps every byte to one char, so no byte sequence makes the decoding fail.
            return StreamMetadata.parse(bytes.toString("ISO-8859-1"));
        } catch (IOException e) {
            // Unreachable server: no figures, but the stream is not marked as answering badly.
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void deliver(StreamMetadata metadata)
    {
        // null and empty lead to different paths: only null marks the stream, while
        // StreamMetadata.empty() just shows the dialog without figures.
        if (metadata == null) {
            callback.onBadHtml();
        } else {
            callback.onMetadata(metadata);
        }
    }
}
