package uk.co.priraro;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * A device matches a broadcast of a content URI against the receivers' filters with the type the
 * provider gives for that URI (ContextImpl resolves it before sending); Robolectric matches the
 * intent's own type only. This sends such a broadcast with its resolved type, as a device does.
 * Use with {@code @Config(shadows = TypedBroadcasts.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class TypedBroadcasts extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        String type = null;
        try {
            type = intent.resolveTypeIfNeeded(RuntimeEnvironment.getApplication().getContentResolver());
        } catch (RuntimeException unknownToTheProvider) {
            // a device sends it without a type
        }
        super.sendBroadcast(type == null ? intent : new Intent(intent).setDataAndType(intent.getData(), type));
    }
}
