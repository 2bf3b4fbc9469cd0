/*
 * Passes the text after the prefix to a LoadIssuesTask on the app's executor, and shows a success
 * dialog once issues come back.
 */
package deeplink;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.LoadIssuesTask;
import com.obnomex.p4p.SubscriptionApi;

import de.torremex.diezeit.epaper.android.R;

import java.util.Vector;

import ui.ProgressListener;

public final class RedeemDeeplinkHandler extends DeeplinkHandler implements LoadIssuesTask.IssueListCallback {
  public RedeemDeeplinkHandler() {
    super("obnomex://engine/redeem/");
  }

  @Override
  public final boolean handle(String uri) {
    try {
      uri = uri.substring(prefix.length());
      // The activity serves as progress listener only if it implements ProgressListener; otherwise
      // null is passed.
      LoadIssuesTask task =
          new LoadIssuesTask(App.getInstance().getActivity() instanceof ProgressListener ? (ProgressListener) App.getInstance().getActivity() : null, this);
      task.executeOnExecutor(App.getExecutor(), uri);
      return true;
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return false;
  }

  @Override
  public final void onIssuesLoaded(SubscriptionApi.Result<Vector<SubscriptionApi.PdfDocumentRef>> result) {
    try {
      // A failed result or an empty list shows nothing, and errors here are swallowed.
      if (result.success && result.value.size() > 0) {
        App.getInstance()
           .getActivity()
           .showAlertDialog(R.string.couponDeeplinkRedeemSuccessMsgTitle,
              R.string.couponDeeplinkRedeemSuccessMsgText,
              0,
              null);
      }
    } catch (Throwable t) {
    }
  }
}
