/*
 * Connects the dates, issues and options buttons of a filter bar to popup fragments that edit a
 * shared TMGSFilter. A click highlights the button, and showPopup closes any open popup. It then
 * builds the fragment with the filter and a unique close-event label, positions it relative to the
 * options container and shows it. When the popup fires that label, onEvent takes the returned
 * filter, notifies the host and recomputes the button highlights. The filter and the pending label
 * are the state shared between opening and closing a popup.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.torremex.diezeit.epaper.android.R;

import listeners.EventListener;

import com.obnomex.events.Events;

import dates.DateUtil;

import app.access.ProductGroup;

import java.util.Calendar;

public final class TMGSFilterMenu implements View.OnClickListener, EventListener {

    /**
     * Callbacks the menu needs from its owner: a notice after a new filter is applied, closing the
     * current popup, and the fragment used for resources and the fragment manager.
     */
    public interface FilterMenuHost {

        void onFilterApplied();

        void dismissPopup();

        Fragment getHostFragment();
    }

    protected FilterMenuHost host;
    protected TMGSFilter filter;
    protected View datesButton;
    protected View issuesButton;
    protected View optionsButton;
    protected View optionsContainer;
    protected PdfGroupSource pdfGroups;

    protected int popupWidth;
    protected int popupYOffset;

    protected ViewGroup container;

    /**
     * Label of the most recently opened popup. Each new popup replaces it, so onEvent ignores a
     * close event from any earlier popup.
     */
    protected String pendingCloseEvent = null;

    /**
     * Creates the filter lazily, so every popup receives a non-null filter even before setFilter
     * is called.
     */
    public final TMGSFilter getFilter() {
        if (this.filter == null) {
            new TMGSFilter();
            this.filter = new TMGSFilter();
            DateUtil.prepareCalendar(Calendar.getInstance());
        }
        return filter;
    }


    /**
     * The label is made unique with the current time in milliseconds and placed in the popup's
     * arguments, so the fragment can report back under it. The menu registers itself as the
     * listener for that label.
     */
    protected final void registerCloseEvent(Bundle data) {
        final String closeEV = "EV_FILTER_POPUP_CLOSED-" + System.currentTimeMillis();
        data.putString("FILTER_POPUP_CLOSE_EVENT", closeEV);
        Events.register(closeEV, this);
        this.pendingCloseEvent = closeEV;
    }

    /**
     * menuId 1 opens dates, 2 opens issues and 3 opens options. Any other value returns before a
     * popup is dismissed, built or shown.
     */
    protected final void showPopup(int menuId) {
        host.dismissPopup();
        TMGSBaseFilterFragment frag = null;
        // button the popup is centered on in the tablet layout
        View anchorButton = null;
        switch (menuId) {
            case 1:
                frag = new TMGSFilterDatesFragment();
                anchorButton = this.datesButton;

                Bundle args = new Bundle();
                registerCloseEvent(args);
                args.putParcelable("FILTER_OBJ", this.getFilter());

                frag.setArguments(args);
                break;
            case 2:
                // The issues button is optional in the layout, so a request for it is ignored when
                // it is absent.
                if (this.issuesButton == null) return;
                frag = new TMGSFilterPdfGroupsFragment();
                anchorButton = this.issuesButton;

                args = new Bundle();
                registerCloseEvent(args);
                args.putParcelable("FILTER_OBJ", this.getFilter());

                //- pass some more args specific to issue popup --//
                if (this.pdfGroups == null) pdfGroups = new PdfGroupSource();
                // The popup receives only the group ids. The group source is created on the first
                // issues popup and reused afterwards.
                args.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST",
                        ProductGroup.groupIds(pdfGroups.getGroups()));

                frag.setArguments(args);
                break;
            case 3:
                frag = new TMGSFilterOptionsFragment();
                anchorButton = this.optionsButton;

                args = new Bundle();
                registerCloseEvent(args);
                args.putParcelable("FILTER_OBJ", this.getFilter());

                //- pass some more args specific to options popup --//
                args.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", this.getFilter().hideBoughtIssues);
                args.putBoolean("SHOW_MODE_ISSUES_OPTTION", this.getFilter().showModeIssues);
                frag.setArguments(args);
                break;
            default:
                return; // nothing to do
        }

        //-/ dimensions / position of the popup //
        frag.setTopLeftGravity(Gravity.TOP | Gravity.LEFT);
        Rect buttonBnds = new Rect();
        Rect containerBnds = new Rect();

        // buttonBnds first holds the options container's on-screen bounds. The tablet branch
        // overwrites it with the anchor button's bounds only after the Y anchor has been taken
        // from it, so this order must be kept.
        this.optionsContainer.getGlobalVisibleRect(buttonBnds);
        this.container.getWindowVisibleDisplayFrame(containerBnds);
        int xoffs = 0;      //correct offset to position menu
        int boundWidth = this.popupWidth;

        // On smartphones the popup spans the whole visible display width. It sits below the
        // options container, and its X is the container's left edge relative to the display frame.
        if (this.host.getHostFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
            int orgBndsH = buttonBnds.bottom;
            frag.setAnchorY(this.optionsContainer, orgBndsH);
            xoffs = buttonBnds.left - containerBnds.left;
            boundWidth = containerBnds.width();
        } else {
            int orgBndsH = buttonBnds.bottom;
            frag.setAnchorY(this.optionsContainer, (orgBndsH - this.popupYOffset));

            anchorButton.getGlobalVisibleRect(buttonBnds);
            // On tablets the popupWidth-wide popup is centered on the anchor button. Example:
            // button left 500, display left 0, popupWidth 400, button width 100 gives 500 - 200 +
            // 50 = 350, so the popup spans 350..750 around the button center at 550.
            xoffs = buttonBnds.left - containerBnds.left - (this.popupWidth >> 1);
            xoffs += anchorButton.getMeasuredWidth() >> 1;
        }
        frag.setAnchorX(this.optionsContainer, xoffs);
        frag.setRequestedWidth(boundWidth);

        // Avoids showing a fragment instance that is already attached.
        if (!frag.isAdded()) {
            frag.show(this.host.getHostFragment().getFragmentManager(), "TMGSFilterOptionsFragment");
        }

    }

    /**
     * The dates and options buttons and the options container must exist in the container, because
     * they are used without null checks. The popup width and Y offset are read once from dimension
     * resources.
     */
    public TMGSFilterMenu(ViewGroup container, FilterMenuHost host) {

        this.container = container;
        this.host = host;

        this.datesButton = this.container.findViewById(R.id.tmgsFilterBtnDates);
        this.datesButton.setOnClickListener(this);

        this.issuesButton = this.container.findViewById(R.id.tmgsFilterBtnIssues);
        if (this.issuesButton != null)
            this.issuesButton.setOnClickListener(this);

        this.optionsButton = this.container.findViewById(R.id.tmgsFilterBtnOptions);
        this.optionsButton.setOnClickListener(this);

        this.optionsContainer = this.container.findViewById(R.id.tmgs_filter_opts_container);

        this.popupWidth = this.host.getHostFragment().getResources()
                .getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);


        this.popupYOffset = this.host.getHostFragment().getResources()
                .getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);


    }

    /**
     * A button is highlighted only while its part of the filter differs from the defaults. Dates:
     * start or end differs from the initial range. Issues: at least one item is selected. Options:
     * range type or unit is not 1. With no filter, all three are cleared.
     */
    public final void updateButtonStates() {
        this.datesButton.setActivated((this.filter != null
                && !(this.filter.startDate.equals(this.filter.initialStartDate)
                && this.filter.endDate.equals(this.filter.initialEndDate))));
        if (this.issuesButton != null)
            this.issuesButton.setActivated((this.filter != null && this.filter.selectedItems.size() > 0));
        this.optionsButton.setActivated((this.filter != null &&
                (this.filter.dateRangeType != 1 || this.filter.dateRangeUnit != 1)));
    }

    public final void setFilter(TMGSFilter value) {
        final TMGSFilter FLTR = this.filter;
        if (FLTR != value && FLTR != null) {
            FLTR.equals(value);
        }
        this.filter = value;
        this.updateButtonStates();
    }

    @Override
    public final void onClick(View v) {
        // The clicked button is highlighted while its popup is open. updateButtonStates in onEvent
        // resets it from the filter once the popup closes.
        int menuId = 0;
        if (v == this.datesButton) {
            this.datesButton.setActivated(true);
            menuId = 1;
        } else if (v == this.issuesButton) {
            this.issuesButton.setActivated(true);
            menuId = 2;
        } else if (v == this.optionsButton) {
            this.optionsButton.setActivated(true);
            menuId = 3;
        } else {
            return; //void click
        }

        showPopup(menuId);
    }

    /**
     * Acts only on the pending label. Non-null data is taken as the edited filter, stored, and
     * reported to the host. Null data means the popup closed without a result, but the highlights
     * are still recomputed so the one set in onClick clears when the filter is at its default. The
     * method always returns false.
     */
    @Override
    public final boolean onEvent(Object event_data, String event_label) {

        if (event_label.equals(this.pendingCloseEvent)) {

            if (event_data != null) {
                this.getFilter();
                this.setFilter((TMGSFilter) event_data);
                this.host.onFilterApplied();
            }
            this.updateButtonStates();
        }
        return false;
    }
}
