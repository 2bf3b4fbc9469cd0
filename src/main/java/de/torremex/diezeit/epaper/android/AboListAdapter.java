/*
 * Builds, once in the constructor, the text lines describing the user's current access and shows
 * each line as one row. Lines come in a fixed order: the first labelled access check, every timed
 * pass active on the session date, an extra pass for the current publication, then single-issue
 * purchases. An empty result gets one placeholder line. Rows are plain strings held by the
 * adapter, so the list does not change until a new adapter is made.
 */
package de.torremex.diezeit.epaper.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionState;

import app.access.AccessCheck;
import app.access.IssueProduct;
import app.access.ProductGroup;
import app.access.PurchaseStore;
import app.access.PurchaseStore.IssuePurchase;
import app.access.PurchaseStore.PurchaseEntry;
import app.access.PurchaseStore.TimedPass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

final class AboListAdapter extends BaseAdapter {
	private Vector<String> items = new Vector();

	private Context context;
	private int layoutRes;

	public AboListAdapter(ZeitActivity zeitActivity)
	{
		this.context = zeitActivity;
		layoutRes = R.layout.active_abo_list_item;

		// Only the first access check with a non-null label is listed; the break stops the loop
		// after it.
		ArrayList<AccessCheck> activeAccess = AccessCheck.getActiveAccess();
		for(AccessCheck accessCheck : activeAccess)
		{
			final String label = accessCheck.getLabel();
			if(label != null)
			{
				items.add(label);
				break;
			}
		}

		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		ProductGroup aboProduct = App.getInstance().getState().getItem().getPublication();
		PurchaseStore aboStore = App.getInstance().getPurchaseCache();
		// A pass counts as active by the date from the session state, not by the device clock.
		Date serverDate = SessionState.getInstance().getDate();
		for (PurchaseEntry entry : aboStore.getAllEntries()) {
			if(!(entry instanceof TimedPass)) {
				continue;
			}
			TimedPass aboPass = (TimedPass) entry;
			if(!aboPass.isActiveOn(serverDate)) {
				continue;
			}
			// Coupon passes and paid passes use different templates; both are filled with the end
			// date in dd.MM.yyyy form.
			String template = aboPass.isCoupon()? this.context.getString(R.string.activeCouponAboTemplate) : this.context.getString(R.string.activeAboTemplate2);
			new IssueProduct(aboProduct, aboPass.getProductKey(), aboPass.getDuration());
			items.add(String.format(template, df.format(aboPass.getEndDate())));
		}
		final TimedPass extraPass = aboStore.findExtraPass(aboProduct, serverDate);
		if(extraPass != null) {
			String extraPassString;
			// An extra pass without an end date is shown by publication name instead, since there
			// is no date to format.
			if(extraPass.getEndDate() == null) {
				extraPassString = String.format(this.context.getString(R.string.activeAboNoEndTemplate), aboProduct.getName());
			} else {
				extraPassString = extraPass.isCoupon()? this.context.getString(R.string.activeCouponAboTemplate) : this.context.getString(R.string.activeAboTemplate2);
				new IssueProduct(aboProduct, extraPass.getProductKey(), extraPass.getDuration());
				extraPassString = String.format(extraPassString, df.format(extraPass.getEndDate()));
			}
			items.add(extraPassString);
		}
		Vector<IssuePurchase> issueList = aboStore.getAvailablePurchases(aboProduct);
		if(!(issueList.isEmpty())) {
			String singleIssueTemplate = this.context.getString(R.string.activeSingleIssueTemplate);
			for(IssuePurchase issue : issueList) {
				items.add(String.format(singleIssueTemplate, df.format(issue.getDate())));
			}
		}

		// This keeps getCount at one or more, so the list never shows as blank.
		if(items.isEmpty()) {
			items.add(App.getInstance().getString(R.string.activeAbosEmpty));
		}
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row layout's root must be a TextView, because the view is cast and its text set
			// directly.
			convertView = (TextView)LayoutInflater.from(this.context).inflate(this.layoutRes, parent, false);
		}

		((TextView) convertView).setText(this.items.get(position));
		return convertView;
	}
}
