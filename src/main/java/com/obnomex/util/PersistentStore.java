package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted key-value file: values are byte arrays (strings as UTF-8) under int keys, held in
 * memory and written as one AES-encrypted block. The sequential read and write calls continue at
 * the key after the last one used, so subclasses can store a few values in a fixed order.
 */
public class PersistentStore {

    /**
     * Written first in the plain data. A file whose decrypted start differs is rejected.
     */
    private static final int MAGIC = 0x50535431;

    private final File file;
    private final byte[] key;
    /**
     * Sorted keys, so save writes the entries in ascending key order.
     */
    private final TreeMap<Integer, byte[]> values = new TreeMap<>();
    private boolean loaded;
    private boolean valid;
    private boolean migrated;
    private boolean cacheEnabled = true;
    /**
     * The key the next readBoolean or writeBoolean uses. readString and writeString set it, and
     * reset puts it back to 0.
     */
    private int cursor;

    public PersistentStore(Context context, String name, byte[] key) {
        this(new File(context.getFilesDir(), name).getAbsolutePath(), key);
    }

    public PersistentStore(String path, byte[] key) {
        this.file = new File(path);
        this.key = key;
    }

    // ---- strings ----

    public synchronized String getString(int id) {
        byte[] data = values.get(id);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public synchronized String getStringOrDefault(int id, String fallback) {
        String value = getString(id);
        return value == null ? fallback : value;
    }

    /** A null value removes the key. */
    public synchronized void putString(int id, String value) {
        if (value == null) {
            values.remove(id);
        } else {
            // The text is stored as UTF-8 bytes and read back with the same charset.
            values.put(id, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public synchronized void removeString(int id) {
        values.remove(id);
    }

    public synchronized boolean contains(int id) {
        return values.containsKey(id);
    }

    // ---- binary data ----

    public synchronized byte[] getData(int id) {
        // Returns the stored array itself, not a copy.
        return values.get(id);
    }

    public synchronized void putData(int id, byte[] data) {
        if (data == null) {
            values.remove(id);
        } else {
            // The array is kept as given, so later changes by the caller change the stored value.
            values.put(id, data);
        }
    }

    public synchronized void removeData(int id) {
        values.remove(id);
    }

    public byte[] getBytes(int id) {
        return getData(id);
    }

    public void putBytes(int id, byte[] data) {
        putData(id, data);
    }

    public byte[] readBlock(int id) {
        return getData(id);
    }

    public void writeBlock(int id, byte[] data) {
        putData(id, data);
    }

    /** The data under the key as a stream, or null when there is none. */
    public synchronized DataInputStream getDataStream(int id) {
        byte[] data = values.get(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    // ---- values in a fixed order ----

    public synchronized String readString(int id, String fallback) {
        // The next sequential value goes under the key after this one.
        cursor = id + 1;
        return getStringOrDefault(id, fallback);
    }

    public synchronized void writeString(int id, String value) {
        cursor = id + 1;
        putString(id, value);
    }

    public synchronized boolean readBoolean() {
        // Only a single non-zero byte reads as true. A missing value or one of any other length is
        // false.
        byte[] data = values.get(cursor++);
        return data != null && data.length == 1 && data[0] != 0;
    }

    public synchronized void writeBoolean(boolean value) {
        values.put(cursor++, new byte[] {(byte) (value ? 1 : 0)});
    }

    // ---- the file ----

    /** Reads the file; false when it is missing or can't be decrypted. */
    public synchronized boolean load() {
        // Counts as loaded even when it fails, so checkState does not read the file again.
        loaded = true;
        valid = false;
        // Values in memory are dropped first, so a failed load leaves the store empty.
        values.clear();
        if (!file.isFile()) {
            return false;
        }
        try {
            byte[] stored = Files.readAllBytes(file.toPath());
            // The file is the 16-byte IV followed by the ciphertext. A shorter file throws here
            // and ends as invalid.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, new IvParameterSpec(stored, 0, 16));
            byte[] plain = cipher.doFinal(stored, 16, stored.length - 16);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            if (in.readInt() != MAGIC) {
                return false;
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                // The length comes from the file. A bad length throws, and the catch clears any
                // entries already read.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                values.put(id, data);
            }
            valid = true;
        } catch (Exception e) {
            // A wrong key, bad padding or truncated data all end here with an empty store.
            values.clear();
        }
        return valid;
    }

    /** Writes all values to the file, replacing it whole. */
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            // Layout: magic, count, then key, length and bytes per entry, in the order load reads
            // them.
            out.writeInt(values.size());
            for (java.util.Map.Entry<Integer, byte[]> entry : values.entrySet()) {
                out.writeInt(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
            // A new random IV for every save, stored unencrypted in front of the ciphertext.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, new IvParameterSpec(iv)).doFinal(bytes.toByteArray());
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Written to a .tmp file and then renamed over the old one, so a failed write leaves
            // the previous file as it was.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(iv);
                stream.write(sealed);
            }
            // When the rename fails, the .tmp file stays behind and the old file is kept.
            if (!temp.renameTo(file)) {
                return false;
            }
            valid = true;
            migrated = false;
            // With the cache off, loaded goes back to false, so the next checkState reads the file
            // again.
            if (!cacheEnabled) {
                values.clear();
                loaded = false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Cipher cipher(int mode, IvParameterSpec iv) throws Exception {
        // The AES key is the first 16 bytes of a SHA-256 digest, so key material of any length
        // gives a 128-bit key.
        byte[] secret = MessageDigest.getInstance("SHA-256").digest(key == null ? new byte[0] : key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secret, 0, 16, "AES"), iv);
        return cipher;
    }

    /** Takes over the values of another (older) store; true when it could be read. */
    public synchronized boolean loadFrom(PersistentStore other) {
        // other.load() replaces the other store's values with its file's content.
        if (other == null || !other.load()) {
            return false;
        }
        values.clear();
        // Copies the entries, but the byte arrays are shared with the other store.
        values.putAll(other.values);
        loaded = true;
        valid = true;
        // Stays true until a save in this store succeeds.
        migrated = true;
        return true;
    }

    /** True while the values came from an older store and were not yet saved in this one. */
    public synchronized boolean needsCleanup() {
        return migrated;
    }

    /** Loads the file once; true when the store holds valid data. */
    public synchronized boolean checkState() {
        // Only the first call reads the file. Later calls return the result it left.
        if (!loaded) {
            load();
        }
        return valid;
    }

    /** Loads the file once; true when the store holds valid data. */
    public synchronized boolean isValid() {
        return checkState();
    }

    /** Forgets every value; the file keeps them until the next save. */
    public synchronized void reset() {
        // The cursor goes back to 0 as well.
        values.clear();
        cursor = 0;
    }

    /** With the cache off, the values are dropped from memory after each save. */
    public synchronized void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }
}
