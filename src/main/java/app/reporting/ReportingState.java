/*
 * Bundles six observable layout states (page, button, form, view, session and pager) and builds
 * d_2 reports from their current values. Any state may be null.
 */
package app.reporting;

import kotlinx.coroutines.flow.n0_2;

public final class ReportingState {
    /**
     * Every state here is null. createReport$default on it therefore takes form and page info only
     * from explicit arguments, and otherwise leaves them null.
     */
    public static final ReportingState EMPTY = new ReportingState(null, null, null, null, null, null);
    private final ObservableState<LayoutState.Page> pageState;
    private final ObservableState<LayoutState.Form> buttonState;
    private final ObservableState<LayoutState.Form> formState;
    private final ObservableState<LayoutState.View> viewState;
    private final ObservableState<LayoutState.Session> sessionState;
    private final ObservableState<LayoutState.Pager> pagerState;

    /**
     * Each set bit in mask discards the matching argument: 1 for form info, 2 for page info, 4 for
     * label. For example, mask 3 ignores both given infos and reads them from current state, while
     * the label passes through unchanged.
     */
    public static com.urbanairship.android.layout.reporting.d_2 createReport$default(
            ReportingState reportingState,
            com.urbanairship.android.layout.reporting.c_2 formInfo, com.urbanairship.android.layout.reporting.e_2 pageInfo, String label, int mask) {
        com.urbanairship.android.layout.reporting.c_2 buttonIdentifier = null;
        if ((mask & 1) != 0) {
            formInfo = null;
        }
        if ((mask & 2) != 0) {
            pageInfo = null;
        }
        if ((mask & 4) != 0) {
            label = null;
        }

        // Missing form info is read from buttonState, not formState. Any null along the state,
        // flow or value chain leaves it null.
        if (formInfo == null) {
            ObservableState<LayoutState.Form> buttonState = reportingState.buttonState;
            if (buttonState != null) {
                n0_2 flow = buttonState.getFlow();
                if (flow != null) {
                    LayoutState.Form value = (LayoutState.Form) flow.getValue();
                    if (value != null) {
                        buttonIdentifier = value.getFormInfo();
                    }
                }
            }
        } else {
            buttonIdentifier = formInfo;
        }

        com.urbanairship.android.layout.reporting.e_2 pageIdentifier = null;
        // Missing page info is read from pageState the same way, with nulls along the chain
        // leaving it null.
        if (pageInfo == null) {
            ObservableState<LayoutState.Page> pageState = reportingState.pageState;
            if (pageState != null) {
                n0_2 flow = pageState.getFlow();
                if (flow != null) {
                    LayoutState.Page value = (LayoutState.Page) flow.getValue();
                    if (value != null) {
                        pageIdentifier = value.getPageInfo();
                    }
                }
            }
        } else {
            pageIdentifier = pageInfo;
        }

        // The label never falls back to state; it is null only when passed as null or masked out.
        return new com.urbanairship.android.layout.reporting.d_2(buttonIdentifier, pageIdentifier, label);
    }

    public ReportingState(ObservableState<LayoutState.Page> pageState, ObservableState<LayoutState.Form> buttonState, ObservableState<LayoutState.Form> formState, ObservableState<LayoutState.View> viewState, ObservableState<LayoutState.Session> sessionState, ObservableState<LayoutState.Pager> pagerState) {
        this.pageState = pageState;
        this.buttonState = buttonState;
        this.formState = formState;
        this.viewState = viewState;
        this.sessionState = sessionState;
        this.pagerState = pagerState;
    }

    public final ObservableState<LayoutState.View> getViewState() {
        return this.viewState;
    }

    public final ObservableState<LayoutState.Form> getButtonState() {
        return this.buttonState;
    }

    public final ObservableState<LayoutState.Pager> getPagerState() {
        return this.pagerState;
    }

    public final ObservableState<LayoutState.Page> getPageState() {
        return this.pageState;
    }

    public final ObservableState<LayoutState.Form> getFormState() {
        return this.formState;
    }

    public final ObservableState<LayoutState.Session> getSessionState() {
        return this.sessionState;
    }
}
