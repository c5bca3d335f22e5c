package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A page of notifications with the unread count. */
public class NotificationPage {
    /**
     * Items may be null when the key is missing.
     */
    public List<NotificationItem> items;
    /**
     * Comes from the reply, not counted from items.
     */
    @SerializedName("unread_count") public int unreadCount;
    public int total;
    public int page;
    @SerializedName("has_more") public boolean hasMore;
}
