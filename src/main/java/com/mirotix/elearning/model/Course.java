/*
 * Gson model for a course summary: its names, its material count and the timestamp string of its
 * latest material.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

/** A course with its material count. */
public class Course {
    public int id;
    @SerializedName("name_en") public String nameEn;
    @SerializedName("name_ar") public String nameAr;
    @SerializedName("materials_count") public int materialsCount;
    @SerializedName("last_material_at") public String lastMaterialAt;
}
