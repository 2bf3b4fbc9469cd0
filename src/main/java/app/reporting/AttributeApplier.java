/*
 * Writes a map of layout attributes into two attribute editors, one from each provider, then
 * applies both.
 */
package app.reporting;

import com.urbanairship.UALog;
import com.urbanairship.json.JsonValue;

import attributes.AttributeEditor;

import java.util.Iterator;
import java.util.Map;

public final class AttributeApplier {
    private final c9.a_2<AttributeEditor> channelEditorProvider;
    private final c9.a_2<AttributeEditor> contactEditorProvider;

    /**
     * The int argument is ignored; the providers are always ProductItem.INSTANCE and
     * ContactEditorFactory.INSTANCE.
     */
    public AttributeApplier(int unused) {
        ProductItem channelEditorProvider = ProductItem.INSTANCE;
        ContactEditorFactory contactEditorProvider = ContactEditorFactory.INSTANCE;
        this.channelEditorProvider = channelEditorProvider;
        this.contactEditorProvider = contactEditorProvider;
    }

    /**
     * Calls s() on each provider once, and the two editors are shared by the whole batch. Entries
     * with a null key or a value for which x() holds are skipped, as are values that match none of
     * the five type checks. Both editors are applied after the loop, even when nothing was set.
     */
    public final void applyAttributes(Map<com.urbanairship.android.layout.reporting.a_2, ? extends JsonValue> attributes) {
        AttributeEditor channel = channelEditorProvider.s();
        AttributeEditor contact = contactEditorProvider.s();

        Iterator<? extends Map.Entry<com.urbanairship.android.layout.reporting.a_2, ? extends JsonValue>> iterator = attributes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<com.urbanairship.android.layout.reporting.a_2, ? extends JsonValue> entry = iterator.next();
            com.urbanairship.android.layout.reporting.a_2 attribute = entry.getKey();
            JsonValue value = entry.getValue();
            // e() picks both the key source (c() or b()) and, below, the channel editor over the
            // contact one.
            String key = attribute.e() ? attribute.c() : attribute.b();
            if (key != null && !value.x()) {
                UALog.v("Setting " + (attribute.d() ? "channel" : "contact") + " attribute: '" + key + "' => '" + value + '\'');
                AttributeEditor editor = attribute.e() ? channel : contact;
                if (value.z()) {
                    editor.setString(key, value.E());
                } else if (value.r()) {
                    editor.setDouble(key, value.g(-1.0));
                } else if (value.s()) {
                    editor.setFloat(key, value.h(-1.0f));
                } else if (value.t()) {
                    // setInt takes the value before the key, unlike the other setters; each getter
                    // gets -1 as its default.
                    editor.setInt(value.i(-1), key);
                } else if (value.w()) {
                    editor.setLong(key, value.l(-1L));
                }
            }
        }

        channel.apply();
        contact.apply();
    }
}
