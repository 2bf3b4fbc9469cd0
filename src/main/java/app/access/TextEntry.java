package app.access;

import java.io.DataOutputStream;
import java.io.IOException;

/** A text kept in the DataCache, which stores it as a string. */
public final class TextEntry implements DataCache.Storable {

    private final String text;

    public TextEntry(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // The text must not be null and must fit writeUTF's 65535 encoded bytes, or writing
        // throws.
        out.writeUTF(text);
    }
}
