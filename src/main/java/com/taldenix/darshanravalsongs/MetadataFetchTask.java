/*
 * Derives a SHOUTcast status page from a stream URL, downloads it and hands the parsed result to
 * the listener along with a live AudioItem that uses the stream URL as both uri and title. An
 * IOException or any answer other than 200 leaves info null, which is reported as no track info. A
 * task cancelled by then reports nothing.
 */
package com.taldenix.darshanravalsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server's 7.html page.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... urls) {
        String streamUrl = urls[0];
        ShoutcastInfo info = null;
        try {
            URL stream = new URL(streamUrl);
            int port = (stream.getPort() != -1) ? stream.getPort() : stream.getDefaultPort();
            URL status = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // The servers answer this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, count);
                    }
                    info = ShoutcastInfo.parse(body.toString("UTF-8"));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Checked after the request, so a task cancelled while it waited calls neither listener
        // method.
        if (isCancelled()) {
            return null;
        }
        if (info == null) {
            listener.onNoTrackInfoAvailable();
        } else {
            listener.onTrackInfoRetrieved(new AudioItem(streamUrl, streamUrl, null, AudioItem.TrackType.LIVE), info);
        }
        return null;
    }
}
