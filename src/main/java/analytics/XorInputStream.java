/*
 * Undoes, byte by byte, the rolling-key XOR that createEncryptedStream applies.
 */
package analytics;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// Reverses the XOR obfuscation applied by EventTracker.createEncryptedStream.
final class XorInputStream extends InputStream {
    final byte[] key;
    int keyPosition = 0;
    final BufferedInputStream wrapped;
    final FileInputStream file;
    /**
     * The key array is changed in place while reading. The caller must therefore pass an unshared
     * copy that starts equal to the writer's starting key.
     */
    XorInputStream(BufferedInputStream stream, byte[] key, FileInputStream fileStream) { this.wrapped = stream; this.key = key; this.file = fileStream; }
    /**
     * Closes only the file stream; the buffered wrapper is not closed.
     */
    @Override public final void close() throws IOException {
        file.close();
    }
    @Override public final int read() throws IOException {
        final int result = wrapped.read();
        if (result >= 0) {
            final int origin = ((result ^ key[keyPosition]) & 0xFF);
            ++keyPosition;
            keyPosition %= key.length;

            // The key is mixed with the stored byte, not the decoded one, which matches the
            // writer. At end of stream, -1 passes through unchanged and the key stays as it is.
            if (keyPosition == 0) {
                for (int idx = 0; idx < key.length; ++idx) {
                    key[idx] = (byte)((key[idx] ^ result) & 0xFF);
                }
            }

            return origin;
        }
        else {
            return result;
        }
    }
}
