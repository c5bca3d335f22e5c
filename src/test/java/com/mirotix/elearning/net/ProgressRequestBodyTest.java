package com.mirotix.elearning.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ProgressRequestBodyTest {

    @Test
    public void streamsTheFileWithRisingPercentOnTheMainThread() throws Exception {
        byte[] data = new byte[200_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.m4a");
        Files.write(f.toPath(), data);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        List<Integer> pct = new ArrayList<>();
        ProgressRequestBody body = new ProgressRequestBody(cr, Uri.fromFile(f), "audio/mp4", data.length, pct::add);
        assertEquals(200_000, body.contentLength());
        assertEquals("audio/mp4", body.contentType().toString());
        Buffer sink = new Buffer();
        body.writeTo(sink);
        assertArrayEquals(data, sink.readByteArray());
        assertTrue(pct.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pct.size() > 2);
        for (int i = 1; i < pct.size(); i++) assertTrue(pct.get(i) > pct.get(i - 1));
        assertEquals(100, (int) pct.get(pct.size() - 1));

        // Unknown length: sent chunked, no progress; no type: generic binary.
        pct.clear();
        body = new ProgressRequestBody(cr, Uri.fromFile(f), null, -1, pct::add);
        assertEquals(-1, body.contentLength());
        assertEquals("application/octet-stream", body.contentType().toString());
        body.writeTo(sink);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200_000, sink.size());
        assertTrue(pct.isEmpty());
    }
}
