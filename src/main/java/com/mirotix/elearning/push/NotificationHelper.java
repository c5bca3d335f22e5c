/*
 * Registers two high-importance notification channels, one for new materials and one for school
 * messages, with names and descriptions taken from string resources; push handlers call
 * createChannels before each post and build notifications on these ids.
 */
package com.mirotix.elearning.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.mirotix.elearning.R;

/** Creates the high-importance channels for new materials and school messages. */
public final class NotificationHelper {
    /**
     * Channel ids persist on the device, so renaming one creates a separate channel.
     */
    public static final String CHANNEL_MATERIALS = "new_materials";
    public static final String CHANNEL_MESSAGES = "school_messages";

    private NotificationHelper() {
    }

    public static void createChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Without a notification manager, no channel is created.
        if (nm == null) return;
        NotificationChannel materials = new NotificationChannel(CHANNEL_MATERIALS,
                context.getString(R.string.channel_materials_name), NotificationManager.IMPORTANCE_HIGH);
        materials.setDescription(context.getString(R.string.channel_materials_desc));
        // Calling this again with an existing id only refreshes name and description; the user's
        // importance setting stays.
        nm.createNotificationChannel(materials);

        NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES,
                context.getString(R.string.channel_messages_name), NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription(context.getString(R.string.channel_messages_desc));
        nm.createNotificationChannel(messages);
    }
}
