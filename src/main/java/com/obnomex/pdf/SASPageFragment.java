/*
 * Page fragment that shows an SAS banner ad in place of PDF content. The constructor stores the
 * page description and jump index and fixes the ad page and format ids. onCreateView inflates the
 * layout and gives the banner a white rotating loader. C() loads the ad and E() destroys the
 * banner, so both expect onCreateView to have set bannerView first.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.pdf.engine.PageDesc;
import com.obnomex.pdf.engine.PageFragment;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

public class SASPageFragment extends PageFragment {
    protected static final String TAG = SASPageFragment.class.getSimpleName();

    /**
     * Passed unchanged to every loadAd call.
     */
    protected String adTemplate = "";
    protected int adPageId;
    protected int adFormatId;
    protected String adTarget;
    protected int[] pageNumbers;

    /**
     * Used when the system recreates the fragment; the ad fields then keep their defaults, for
     * example adPageId 0 and adTarget null.
     */
    public SASPageFragment() {}
    public SASPageFragment(int pJumpPageIndex, final PageDesc pPageDesc, int pAdPageId, String pAdTarget, int pAdFormatId) {
        jumpPageIndex = pJumpPageIndex;
        pageNumbers = pPageDesc.getPageNumbers();
        pageDesc = pPageDesc;
        // page and format IDs are fixed, the passed values are ignored
        adPageId = 35176;
        adTarget = pAdTarget;
        adFormatId = 12167;
    }

    @Override
    public final View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View rv = pLayoutInflater.inflate(R.layout.test_sas_page, pContainer, false);
        bannerView = (SASBannerView) rv.findViewById(R.id.sasBannerView);
        bannerView.setBackgroundColor(Color.WHITE);
        SASRotatingImageLoader adLoaderView = new SASRotatingImageLoader(m());
        adLoaderView.setBackgroundColor(Color.WHITE);
        bannerView.setLoaderView(adLoaderView);
        return rv;
    }

    /**
     * Null until onCreateView runs.
     */
    SASBannerView bannerView = null;

    /**
     * One handler per fragment, reused for each load.
     */
    protected SASAdView.AdResponseHandler adResponseHandler = new PageAdResponseHandler(this);

    @Override
    public final void C() {
        super.C();
        bannerView.loadAd(adPageId, adTarget, adFormatId, true, adTemplate, adResponseHandler);
    }

    @Override
    public final void E() {
        super.E();
        bannerView.onDestroy();
    }
}
