/*
 * Holds one row of the TMGS list, whose view type is also the layout resource id it was inflated
 * from. Date separator rows only look up a date text and use the separator date format. Other rows
 * use the item date format and look up title, subtitle, group name, body, image and mark views.
 * The row and, when present, its bookmark button both send clicks to the same onClick.
 */
package tmgs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.torremex.diezeit.epaper.android.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ItemViewHolder(TmgsAdapter adapter, View view, int i) {
        super(view);

        view.setOnClickListener(this);
        SimpleDateFormat simpleDateFormat = null;

        // The view type can be compared with a layout id because TmgsAdapter inflates the view
        // type directly as the layout.
        if (i == R.layout.p4p_tmgs_item_date_sep) {
            // The pattern comes from a string resource and is paired with the device default
            // locale, which decides month and day names.
            simpleDateFormat = new SimpleDateFormat(view.getContext().getString(R.string.p4p_tmgs_separator_date_format), Locale.getDefault());
            TextView dateText = view.findViewById(R.id.tmgs_item_date_text);
        } else {
            simpleDateFormat = new SimpleDateFormat(view.getContext().getString(R.string.p4p_tmgs_item_date_format), Locale.getDefault());
            TextView dateText = view.findViewById(R.id.tmgs_item_date_text);
            TextView subtitleText = view.findViewById(R.id.tmgs_item_subtitle_text);
            TextView titleText = view.findViewById(R.id.tmgs_item_title_text);
            TextView groupNameText = view.findViewById(R.id.tmgs_item_groupname_text);
            TextView bodyText = view.findViewById(R.id.tmgs_item_text);
            view.findViewById(R.id.tmgs_item_buy_mark);
            View bookmarkButton = view.findViewById(R.id.tmgs_item_bookmark_btn);
            // The listener is attached only when the current layout contains a bookmark button.
            if (bookmarkButton != null) {
                bookmarkButton.setOnClickListener(this);
            }
            View imageContainer = view.findViewById(R.id.p4p_tmgs_item_image_container);
            ImageView imageView = view.findViewById(R.id.p4p_tmgs_item_image);
            view.findViewById(R.id.p4p_tmgs_delete_mark_spacing);
            view.findViewById(R.id.p4p_tmgs_delete_mark);
        }
    }

    @Override
    public final void onClick(View view) {
        throw null;
    }
}
