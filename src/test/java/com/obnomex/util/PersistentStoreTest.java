package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] key = "store-key".getBytes(StandardCharsets.UTF_8);

    @Test
    public void valuesWrittenComeBackFromTheEncryptedFile() throws Exception {
        String path = new File(folder.getRoot(), "store").getPath();
        PersistentStore store = new PersistentStore(path, key);
        store.putString(1, "Ausgabe 50/2026");
        store.putData(2, new byte[] {4, 2});
        store.writeString(7, "token");
        store.writeBoolean(true);
        assertTrue(store.save());

        PersistentStore read = new PersistentStore(path, key);
        assertTrue(read.isValid());
        assertEquals("Ausgabe 50/2026", read.getString(1));
        assertArrayEquals(new byte[] {4, 2}, read.getData(2));
        assertEquals("token", read.readString(7, null));
        assertTrue(read.readBoolean());
        // Read as ISO-8859-1 every byte maps to one char, so any file content decodes; the plain
        // value must not appear in it, which shows the store writes its values encrypted.
        assertFalse(new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1)
                .contains("Ausgabe"));
    }

    @Test
    public void aWrongKeyOrNoFileReadsNothingAndALegacyStoreIsTakenOver() throws Exception {
        String path = new File(folder.getRoot(), "store").getPath();
        PersistentStore store = new PersistentStore(path, key);
        store.putString(1, "alt");
        store.save();

        // Another key opens nothing: load() reports false instead of values.
        assertFalse(new PersistentStore(path, "other".getBytes(StandardCharsets.UTF_8)).load());
        PersistentStore fresh = new PersistentStore(new File(folder.getRoot(), "new").getPath(), key);
        assertFalse(fresh.load());
        assertNull(fresh.getString(1));

        // loadFrom copies the values of a store opened with the right key into this one, and marks
        // this one as needing cleanup until it is saved.
        assertTrue(fresh.loadFrom(new PersistentStore(path, key)));
        assertEquals("alt", fresh.getString(1));
        assertTrue(fresh.needsCleanup());
        fresh.save();
        assertFalse(fresh.needsCleanup());
    }
}
