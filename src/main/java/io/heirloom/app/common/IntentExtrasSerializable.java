package io.heirloom.app.common;

import android.content.Intent;

/**
 * Contract for objects that write their state into Intent extras and read it back.
 */
public interface IntentExtrasSerializable
{
    public void serialize(Intent intent);
    public void deserialize(Intent intent);
}
