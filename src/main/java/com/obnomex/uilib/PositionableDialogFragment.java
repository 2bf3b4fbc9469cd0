package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.P4PDialogFragment;

import de.torremex.diezeit.epaper.android.R;

public abstract class PositionableDialogFragment extends P4PDialogFragment {


    // Variables.
    // Data.
    private int requestedX, requestedY, requestedGravity, requestedWidth, requestedHeight;
    /**
     * Visible display frames captured by setAnchorX and setAnchorY; both must be present before
     * any requested position is applied.
     */
    private Rect displayFrameX, displayFrameY;

    /**
     * Integer.MIN_VALUE marks each parameter as unset, so callers cannot request that exact value.
     */
    public PositionableDialogFragment() {

        // Init data.
        requestedX = Integer.MIN_VALUE;
        requestedY = Integer.MIN_VALUE;
        requestedGravity = Integer.MIN_VALUE;
        requestedWidth = Integer.MIN_VALUE;
        requestedHeight = Integer.MIN_VALUE;
    }

    @Override
    public void onResume() {

        // Pass to superclass implementation.
        super.onResume();

        // Get dialog instance, if possible.
        Dialog dialog = getDialog();
        if(dialog != null) {

            // Set dialogs out-side touchable, if needed.
            dialog.setCanceledOnTouchOutside(true);

            // Try to get root view.
            final View contentView = getView();

            // Handle positional data, if needed.
            final int requestedPosX = requestedX;
            final int requestedPosY = requestedY;
            final int requestedGravity = this.requestedGravity;
            final int requestedSizeX = requestedWidth;
            final int requestedSizeY = requestedHeight;
            // When nothing was requested, the window keeps its default placement and size.
            if(!(requestedPosX == Integer.MIN_VALUE
                    && requestedPosY == Integer.MIN_VALUE
                    && requestedGravity == Integer.MIN_VALUE
                    && requestedSizeX == Integer.MIN_VALUE
                    && requestedSizeY == Integer.MIN_VALUE)) {

                // Check for frame data existences.
                if(!(displayFrameX == null || displayFrameY == null)) {

                    // Adjust layout gravity.
                    Window window = getDialog().getWindow();
                    // Window x and y are offsets from this gravity; top-left is the default so the
                    // requested coordinates count from the top-left corner.
                    window.setGravity(
                            requestedGravity == Integer.MIN_VALUE ? Gravity.TOP | Gravity.LEFT : requestedGravity);

                    // Get root layout params and adjust current ones.
                    WindowManager.LayoutParams windowParams = window.getAttributes();
                    // Unset values keep the window's current attributes instead of being
                    // overwritten.
                    windowParams.x = (requestedPosX == Integer.MIN_VALUE ? windowParams.x : requestedPosX);
                    windowParams.y = (requestedPosY == Integer.MIN_VALUE ? windowParams.y : requestedPosY);
                    windowParams.width = (requestedSizeX == Integer.MIN_VALUE ? windowParams.width : requestedSizeX);
                    windowParams.height = (requestedSizeY == Integer.MIN_VALUE ? windowParams.height : requestedSizeY);

                    // Calculate allowed layout dimensions.
                    int maxAvailableWidth = displayFrameX.right - displayFrameX.left - windowParams.x;
                    int maxAvailableHeight = displayFrameY.bottom - displayFrameY.top - windowParams.y;

                    // Set adjusted parameters.
                    window.setAttributes(windowParams);

                    // Enforce strict measuring for dialog constraints, if needed.
                    if(contentView instanceof StrictBoundsRelativeLayout) {
                        StrictBoundsRelativeLayout strictLayout = (StrictBoundsRelativeLayout) contentView;

                        // Prepare specs.
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxAvailableWidth, View.MeasureSpec.AT_MOST);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(maxAvailableHeight, View.MeasureSpec.AT_MOST);

                        // Set specs.
                        strictLayout.b = heightSpec;
                        strictLayout.a = widthSpec;
                    }
                } else {

                    // Cancel as no position reference data does exist.
                    dismiss();
                }
            }
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {

        // Cancel if not fixed, otherwise do nothing.
        if(!isPositionFixed()) {
            dismiss();
        }
    }

    /**
     * Getter method for the argument bundle.
     * If none exists, a new one will be created and set as the fragment's arguments.
     *
     * @return The argument bundle, never {@code null}.
     */
    private Bundle getArgsBundle() {

        // Try to get arguments bundle.
        Bundle argBundle = getArguments();

        // Create new one, if needed.
        if(argBundle == null) {

            // Create new bundle and set it as argument.
            argBundle = new Bundle();
            setArguments(argBundle);
        }

        // Return saved bundle.
        return argBundle;
    }

    /**
     * Method that indicates if the position of the dialog is fixed or may be re-adjusted.
     *
     * @return {@code true} if position is fixed and must not be changed, else {@code false}.
     */
    public abstract boolean isPositionFixed();

    /**
     * Sets the dialog theme and reads the requested position, size and gravity from the arguments.
     *
     * @param savedInstanceState State bundle from activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Pass to superclass implementation.
        super.onCreate(savedInstanceState);

        // Add custom style.
        setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.PositionableDialogTheme);

        // Try to get argument bundle.
        Bundle bundle = getArguments();
        if(!(bundle == null)) {

            // Set parameters.
            requestedX = bundle.getInt(BundleArgs.REQUESTED_X, Integer.MIN_VALUE);
            requestedY = bundle.getInt(BundleArgs.REQUESTED_Y, Integer.MIN_VALUE);
            requestedWidth = bundle.getInt(BundleArgs.REQUESTED_WIDTH, Integer.MIN_VALUE);
            requestedHeight = bundle.getInt(BundleArgs.REQUESTED_HEIGHT, Integer.MIN_VALUE);
            requestedGravity = bundle.getInt(BundleArgs.REQUESTED_GRAVITY, Integer.MIN_VALUE);
        }
    }

    /**
     * Sets the dialog's gravity to top-left. The passed gravity is not used.
     */
    public final void setTopLeftGravity(final int gravity) {

        // Set parameter.
        requestedGravity = Gravity.TOP | Gravity.LEFT;

        // Update bundle.
        Bundle bundle = getArgsBundle();
        bundle.putInt(BundleArgs.REQUESTED_GRAVITY, Gravity.TOP | Gravity.LEFT);
    }

    /**
     * Sets the requested horizontal position of the dialog relatively to the provided anchor view.
     *
     * @param anchorView The anchor view for the display rectangle.
     * @param anchorX    The requested reference position on the x-axis.
     */
    public final void setAnchorX(View anchorView, int anchorX) {

        // A reference view is required.
        if(anchorView == null) throw new IllegalArgumentException();

        // Save origin rect for position calculation.
        anchorView.getWindowVisibleDisplayFrame(displayFrameX = new Rect());

        // Calculate anchor rectangle.
        Rect anchorRectangle = new Rect();
        anchorView.getGlobalVisibleRect(anchorRectangle);

        // Check if anchor is indeed in visible area.
        if(!displayFrameX.contains(anchorRectangle)) {

            // Move frame to 0-pos.
            displayFrameX.offsetTo(displayFrameX.left, 0);
        }

        // Adjust anchor parameters for effective frame drawing rect.
        requestedX = anchorX - displayFrameX.left;

        // Update arguments.
        Bundle bundle = getArgsBundle();
        bundle.putInt(BundleArgs.REQUESTED_X, requestedX);
    }

    /**
     * Sets the requested vertical position of the dialog relatively to the provided anchor view.
     *
     * @param anchorView The anchor view for the display rectangle.
     * @param anchorY    The requested reference position on the y-axis.
     */
    public final void setAnchorY(View anchorView, int anchorY) {

        // A reference view is required.
        if(anchorView == null) throw new IllegalArgumentException();

        // Save origin rect for position calculation.
        anchorView.getWindowVisibleDisplayFrame(displayFrameY = new Rect());

        // Calculate anchor rectangle.
        Rect anchorRectangle = new Rect();
        anchorView.getGlobalVisibleRect(anchorRectangle);

        // Check if anchor is indeed in visible area.
        if(!displayFrameY.contains(anchorRectangle)) {

            // Move frame to 0-pos.
            displayFrameY.offsetTo(displayFrameY.left, 0);
        }

        // Adjust anchor parameters for effective frame drawing rect.
        requestedY = anchorY - displayFrameY.top;

        // Update arguments.
        Bundle bundle = getArgsBundle();
        bundle.putInt(BundleArgs.REQUESTED_Y, requestedY);
    }

    /**
     * Sets the requested display width of the dialog.
     *
     * @param requestedWidth The layout width of the dialog.
     */
    public final void setRequestedWidth(int requestedWidth) {

        // Set parameter.
        this.requestedWidth = requestedWidth;

        // Update arguments.
        Bundle dialogExtras = getArgsBundle();
        dialogExtras.putInt(BundleArgs.REQUESTED_WIDTH, requestedWidth);
    }

    /**
     * Internal repository of bundle keys for arguments to pass to the fragment.
     */
    private interface BundleArgs {

        /**
         * The x-position of the reference origin.
         * Integer.
         */
        public static final String REQUESTED_X = "REQUESTED_X";
        /**
         * The y-position of the reference origin.
         * Integer.
         */
        public static final String REQUESTED_Y = "REQUESTED_Y";
        /**
         * The requested layout gravity.
         * Integer.
         */
        public static final String REQUESTED_GRAVITY = "REQUESTED_GRAVITY";
        /**
         * The requested layout width in pixels of the dialog.
         * Integer.
         */
        public static final String REQUESTED_WIDTH = "REQUESTED_WIDTH";
        /**
         * The requested layout height in pixels of the dialog.
         * Integer.
         */
        public static final String REQUESTED_HEIGHT = "REQUESTED_HEIGHT";
    }
}
