/*
 * Newspaper cell holder that looks up the cover, title, date, status icons, delete button, overlay
 * and progress views by id once, in the constructor. A view missing from the inflated layout
 * leaves its field null; NewspaperItemHolder checks the date view for null before using it.
 */
package archive.grid;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.torremex.diezeit.epaper.android.R;

public class NewspaperContentHolder extends CoverViewHolder {
    public TextView titleView;
    public TextView dateView;

    public ImageView notDownloadedIcon;
    public ImageView downloadedIcon;
    public ImageView updateIcon;
    public View deleteButton;
    public View overlay;
    public TextView progressText;
    public ProgressBar progressBar;

    public View container;

    public NewspaperContentHolder(View itemView, ItemClickListener clickListener) {
        super(itemView, clickListener);

        container = itemView.findViewById(R.id.gridNewspaperMainContainer);
        // Setting the inherited coverView lets onImageLoaded place loaded covers; if it stayed
        // null, every loaded bitmap would be dropped.
        coverView = itemView.findViewById(R.id.gridNewspaperCover);
        notDownloadedIcon = itemView.findViewById(R.id.gridNewspaperNotDownloadedImageView);
        downloadedIcon = itemView.findViewById(R.id.gridNewspaperDownloadedMark);
        updateIcon = itemView.findViewById(R.id.gridNewspaperUpdateLabel);
        deleteButton = itemView.findViewById(R.id.gridNewspaperDeleteBtn);
        overlay = itemView.findViewById(R.id.gridNewspaperOverlay);
        titleView = itemView.findViewById(R.id.gridNewspaperTitle);
        dateView = itemView.findViewById(R.id.gridNewspaperDate);
        progressText = itemView.findViewById(R.id.gridNewspaperProgressText);
        progressBar = itemView.findViewById(R.id.gridNewspaperProgressBar);
    }

    @Override
    public final int getViewType() {
        // Type 2, distinct from the header's 1.
        return 2;
    }
}
