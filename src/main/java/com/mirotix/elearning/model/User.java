/*
 * Gson model for a signed-in user: id, username, names, type and role strings, and the school's
 * id, names and logo. The class key holds the student's class and section.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

public class User {
    public int id;
    public String username;
    @SerializedName("name_en") public String nameEn;
    @SerializedName("name_ar") public String nameAr;
    public String type;
    public String role;
    @SerializedName("school_id") public int schoolId;
    @SerializedName("school_en") public String schoolEn;
    @SerializedName("school_ar") public String schoolAr;
    @SerializedName("school_logo") public String schoolLogo;

    /** Student's class + section. */
    @SerializedName("class") public StudentClass studentClass;

    /**
     * Shape read from the class key; the studentClass field stays null when the reply omits that
     * key, so check it before reading.
     */
    public static class StudentClass {
        public int id;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
        @SerializedName("section_name_en") public String sectionEn;
        @SerializedName("section_name_ar") public String sectionAr;
    }
}
