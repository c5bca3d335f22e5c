/*
 * Gson model for one page of materials with its page number, total count and has_more flag.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MaterialPage {
    public List<Material> items;
    public int page;
    public int total;
    @SerializedName("has_more") public boolean hasMore;
}
