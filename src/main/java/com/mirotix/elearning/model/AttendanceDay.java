/*
 * Gson model for one day's attendance overview: the date, whether it is a school day and why not,
 * navigation bounds, and one AttClass row per class. Annotated fields read snake_case JSON keys,
 * and the rest read keys matching their own names.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One day's attendance overview. */
public class AttendanceDay {
    public String date;
    public String today;
    /** Non-school days carry the off-reason. */
    @SerializedName("is_school_day") public boolean isSchoolDay;
    /**
     * English and Arabic off-day names; together with reason they describe the day when
     * isSchoolDay is false.
     */
    @SerializedName("name_en") public String offNameEn;
    @SerializedName("name_ar") public String offNameAr;
    public String reason;
    /** Adjacent dates for navigation. */
    @SerializedName("prev_date") public String prevDate;
    @SerializedName("next_date") public String nextDate;
    /** Earliest selectable date. */
    @SerializedName("min_date") public String minDate;
    @SerializedName("can_change_date") public boolean canChangeDate;
    /**
     * Left null when the reply has no classes key, so check it before iterating.
     */
    public List<AttClass> classes;

    /**
     * Per-class row; AttendanceRoll also uses this shape for its single class field.
     */
    public static class AttClass {
        public int id;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
        @SerializedName("section_name_en") public String sectionEn;
        @SerializedName("section_name_ar") public String sectionAr;
        public int registered;
        public boolean taken;
        @SerializedName("taken_at") public String takenAt;
        @SerializedName("taken_by_en") public String takenByEn;
        @SerializedName("taken_by_ar") public String takenByAr;
        /** Present count (may be null). */
        public Integer present;
        /**
         * Unlike present, this is a primitive, so a missing or null value reads as 0.
         */
        public int absent;
    }
}
