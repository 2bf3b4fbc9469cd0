/*
 * Shows in-app messages in a dialog, in one of two modes picked in onCreateView by whether the
 * arguments carried a non-empty pending message list. onCreate copies every argument into fields
 * first, so both modes read filled fields. In pager mode one message at a time goes into the hello
 * web view or the text view; the toolbar arrows move currentIndex and call showCurrentMessage,
 * which records each displayed message through the manager singleton. Otherwise setupViews builds
 * up to three tabs from HTML strings, where radio buttons swap the visible web view. onStart
 * stretches the window when the full-screen flag is set.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager2;

import de.torremex.diezeit.epaper.android.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment {

	/**
	 * Index in pendingMessages of currentMessage; reset to 0 in pager setup and kept within 0 to
	 * size-1 by the toolbar listener.
	 */
	protected int currentIndex;
	/**
	 * Null or empty selects the tabbed mode in onCreateView.
	 */
	protected ArrayList<InappMessage> pendingMessages = null;
	protected InappMessage currentMessage = null;
	/**
	 * Each null string hides and disables its tab in setupViews.
	 */
	protected String updateMessage, helloMessage, eolMessage;
	protected boolean fullScreen = false;
	/**
	 * Inflated layout; comparing it with in_app_message_dialog2 chooses transparent rather than
	 * white web view backgrounds.
	 */
	protected int dialogLayoutResId;
	protected WebView helloWebView, updateWebView, eolWebView;
	protected RadioButton helloButton, updateButton, eolButton;
	protected TextView toolbarCountText;
	protected ImageButton toolbarLeftButton, toolbarRightButton;
	protected View topLayout, toolbarLayout;
	protected TextView messageText;

	protected View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Only the checked event acts, and uncheck callbacks are ignored, so the newly checked button
	 * alone decides which web view shows.
	 */
	protected CompoundButton.OnCheckedChangeListener helloCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				helloWebView.setVisibility(View.VISIBLE);
				updateWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	protected CompoundButton.OnCheckedChangeListener updateCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				updateWebView.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	protected CompoundButton.OnCheckedChangeListener eolCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				updateWebView.setVisibility(View.INVISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Both arrows bounds-check before moving; with 3 messages at index 2, the right arrow tests 3
	 * < 3 and does nothing, and at index 0 the left arrow fails -1 >= 0.
	 */
	protected final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == toolbarLeftButton)
				if (currentIndex - 1 >= 0 && pendingMessages != null && currentIndex - 1 < pendingMessages.size()) {
					--currentIndex;
					currentMessage = pendingMessages.get(currentIndex);
					showCurrentMessage();
				}
			if (v == toolbarRightButton)
				if (currentIndex + 1 >= 0 && pendingMessages != null && currentIndex + 1 < pendingMessages.size()) {
					++currentIndex;
					currentMessage = pendingMessages.get(currentIndex);
					showCurrentMessage();
				}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Not attached here; the dialog fragment adds the returned view itself.
		View view = inflater.inflate(dialogLayoutResId, container, false);

		if (pendingMessages != null && pendingMessages.size() > 0) {
			topLayout = view.findViewById(R.id.HelloMessageDialog_TopLayout);
			toolbarLayout = view.findViewById(R.id.InAppMsgToolbarLayout);

			final View closebutton = view.findViewById(R.id.HelloMessageDialog_CloseButton);
			closebutton.setOnClickListener(closeClickListener);

			// File access is enabled only in pager mode; setupViews leaves the web view settings
			// unchanged. The tag carries a reference to this fragment.
			helloWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_HelloWebView);
			helloWebView.getSettings().setAllowFileAccess(true);
			// Hello starts INVISIBLE, keeping its space, while the other two are GONE; in pager
			// mode only this web view is ever shown, by showCurrentMessage.
			helloWebView.setVisibility(View.INVISIBLE);
			helloWebView.setTag(this);
			InappBrowserActivity.installDefaultClient(helloWebView);

			updateWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
			updateWebView.getSettings().setAllowFileAccess(true);
			InappBrowserActivity.installDefaultClient(updateWebView);
			updateWebView.setVisibility(View.GONE);
			updateWebView.setTag(this);

			eolWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_EOLWebView);
			eolWebView.getSettings().setAllowFileAccess(true);
			InappBrowserActivity.installDefaultClient(eolWebView);
			eolWebView.setVisibility(View.GONE);
			eolWebView.setTag(this);

			// with text
			messageText = (TextView) view.findViewById(R.id.inAppMsgTxt);
			// Stays hidden until a message whose type is not HTML is shown.
			messageText.setVisibility(View.INVISIBLE);
			// Lets long plain-text messages scroll inside the TextView.
			messageText.setMovementMethod(new ScrollingMovementMethod());

			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// The tab bar is not used in pager mode.
			topLayout.setVisibility(View.GONE);
			// Arrows and count text are looked up only with two or more messages, which is why
			// showCurrentMessage repeats the same size test before writing the count.
			if (pendingMessages != null && pendingMessages.size() > 1) {
				toolbarLayout.setVisibility(View.VISIBLE);
				toolbarLeftButton = (ImageButton) view.findViewById(R.id.InAppMsgToolbarBtnLeft);
				toolbarLeftButton.setOnClickListener(toolbarClickListener);
				toolbarRightButton = (ImageButton) view.findViewById(R.id.InAppMsgToolbarBtnRight);
				toolbarRightButton.setOnClickListener(toolbarClickListener);
				toolbarCountText = (TextView) view.findViewById(R.id.InAppMsgToolbarCountTxt);
			} else {
				// INVISIBLE rather than GONE keeps the toolbar's space in the layout.
				toolbarLayout.setVisibility(View.INVISIBLE);
			}

			// Always opens on the first message; this display also records it as shown.
			currentIndex = 0;
			if (pendingMessages != null && pendingMessages.size() > 0) {
				currentMessage = pendingMessages.get(currentIndex);
				showCurrentMessage();
			}
			if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			} else {
				helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
				eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			}
		} else view = setupViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to have been set before the fragment is created.
		dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
		// Bundle returns null for a missing key, which leads to the tabbed mode.
		pendingMessages = getArguments().getParcelableArrayList("pendingMessages");

		updateMessage = getArguments().getString("updateMessageString");
		helloMessage = getArguments().getString("helloMessageString");
		eolMessage = getArguments().getString("eolMessageString");
		// A missing flag reads as false, leaving the window at its default size.
		fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
	}

	/**
	 * Called only after a message was successfully handed to a view, so a message that threw is
	 * not saved.
	 */
	protected final void markCurrentMessageShown() {
		InappMessageManager2.getInstance().saveMessage(currentMessage);
	}

	protected View setupViews(final View view) {
		topLayout = view.findViewById(R.id.HelloMessageDialog_TopLayout);
		toolbarLayout = view.findViewById(R.id.InAppMsgToolbarLayout);

		// Opposite of pager mode: tabs visible, arrow toolbar hidden.
		topLayout.setVisibility(View.VISIBLE);
		toolbarLayout.setVisibility(View.INVISIBLE);

		// with text
		messageText = (TextView) view.findViewById(R.id.inAppMsgTxt);
		messageText.setVisibility(View.GONE);

		final View closebutton = view.findViewById(R.id.HelloMessageDialog_CloseButton);
		closebutton.setOnClickListener(closeClickListener);

		helloButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_HelloButton);
		// Listeners are attached before the setChecked calls below, so checking a button already
		// runs its listener and hides the other views.
		helloButton.setOnCheckedChangeListener(helloCheckedListener);

		updateButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_UpdateButton);
		updateButton.setOnCheckedChangeListener(updateCheckedListener);

		eolButton = (RadioButton) view.findViewById(R.id.HelloMessageDialog_EOLButton);
		eolButton.setOnCheckedChangeListener(eolCheckedListener);

		helloWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_HelloWebView);
		helloWebView.setVisibility(View.INVISIBLE);
		helloWebView.setTag(this);
		InappBrowserActivity.installDefaultClient(helloWebView);

		updateWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		updateWebView.setVisibility(View.INVISIBLE);
		updateWebView.setTag(this);
		InappBrowserActivity.installDefaultClient(updateWebView);

		eolWebView = (WebView) view.findViewById(R.id.HelloMessageDialog_EOLWebView);
		eolWebView.setVisibility(View.INVISIBLE);
		eolWebView.setTag(this);
		InappBrowserActivity.installDefaultClient(eolWebView);

		helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Initial tab precedence is hello, then update, then eol; with hello null and both others
		// set, update is checked and shown, while eol stays enabled but unchecked.
		if (helloMessage == null) {
			helloButton.setEnabled(false);
		} else {
			helloButton.setChecked(true);
			helloWebView.setVisibility(View.VISIBLE);
		}

		if (updateMessage == null) {
			updateButton.setEnabled(false);
		} else if (helloMessage == null) {
			updateButton.setChecked(true);
			updateWebView.setVisibility(View.VISIBLE);
		}

		if (eolMessage == null) {
			eolButton.setEnabled(false);
		} else if (helloMessage == null && updateMessage == null) {
			eolButton.setChecked(true);
			eolWebView.setVisibility(View.VISIBLE);
		}

		// Collects buttons of the non-null messages in hello, update, eol order, for the styling
		// below; the capacity is only initial.
		final ArrayList<RadioButton> visibleButtons = new ArrayList<>(5);

		if (helloMessage == null) {
			helloButton.setVisibility(View.GONE);
		} else {
			try {
				// The HTML is passed to loadData as UTF-8 base64, so characters such as '#' and
				// '%' reach the page unaltered; UTF-8 is always available, so the catch only logs.
				final String html64 = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				helloWebView.loadData(html64, "text/html; charset=utf-8", "base64");
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			visibleButtons.add(helloButton);
		}
		if (updateMessage == null) {
			updateButton.setVisibility(View.GONE);
		} else {
			try {
				final String html64 = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				updateWebView.loadData(html64, "text/html; charset=utf-8", "base64");
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			visibleButtons.add(updateButton);
		}

		if (eolMessage == null) {
			eolButton.setVisibility(View.GONE);
		} else {
			try {
				final String html64 = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
				eolWebView.loadData(html64, "text/html; charset=utf-8", "base64");
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			visibleButtons.add(eolButton);
		}


		// styling
		if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
			// This layout never shows the arrow toolbar in tabbed mode.
			toolbarLayout.setVisibility(View.GONE);
			// A single tab needs no switch; INVISIBLE hides it but keeps its space.
			if (visibleButtons.size() == 1) {
				visibleButtons.get(0).setVisibility(View.INVISIBLE);
			}
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
		} else {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
			// Shapes the button backgrounds by count: two get left and right ends, three get left,
			// center and right; zero matches no case and changes nothing.
			switch (visibleButtons.size()) {
				case 1:
					visibleButtons.get(0).setVisibility(View.INVISIBLE);
					break;
				case 2:
					visibleButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
					visibleButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
					break;
				case 3:
					visibleButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
					visibleButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
					visibleButtons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
					break;
			}
		}
		return view;
	}

	/**
	 * Returns at once without a message. Errors while showing are swallowed, so the dialog stays
	 * open and that message is not saved.
	 */
	protected final void showCurrentMessage() {
		if (currentMessage == null)
			return;
		if (pendingMessages.size() > 1)
			toolbarCountText.setText((currentIndex + 1) + " / " + pendingMessages.size());
		// Case-sensitive match; any other type is shown as plain text.
		if (currentMessage.getType().equals("HTML")) {
			messageText.setVisibility(View.INVISIBLE);
			helloWebView.setVisibility(View.VISIBLE);
			try {
				String loadurl = currentMessage.getUrl();
				// Without a URL, the message text itself is passed to loadUrl.
				if (loadurl == null)
					loadurl = currentMessage.getMessageText();
				helloWebView.loadUrl(loadurl);
				markCurrentMessageShown();
			} catch (Exception e) {
			}
		} else
			try {
				messageText.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				messageText.setText(currentMessage.getMessageText());
				markCurrentMessageShown();
			} catch (Exception e) {
			}
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog is null when the fragment is not shown as a dialog, leaving no window to
		// resize.
		final Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}
		// Runs after super.onStart, when the dialog window exists, and fills the screen in both
		// directions.
		if (fullScreen) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
}
