package com.obnomex.pdf;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the reader's activities, which run in their own process without the app's engine: a
 * plain AppCompat activity.
 */
public class P4PPdfReaderBaseActivityBase extends AppCompatActivity {

    /** Closes the document on show. */
    public void closeReader() {
    }
}
