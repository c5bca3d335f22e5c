/*
 * Gson model for a class and the section it belongs to, with English and Arabic names on both;
 * classOrder is read from class_order.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

/** A class with its section. */
public class ClassItem {
    public int id;
    @SerializedName("name_en") public String nameEn;
    @SerializedName("name_ar") public String nameAr;
    @SerializedName("class_order") public int classOrder;
    public Section section;

    public static class Section {
        public int id;
        @SerializedName("name_en") public String nameEn;
        @SerializedName("name_ar") public String nameAr;
    }
}
