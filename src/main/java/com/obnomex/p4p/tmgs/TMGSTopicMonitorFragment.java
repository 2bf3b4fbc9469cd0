/*
 * Drives the topic monitor screen: a TmgsAdapter results list, a horizontal topics list backed by
 * TopicsAdapter, a filter menu hosted by this fragment, an optional headers-only switch and a
 * search field. The search button and the keyboard search action both go through readSearchText.
 * The clear button is visible only while the field holds text. onResume registers for
 * query-result, topic-folder and folder-state events, which onEvent handles only while the
 * fragment is attached.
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

import de.torremex.diezeit.epaper.android.R;

import listeners.EventListener;
import tmgs.TmgsAdapter;
import tmgs.TmgsEventListener;
import tmgs.TopicsAdapter;

public class TMGSTopicMonitorFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, EventListener, TMGSFilterMenu.FilterMenuHost, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    protected View rootView;
    protected View searchButton;
    protected SwitchCompat headersOnlySwitch;
    protected AppCompatEditText searchEdit;
    protected View clearButton;
    protected RecyclerView topicsList;
    protected RecyclerView resultsList;
    protected TmgsAdapter resultsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);

        final boolean isSmartphone = getResources().getBoolean(R.bool.tmgs_smartphone_layout);

        // The adapter is attached before the headers-only switch triggers its first reloadData.
        resultsAdapter = new TmgsAdapter(this);

        resultsList = (RecyclerView) rootView.findViewById(R.id.tmgsRecyclerView);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        resultsList.setAdapter(resultsAdapter);

        // The menu gets the root view and this fragment as its FilterMenuHost; no field keeps a
        // reference to it.
        TMGSFilterMenu filterMenu = new TMGSFilterMenu((ViewGroup)rootView, this);

        headersOnlySwitch = (SwitchCompat)rootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The switch is optional in the layout: when it is present, its state feeds the first
        // load; otherwise the list loads with headersOnly false.
        if (headersOnlySwitch != null) {
            headersOnlySwitch.setOnCheckedChangeListener(this);
            resultsAdapter.reloadData(headersOnlySwitch.isChecked());
        }else {
            resultsAdapter.reloadData(false);
        }

        final View switchBar = rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);

        topicsList = (RecyclerView) rootView.findViewById(R.id.tmgsTopicsRecyclerView);
        LinearLayoutManager topicsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // The topics run horizontally; the orientation is set before the manager is attached.
        topicsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topicsList.setLayoutManager(topicsLayoutManager);
        // The topics adapter receives this fragment, as TmgsAdapter does.
        topicsList.setAdapter(new TopicsAdapter(this));

        View noResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);

        searchButton = rootView.findViewById(R.id.tmgsSearchActionBtn);
        searchButton.setOnClickListener(this);

        searchEdit = rootView.findViewById(R.id.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);

        clearButton = rootView.findViewById(R.id.tmgsSearchClearEditBtn);
        clearButton.setOnClickListener(this);

        // Empty text runs onTextChanged, which hides the clear button at start.
        searchEdit.setText("");

        return rootView;
    }

    /**
     * While the fragment is attached, true is returned for any event name, including names with no
     * branch.
     */
    @Override
    public boolean onEvent(Object data, String eventName) {
        // Events are handled only while the fragment is added and not being removed; otherwise false is returned.
        if (isAdded() && !isRemoving()) {
            // eventName must not be null for equals; the data of a query-result event must be a
            // TmgsEventListener or the cast throws ClassCastException.
            if (eventName.equals("EV_QUERY_RESULT_SET_UPDATED")) {
                final TmgsEventListener listener = (TmgsEventListener) data;
                listener.getClass();
            } else if (eventName.equals("EV_TOPIC_FOLDERS_UPDATED")) {
                ((TmgsEventListener) data).getClass();
                throw null;
            } else if (eventName.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")) {
                throw null;
            }
        } else return false;
        return true;
    }

    /**
     * Puts nothing into the bundle; views and adapters come back from onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle data) {
    }

    @Override
    public void dismissPopup() {
        // Any failure, such as no activity or no search field yet, is swallowed.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
        } catch (Throwable th) {
        }
    }

    /**
     * Shared by the search button and the keyboard search action; it reads the current field text.
     */
    protected final void readSearchText() {
        final String inputText = searchEdit.getText().toString();
        throw null;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returning true marks the search action as handled; other actions return false and keep
        // the editor's default handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH) {
            readSearchText();
            return true;
        }

        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean headersOnly) {
        // Only the headers-only switch is acted on, and the results reload with its new state.
        if (compoundButton == headersOnlySwitch) {
            resultsAdapter.reloadData(headersOnly);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == searchButton) {
            readSearchText();
        }else if(v == clearButton) {
            // Emptying the text hides the clear button through onTextChanged before performClick
            // runs.
            searchEdit.setText("");
            searchEdit.performClick();
        }
    }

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
        // Example: one typed letter gives length 1 and shows the clear button; deleting it hides
        // the button.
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
    public void onResume() {
        super.onResume();

        Events.register("EV_QUERY_RESULT_SET_UPDATED", this);
        Events.register("EV_TOPIC_FOLDERS_UPDATED", this);
        // The folder-state event is registered here as well, matching the third branch in onEvent.
        Events.register("EV_TOPIC_FOLDERS_STATE_CHANGED", this);
        throw null;
    }
}
