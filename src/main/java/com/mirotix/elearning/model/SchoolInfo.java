/*
 * Gson model for a school's id, its English and Arabic names, and its logo string.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

public class SchoolInfo {
    public int id;
    @SerializedName("name_en") public String nameEn;
    @SerializedName("name_ar") public String nameAr;
    public String logo;
}
