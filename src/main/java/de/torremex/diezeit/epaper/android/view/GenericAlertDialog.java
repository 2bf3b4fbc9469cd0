/*
 * Alert dialog in a fragment; its title, message, three button labels and cancelability are set
 * through setters before it is shown. Any label or text left null is left out of the dialog. One
 * click listener, passed to withClickListener, serves every button and tells them apart by its
 * which argument. The fragment is kept across configuration changes, and onStart applies the
 * cancelable flag to the dialog once it exists.
 */
package de.torremex.diezeit.epaper.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class GenericAlertDialog extends DialogFragment {
	protected boolean cancelable = true;

	protected DialogInterface.OnClickListener listener;

	protected String title = null;

	protected String message = null;

	protected String negativeButtonText = null;

	protected String neutralButtonText = null;
	
	protected String positiveButtonText = null;

	public final void disableCancelable(){
		cancelable = false;
	}

	public final void setMessage(final String msg){
		message = msg;
	}

	public final void setNegativeButtonText(final String text){
		negativeButtonText = text;
	}

	public final void setNeutralButtonText(final String text){
		neutralButtonText = text;;
	}

	public static GenericAlertDialog withClickListener(final DialogInterface.OnClickListener listener){
		final GenericAlertDialog result = new GenericAlertDialog();
		result.listener = listener;
		return result;
	}

	public final void setPositiveButtonText(final String text){
		positiveButtonText = text;
	}

	public final void setTitle(final String t){
		title = t;
	}

	@Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Keeps this fragment instance, with the values set through the setters, when the activity
        // is recreated.
        setRetainInstance(true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(positiveButtonText != null) builder.setPositiveButton(positiveButtonText, listener);
        if(negativeButtonText != null) builder.setNegativeButton(negativeButtonText, listener);
        if(neutralButtonText != null) builder.setNeutralButton(neutralButtonText, listener);
        if(message != null) builder.setMessage(message);
        if(title != null) builder.setTitle(title);
        return builder.create();
    }

	@Override
    public final void onDestroyView() {
        final Dialog dialog = this.getDialog();
        // On a retained fragment, the dialog's dismiss message would otherwise run the fragment's
        // dismiss handling when the view is torn down, for example on rotation, and remove the
        // dialog.
        if (dialog != null && this.getRetainInstance()) {
        	try{ // clear the dismiss message before the view goes away
        		dialog.setDismissMessage(null);
        	}
        	catch(final Exception ex){}
        }
        super.onDestroyView();
    }

	@Override
	public final void onStart() {
		super.onStart();
			
		try{
			// The flag is applied here because the dialog exists only after onCreateDialog; any
			// error is ignored.
			if(getDialog() != null)getDialog().setCancelable(cancelable);
		}
		catch(final Throwable t){}
	}
}
