package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

/**
 * One in-app notification: either an inbox message or a teacher material
 * shared with the class. {@link #key()} ("kind:id") includes the kind so
 * message ids and material ids don't collide.
 */
public class NotificationItem {
    public static final String KIND_MESSAGE = "message";
    public static final String KIND_MATERIAL = "material";

    public String kind;
    public int id;
    /**
     * long, unlike the int id.
     */
    @SerializedName("notification_log_id") public long notificationLogId;

    @SerializedName("title_en") public String titleEn;
    @SerializedName("title_ar") public String titleAr;
    @SerializedName("body_en") public String bodyEn;
    @SerializedName("body_ar") public String bodyAr;

    @SerializedName("created_at") public String createdAt;
    public boolean opened;
    /** Whether the item can be opened yet. */
    public boolean available = true;

    @SerializedName("card_pdf") public boolean cardPdf;
    /**
     * Null when absent.
     */
    @SerializedName("grade_term_id") public Integer gradeTermId;

    // Material fields (kind=material).
    @SerializedName("course_id") public int courseId;
    @SerializedName("course_en") public String courseEn;
    @SerializedName("course_ar") public String courseAr;
    @SerializedName("class_id") public int classId;
    @SerializedName("class_en") public String classEn;
    @SerializedName("class_ar") public String classAr;
    @SerializedName("teacher_en") public String teacherEn;
    @SerializedName("teacher_ar") public String teacherAr;
    @SerializedName("material_type") public String materialType;
    public String title;

    public boolean isMaterial() {
        // Null-safe; a null kind is not a material.
        return KIND_MATERIAL.equals(kind);
    }

    /** Unique key of the form kind:id. */
    public String key() {
        // E.g. "material:12" and "message:12" stay distinct; a null kind gives "null:12".
        return kind + ":" + id;
    }
}
