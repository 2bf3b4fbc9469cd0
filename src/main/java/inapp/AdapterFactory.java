/*
 * Builds a ContentAdapter for an in-app message by casting its display content to AdapterContent,
 * and rejects any message whose display content is null.
 */
package inapp;

import com.urbanairship.iam.InAppMessage;
import inapp.adapter.InAppMessageAdapter;

public final class AdapterFactory implements InAppMessageAdapter.Factory {
    @Override
    public final InAppMessageAdapter createAdapter(InAppMessage message) {
        var adapterData = (AdapterContent)message.getDisplayContent();
        if (adapterData == null) {
            throw new IllegalArgumentException("Invalid message for adapter: " + message);
        }
        return new ContentAdapter(message, adapterData);
    }
}
