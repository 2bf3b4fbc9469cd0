package com.obnomex.pdftest;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import de.torremex.diezeit.epaper.android.R;

/**
 * Test entry screen that hosts the archive fragment in its layout.
 */
public class PdfTestMainActivity extends PdfTestActivity
{
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdftest_act_main);

        if (savedInstanceState == null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Adds the archive fragment on first creation only; after a configuration change the
            // restored fragment is kept.
            transaction.add(android.R.id.content, new PdfTestArchivFragment());
            transaction.commit();
        }


    }

    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

}
