/*
 * LRU cache of rendered tiles whose capacity is counted in each tile's getSize().
 */
package com.obnomex.pdf.engine;

import androidx.collection.LruCache;

final class TileLruCache extends LruCache<Long, PageImageLoader.ImageResult> {

    TileLruCache(int capacity) {
        super(capacity);
    }

    @Override
    protected final int sizeOf(Long key, PageImageLoader.ImageResult value) {
        return value.getSize();
    }

    @Override
    protected final void entryRemoved(boolean evicted, Long key, PageImageLoader.ImageResult oldValue,
                                PageImageLoader.ImageResult newValue) {
        // Runs on any removal, eviction or replacement; tiles not yet ready are flagged as
        // evicted.
        if (!oldValue.isReady()) {
            oldValue.evicted.set(true);
        }
    }


}
