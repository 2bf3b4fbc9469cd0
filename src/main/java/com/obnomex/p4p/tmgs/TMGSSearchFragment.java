/*
 * Drives a search screen. onCreateView wires a TmgsAdapter results list, a filter menu hosted by
 * this fragment, an optional headers-only switch, and a search field whose clear button is visible
 * only while the field holds text. The CALLED_TO_ADD_TOPIC argument picks the start layout:
 * add-topic mode hides the filter options and shows the adding-topic text, and the other mode
 * hides that text. onResume registers for result-set and topic-folder events, and onEvent acts on
 * them only while the fragment is attached. dismissPopup hides the soft keyboard for the search
 * field.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.Events;
import com.obnomex.p4p.P4PFragment;

import de.torremex.diezeit.epaper.android.R;

import listeners.EventListener;
import tmgs.TmgsAdapter;
import tmgs.TmgsEventListener;

public class TMGSSearchFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EventListener, TextView.OnEditorActionListener, TextWatcher, TMGSFilterMenu.FilterMenuHost {

    protected View rootView;
    protected View backArrowButton;
    protected View searchButton;
    protected SwitchCompat headersOnlySwitch;
    protected SwitchCompat themeSwitch;
    protected AppCompatEditText searchEdit;
    protected View clearButton;
    protected RecyclerView resultsList;
    protected TmgsAdapter resultsAdapter;
    protected View switchBar;
    protected View topSeparator;
    protected View infoText;
    protected View noResultsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TMGSFilterMenu filterMenu;

        rootView = inflater.inflate(R.layout.p4p_tmgs_search_fragment, container, false);

        // The adapter is attached to the list before the headers-only switch triggers its first
        // reloadData.
        resultsAdapter = new TmgsAdapter(this);
        resultsList = (RecyclerView) rootView.findViewById(R.id.tmgsRecyclerView);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        resultsList.setAdapter(resultsAdapter);

        // The menu gets the root view and this fragment as its FilterMenuHost, which answers
        // getHostFragment and onFilterApplied.
        filterMenu = new TMGSFilterMenu((ViewGroup)rootView, this);
        filterMenu.setFilter(null);

        // The switch is optional in the layout: when it is present, its current state feeds the
        // first load and later toggles reach onCheckedChanged; otherwise the list loads with
        // headersOnly false.
        headersOnlySwitch = (SwitchCompat) rootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if (headersOnlySwitch != null) {
            headersOnlySwitch.setOnCheckedChangeListener(this);
            resultsAdapter.reloadData(headersOnlySwitch.isChecked());
        }else {
            resultsAdapter.reloadData(false);
        }

        themeSwitch = (SwitchCompat) rootView.findViewById(R.id.tmgsSetThemeSwitch);

        backArrowButton = rootView.findViewById(R.id.tmgsSearchBackArrowBtn);
        backArrowButton.setOnClickListener(this);

        searchButton = rootView.findViewById(R.id.tmgsSearchActionBtn);
        searchButton.setOnClickListener(this);

        searchEdit = rootView.findViewById(R.id.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);

        clearButton = rootView.findViewById(R.id.tmgsSearchClearEditBtn);
        clearButton.setOnClickListener(this);

        switchBar = rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        topSeparator = rootView.findViewById(R.id.tmgs_search_top_separator);
        infoText = rootView.findViewById(R.id.p4p_tmgs_search_info_text);
        noResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // getArguments() must not be null here; a missing flag reads as false.
        boolean calledToAddTopic = getArguments().getBoolean("CALLED_TO_ADD_TOPIC");
        noResultsText.setVisibility(View.GONE);

        if (calledToAddTopic) {
            infoText.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.INVISIBLE);

            // Only one of the two is hidden: the theme switch is hidden only when the layout has
            // no switch bar.
            if (null != switchBar) {
                switchBar.setVisibility(View.INVISIBLE);
            } else if (null != themeSwitch) {
                themeSwitch.setVisibility(View.INVISIBLE);
            }

            if (null != topSeparator) {
                topSeparator.setVisibility(View.INVISIBLE);
            }
        }else {
            infoText.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.INVISIBLE);

            if (null != switchBar) {
                switchBar.setVisibility(View.INVISIBLE);
            } else if (null != themeSwitch) {
                themeSwitch.setVisibility(View.INVISIBLE);
            }

            if (null != topSeparator) {
                topSeparator.setVisibility(View.INVISIBLE);
            }
        }

        // Reads the same flag again; add-topic mode hides the filter options and shows the
        // adding-topic text, while the other mode hides that text.
        if (getArguments().getBoolean("CALLED_TO_ADD_TOPIC")) {
            P4PFragment.hideView(rootView, R.id.tmgs_filter_opts_container);
            P4PFragment.showView(rootView, R.id.p4p_tmgs_adding_tm_text);
        }else{
            infoText.setVisibility(View.VISIBLE);
            P4PFragment.hideView(rootView, R.id.p4p_tmgs_adding_tm_text);
        }

        // Setting empty text runs onTextChanged, which hides the clear button for the empty field,
        // before focus moves to the edit.
        searchEdit.setText("");
        searchEdit.requestFocus();
        getArguments().getString("PHRASE_TO_FILL_IN");

        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton combo, boolean checked) {
        // Toggling the headers-only switch reloads the results with its new state.
        if (combo == headersOnlySwitch) {
            resultsAdapter.reloadData(checked);
        }else if (combo == themeSwitch) {
            String txt = searchEdit.getText().toString();
            throw null;
        }
    }


    @Override
    public void onClick(View v) {
        if(v == backArrowButton) {
            throw null;
        }else if(v == searchButton) {
            throw null;
        }else if(v == clearButton) {
            // Emptying the text hides the clear button through onTextChanged, then performClick
            // runs the edit's own click handling.
            searchEdit.setText("");
            searchEdit.performClick();
        }
    }

    /**
     * Lets the filter menu reach this fragment through the FilterMenuHost interface.
     */
    @Override
	public Fragment getHostFragment() {
        return this;
    }

    @Override
    public void onFilterApplied() {
        throw null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: typing one letter gives length 1 and shows the clear button; deleting it gives
        // length 0 and hides the button again.
        if(s != null && s.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        }else {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Actions other than search return false, which leaves them to the editor's default
        // handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            throw null;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration runs on every resume; onEvent then tells the two events apart by name.
        Events.register("EV_QUERY_RESULT_SET_UPDATED", this);
        Events.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    /**
     * While the fragment is attached, true is returned for any event name, including names that
     * have no branch.
     */
    @Override
    public boolean onEvent(Object data, String eventName) {
        // Events are handled only while the fragment is added and not being removed; otherwise false is returned.
        if (isAdded() && !isRemoving()) {
            // eventName must not be null for equals; for a query result, data must be a
            // TmgsEventListener or the cast throws ClassCastException.
            if (eventName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
                ((TmgsEventListener) data).getClass();
            }else if (eventName.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            }
        } else return false;

        return true;
    }

    /**
     * Puts nothing into the bundle; the screen is rebuilt from the arguments in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle data) {
    }

    @Override
    public void dismissPopup() {
        // Any failure, such as no activity or no search field yet, is swallowed, so dismissing
        // does not throw.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
        }catch (Throwable tr) {
        }

    }
}
