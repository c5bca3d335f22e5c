/*
 * Streams the bytes behind a content Uri into an OkHttp request body, read in chunks of up to 64
 * KiB, and posts whole-number progress percentages to an optional listener on the main thread,
 * only when the value changes.
 */
package com.mirotix.elearning.net;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a content:// Uri into an HTTP body without loading it into
 * memory. Reports 0–100 progress on the main thread.
 */
public class ProgressRequestBody extends RequestBody {

    public interface Listener { void onProgress(int percent); }

    private final ContentResolver resolver;
    private final Uri uri;
    private final MediaType type;
    private final long length;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ProgressRequestBody(ContentResolver resolver, Uri uri, String mime,
                               long length, Listener listener) {
        this.resolver = resolver;
        this.uri = uri;
        // A null mime type falls back to generic binary data.
        this.type = MediaType.parse(mime != null ? mime : "application/octet-stream");
        this.length = length;
        this.listener = listener;
    }

    @Override public MediaType contentType() { return type; }

    /** -1 when the length is unknown, so OkHttp sends a chunked body. */
    @Override public long contentLength() { return length > 0 ? length : -1; }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each call opens a fresh stream and restarts the byte count at zero.
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open stream");
            Source src = Okio.source(in);
            try {
                long total = 0;
                int lastPct = -1;
                Buffer buf = new Buffer();
                long read;
                while ((read = src.read(buf, 64 * 1024)) != -1) {
                    // Writing moves the read bytes out of buf, so buf is empty again for the next
                    // read.
                    sink.write(buf, read);
                    total += read;
                    if (length > 0 && listener != null) {
                        // Long arithmetic before dividing: with length 1,000,000 and 65,536 bytes
                        // sent, 6,553,600 / 1,000,000 gives 6.
                        int pct = (int) (total * 100 / length);
                        // Skipping unchanged values keeps main-thread posts to roughly one per
                        // percent.
                        if (pct != lastPct) {
                            lastPct = pct;
                            main.post(() -> listener.onProgress(pct));
                        }
                    }
                }
            } finally {
                src.close();
            }
        }
    }
}
