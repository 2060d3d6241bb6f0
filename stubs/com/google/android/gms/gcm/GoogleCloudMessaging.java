package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (no registry serves it, and its server cannot be reached):
 * each registration for a sender gives a new registration id; a missing sender is refused.
 */
public class GoogleCloudMessaging
{
    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException
    {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
        {
            throw new IOException("INVALID_SENDER");
        }
        return senderIds[0] + ":" + UUID.randomUUID();
    }
}
