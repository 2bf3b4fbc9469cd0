/*
 * Looks up the top bar's back button, title, and left and right function buttons by id in the
 * given view, once, on construction; a view missing from that layout leaves its field null.
 */
package archive.grid;

import android.view.View;
import android.widget.TextView;

import de.torremex.diezeit.epaper.android.R;

public final class TopBarViews {

    public TextView backButton;
    public TextView titleView;
    public TextView rightButton;
    public TextView leftButton;

    public TopBarViews(final View actionBarView) {
        this.backButton = actionBarView.findViewById(R.id.gridTopBarBackBtn);
        this.titleView = actionBarView.findViewById(R.id.gridTopBarTitle);
        this.rightButton = actionBarView.findViewById(R.id.gridTopBarFunctionRightBtn);
        this.leftButton = actionBarView.findViewById(R.id.gridTopBarFunctionLeftBtn);
    }

}
