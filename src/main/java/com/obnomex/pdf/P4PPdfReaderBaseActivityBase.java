package com.obnomex.pdf;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.StorageManager;

public class P4PPdfReaderBaseActivityBase extends AppCompatActivity {

    /**
     * Created in onCreate and registered only between onStart and onStop.
     */
    protected StorageManager.UnmountedWatcher unmountedWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unmountedWatcher = StorageManager.newUnmountedWatcher(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        unmountedWatcher.register();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unmountedWatcher.unregister();
    }
}
