/*
 * Sets up an in-app message dialog that can show up to three HTML messages (hello, update and
 * eol), each with its own radio button and WebView. The message strings, the listeners and the
 * layout id come from InAppMessageDialogFragment. setupViews binds the widgets and disables and
 * hides the button of each missing message. It checks the first message present in hello, update,
 * eol order and loads each present message into its WebView. Last, it styles the buttons and
 * WebView backgrounds by how many messages exist and which dialog layout is in use.
 */
package de.torremex.diezeit.epaper.android.view;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.uilib.InAppMessageDialogFragment;

import de.torremex.diezeit.epaper.android.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CustomInAppMessageDialogFragment extends InAppMessageDialogFragment {

    @Override
    protected final View setupViews(final View rootView) {

        // setup widgets programmatically!
        topLayout = rootView.findViewById(R.id.HelloMessageDialog_TopLayout);
        toolbarLayout = rootView.findViewById(R.id.InAppMsgToolbarLayout);

        topLayout.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the toolbar's space in the layout; the dialog2 branch below switches it
        // to GONE, which removes that space as well.
        toolbarLayout.setVisibility(View.INVISIBLE);//no toolbar

        messageText = (TextView) rootView.findViewById(R.id.inAppMsgTxt);
        // The plain text view is hidden because the message content is shown in the WebViews.
        messageText.setVisibility(View.GONE);

        rootView
                .findViewById(R.id.HelloMessageDialog_CloseButton)
                .setOnClickListener(closeClickListener);

        helloButton = (RadioButton) rootView
                .findViewById(R.id.HelloMessageDialog_HelloButton);
        helloButton.setOnCheckedChangeListener(helloCheckedListener);

        updateButton = (RadioButton) rootView
                .findViewById(R.id.HelloMessageDialog_UpdateButton);
        updateButton.setOnCheckedChangeListener(updateCheckedListener);

        eolButton = (RadioButton) rootView
                .findViewById(R.id.HelloMessageDialog_EOLButton);
        eolButton.setOnCheckedChangeListener(eolCheckedListener);

        helloWebView = (WebView) rootView
                .findViewById(R.id.HelloMessageDialog_HelloWebView);
        // Each WebView starts invisible; only the one for the message checked at the start is made
        // visible below.
        helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.getSettings().setAllowFileAccess(true);
        helloWebView.setTag(this);
        InappBrowserActivity.installDefaultClient(helloWebView);

        updateWebView = (WebView) rootView
                .findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.setVisibility(View.INVISIBLE);
        updateWebView.getSettings().setAllowFileAccess(true);
        updateWebView.setTag(this);
        InappBrowserActivity.installDefaultClient(updateWebView);

        eolWebView = (WebView) rootView
                .findViewById(R.id.HelloMessageDialog_EOLWebView);
        InappBrowserActivity.installDefaultClient(eolWebView);
        eolWebView.setVisibility(View.INVISIBLE);
        eolWebView.getSettings().setAllowFileAccess(true);
        eolWebView.setTag(this);

        // Selection order is hello, then update, then eol: a button is checked only when every
        // message before it is null. With only update and eol present, the update button is
        // checked and its WebView shown.
        if (helloMessage == null) helloButton.setEnabled(false);
        else {
            helloButton.setChecked(true);
            helloWebView.setVisibility(View.VISIBLE);
        }

        if (updateMessage == null) updateButton.setEnabled(false);
        else if (helloMessage == null) {
            updateButton.setChecked(true);
            updateWebView.setVisibility(View.VISIBLE);
        }

        if (eolMessage == null) eolButton.setEnabled(false);
        else if (helloMessage == null && updateMessage == null) {
            eolButton.setChecked(true);
            eolWebView.setVisibility(View.VISIBLE);
        }

        // Collects, in display order, the buttons of the messages that are present. Its size, from
        // 0 to 3, decides the styling below.
        final ArrayList<RadioButton> buttonList = new ArrayList<RadioButton>(5);

        // A missing message's button is set to GONE so it takes no space, in addition to being
        // disabled above.
        if (helloMessage == null) helloButton.setVisibility(View.GONE);
        else {
            try {
                // – file url or html content
                if (helloMessage.startsWith("file:///"))
                    helloWebView.loadUrl(helloMessage);
                else {
                    // Any content that is not a file URL is treated as HTML. Its UTF-8 bytes are
                    // base64-encoded for loadData, so characters such as '#' or '%' need no
                    // escaping. Java always supports UTF-8, so the catch below is not reached.
                    final byte[] data = helloMessage.getBytes("UTF-8");
                    final String base64_data = Base64.encodeToString(data, Base64.DEFAULT);
                    helloWebView.loadData(base64_data, "text/html; charset=utf-8", "base64");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            buttonList.add(helloButton);
        }

        if (updateMessage == null) updateButton.setVisibility(View.GONE);
        else {
            try {
                // – file url or html content
                if (updateMessage.startsWith("file:///"))
                    updateWebView.loadUrl(updateMessage);
                else {
                    // Loads the update message by the same rule as the hello message.
                    final byte[] data = updateMessage.getBytes("UTF-8");
                    final String base64_data = Base64.encodeToString(data, Base64.DEFAULT);
                    updateWebView.loadData(base64_data, "text/html; charset=utf-8", "base64");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            buttonList.add(updateButton);
        }

        if (eolMessage == null) eolButton.setVisibility(View.GONE);
        else {
            try {
                // – file url or html content
                if (eolMessage.startsWith("file:///"))
                    eolWebView.loadUrl(eolMessage);
                else {
                    final byte[] data = eolMessage.getBytes("UTF-8");
                    final String base64_data = Base64.encodeToString(data, Base64.DEFAULT);
                    eolWebView.loadData(base64_data, "text/html; charset=utf-8", "base64");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            buttonList.add(eolButton);
        }

        // apply view background attributes
        if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
            // no toolbar
            toolbarLayout.setVisibility(View.GONE);

            // With one message there is nothing to switch to, so its button is hidden while still
            // holding its space.
            if (buttonList.size() == 1)
                buttonList.get(0).setVisibility(View.INVISIBLE);

            // set bacground of webview to transparent
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        } else {
            // set bacground of webview to white
            helloWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            updateWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

            // Draws the buttons as a segmented row: two buttons get left and right backgrounds,
            // three get left, center and right. With no messages no case matches and nothing
            // changes.
            switch (buttonList.size()) {
                case 1:
                    buttonList.get(0).setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    buttonList.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    buttonList.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right);
                    break;
                case 3:
                    buttonList.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left);
                    buttonList.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center);
                    buttonList.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right);
            }
        }

        return rootView;
    }
}
