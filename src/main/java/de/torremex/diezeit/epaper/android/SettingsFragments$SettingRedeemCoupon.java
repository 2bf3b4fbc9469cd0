/*
 * Settings screen for redeeming a coupon that only inflates its layout; back-button wiring and
 * click handling come entirely from the base fragment, which finds backBtn in the rootView set
 * here.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsFragments$SettingRedeemCoupon extends SettingsFragments$SettingBaseFragment {

    public static final String TAG = SettingsFragments$SettingRedeemCoupon.class.getSimpleName();

    public static SettingsFragments$SettingRedeemCoupon newInstance() {
        return new SettingsFragments$SettingRedeemCoupon();
    }

    @Override
    public final View onCreateView(
            final LayoutInflater    inflater,
            final ViewGroup         container,
            final Bundle            savedInstanceState)  {

        // Assigning rootView is what lets the base class find the back button.
        rootView = inflater.inflate(
                R.layout.frag_sett_redeem_coupon,
                container,
                false);

        return rootView;
    }
}
