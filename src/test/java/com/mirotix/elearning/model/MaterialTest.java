/*
 * Checks how Material's type and MIME type combine into the voice, file and playable flags, read
 * as one three-letter string.
 */
package com.mirotix.elearning.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MaterialTest {
    /** isVoice, hasFile, isPlayableMedia as "vfp" flags. */
    private static String flags(String type, String mime) {
        Material m = new Material();
        m.type = type;
        m.mimeType = mime;
        // A missing flag shows as a dash, so -f- is a file that cannot be played.
        return (m.isVoice() ? "v" : "-") + (m.hasFile() ? "f" : "-") + (m.isPlayableMedia() ? "p" : "-");
    }

    @Test
    public void typeHelpersTellFilesAndPlayableMedia() {
        assertEquals("vfp", flags("voice", "audio/wav"));
        assertEquals("-fp", flags("video", null));
        // A video plays with no MIME type, while a file plays only with an audio or video MIME
        // type. A text or null type sets none of the flags.
        assertEquals("-fp", flags("file", "audio/mpeg"));
        assertEquals("-fp", flags("file", "video/mp4"));
        assertEquals("-f-", flags("file", "application/pdf"));
        assertEquals("-f-", flags("file", null));
        assertEquals("---", flags("text", null));
        assertEquals("---", flags(null, null));
    }
}
