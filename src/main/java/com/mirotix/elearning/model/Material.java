/*
 * Serializable Gson model for one teaching material. Its type holds one of the string constants,
 * and the helper methods derive voice, sharing, file and playback behaviour from type, mimeType
 * and canShare. Teacher implements Serializable as well, because serializing a Material would fail
 * on a nonserializable field.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Material implements Serializable {

    public static final String TEXT = "text";
    public static final String LINK = "link";
    public static final String FILE = "file";
    public static final String YOUTUBE = "youtube";
    public static final String VIDEO = "video";
    public static final String VOICE = "voice";

    public int id;
    @SerializedName("class_id") public int classId;
    @SerializedName("course_id") public int courseId;
    public String title;
    public String type;
    @SerializedName("body_html") public String bodyHtml;
    public String url;
    @SerializedName("original_name") public String originalName;
    @SerializedName("mime_type") public String mimeType;
    /**
     * Boxed so a missing size or duration stays null instead of 0.
     */
    @SerializedName("file_size") public Long fileSize;
    @SerializedName("duration_ms") public Long durationMs;
    public Teacher teacher;
    @SerializedName("created_at") public String createdAt;
    @SerializedName("can_download") public boolean canDownload;
    @SerializedName("can_share") public boolean canShare;
    @SerializedName("can_delete") public boolean canDelete;

    public boolean isVoice() {
        // The constant is the receiver, so a null type returns false instead of throwing.
        return VOICE.equals(type);
    }

    /** True when sharing is allowed: canShare is set and it is not a voice message. */
    public boolean isShareable() {
        return canShare && !isVoice();
    }

    /** True when the material has a downloadable/streamable file. */
    public boolean hasFile() {
        // file, video and voice count as having a file; text, link and youtube do not.
        return FILE.equals(type) || VIDEO.equals(type) || VOICE.equals(type);
    }

    /** True when the file is audio/video the in-app player can play. */
    public boolean isPlayableMedia() {
        // Video and voice always count. Any other type counts by MIME prefix: audio/mpeg passes
        // and application/pdf does not, and a null type still passes when its mimeType matches.
        if (VIDEO.equals(type) || VOICE.equals(type)) return true;
        return mimeType != null && (mimeType.startsWith("audio/") || mimeType.startsWith("video/"));
    }

    public static class Teacher implements Serializable {
        public int id;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
    }
}
