/*
 * doInBackground derives the status page URL from the stream URL, fetches a bounded number of
 * characters with timeouts and hands the text to parse. onPostExecute then calls one of the two
 * callback methods on the main thread. A null result means the fetch failed, while an empty()
 * instance means the page arrived but had no status line. The url field is written in the
 * background and read on the main thread, which AsyncTask's ordering between the two steps allows.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast (v1) status page, "7.html" at the root of the stream's server,
 * for the current song and the listener statistics. Executed with the stream's URL.
 */
public class UrlInfoLoader extends TrackInfoLoader<String, StreamMetadata> {

    public interface Callback {
        /** The status page could not be fetched. */
        void onComplete(AudioItem item, String url);

        /**
         * The status page was read. md is {@link StreamMetadata#empty()} when the page holds no
         * status line; source is the stream's URI the page belongs to.
         */
        void onUrlInfoLoaded(AudioItem item, String url, StreamMetadata md, String source);
    }

    /**
     * Used for both the connect and each read, so a slow page can take longer than five seconds in
     * total.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    /** The page is one short line; a server that streams instead is cut off here. */
    private static final int MAX_PAGE_CHARS = 16384;
    /** Shoutcast v1 answers 7.html only to user agents containing "Mozilla". */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final Callback callback;
    /**
     * Stays null when the loader was executed with no arguments, and the callback then gets a null
     * url.
     */
    private String url;

    public UrlInfoLoader(AudioItem item, Callback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params.length > 0 ? params[0] : null;
        HttpURLConnection connection = null;
        try {
            // A null or malformed url throws here and is caught below, which leads to onComplete.
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // The cast fails for non-HTTP protocols, and that ClassCastException is caught along
            // with the other RuntimeExceptions.
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any final status other than 200 gives null and so onComplete.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            StringBuilder body = new StringBuilder();
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, charsetOf(connection.getContentType()));
                char[] buffer = new char[4096];
                int n;
                // The cap is checked before each read, so the body can overrun it by one buffer:
                // at 16383 chars, a full read brings it to 20479. Cancellation stops the reading,
                // and whatever arrived so far is parsed.
                while (body.length() < MAX_PAGE_CHARS && !isCancelled() && (n = reader.read(buffer)) != -1)
                    body.append(buffer, 0, n);
            } finally {
                // The stream is closed even when a read times out; the connection itself is
                // released in the outer finally.
                in.close();
            }
            return parse(body.toString());
        } catch (IOException | RuntimeException e) {
            // a malformed URL, an unreachable server or a timeout: the page can't be fetched
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata md) {
        if (callback == null)
            return;
        // Null, a failed fetch, goes to onComplete. Otherwise source is the item's own URI, or the
        // fetched url when there is no item.
        if (md == null)
            callback.onComplete(item, url);
        else
            callback.onUrlInfoLoaded(item, url, md, item != null ? item.uri : url);
    }

    /** The charset named in a Content-Type header, UTF-8 when none or unknown. */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            // Only the search is lower-cased; the name is cut from the original string, 8
            // characters after the start of "charset=". E.g. 'text/html; charset="ISO-8859-1"; x'
            // gives ISO-8859-1.
            int i = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (i >= 0) {
                String name = contentType.substring(i + 8).split(";")[0].trim().replace("\"", "");
                try {
                    // Illegal and unsupported names throw RuntimeExceptions, which lead to the
                    // UTF-8 default.
                    return Charset.forName(name);
                } catch (RuntimeException e) {
                    // unknown name: fall through
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Parses a Shoutcast v1 7.html page. Tags are stripped (each becomes a line break), then the
     * first line of the form CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE is taken: six integers (spaces around them allowed) and
     * the song title, which is everything after the sixth comma (it may hold commas itself, may
     * be empty, and is trimmed). Returns {@link StreamMetadata#empty()} when no line matches.
     * E.g. "1,1,5,100,3,128,A, B - C" gives
     * 1 listener, status 1, peak 5, max 100, 3 unique, 128 kbit/s and the title "A, B - C".
     */
    static StreamMetadata parse(String page) {
        if (page == null)
            return StreamMetadata.empty();
        // Tags become line breaks, so markup around the status line leaves it alone on its own
        // line. Runs of CR and LF collapse, and blank lines split into a single empty field and
        // are skipped.
        for (String line : page.replaceAll("<[^>]*>", "\n").split("[\r\n]+")) {
            // A limit of 7 keeps everything after the sixth comma, commas included, in fields[6].
            String[] fields = line.trim().split(",", 7);
            if (fields.length < 7)
                continue;
            int[] numbers = new int[6];
            try {
                // Each number is trimmed first, so " 128 " parses, but a non-integer such as "1.5"
                // skips the whole line.
                for (int i = 0; i < 6; i++)
                    numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // The first matching line wins; later ones are ignored.
            return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
        }
        return StreamMetadata.empty();
    }
}
