/*
 * Gson model for one class's attendance register on a date. It extends the day overview, so the
 * same reply also fills the date navigation and school-day fields. Student rows hold each pupil's
 * absence flag and note, and SaveResult holds the counts sent back after a save.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A class's attendance register for one date + the save reply. */
public class AttendanceRoll extends AttendanceDay {
    /**
     * Read from the JSON key class, which Java reserves as a keyword.
     */
    @SerializedName("class") public AttClass clazz;
    public boolean editable;
    public boolean taken;
    public List<Student> students;
    public String note;
    @SerializedName("taken_at") public String takenAt;
    @SerializedName("taken_by_en") public String takenByEn;
    @SerializedName("taken_by_ar") public String takenByAr;
    @SerializedName("updated_at") public String updatedAt;
    @SerializedName("updated_by_ar") public String updatedByAr;
    @SerializedName("updated_by_en") public String updatedByEn;

    public static class Student {
        public int id;
        public String username;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
        public boolean absent;
        public String note;
    }

    public static class SaveResult {
        public int registered;
        public int present;
        public int absent;
        public int warned;
        public int notified;
    }
}
