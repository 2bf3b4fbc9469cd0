/*
 * Handles buy links: it looks up the product group and product, picks the issue matching the
 * product or else the latest one, and asks the payment provider for product details.
 * onProductsLoaded opens the purchase screen and onResult records a successful purchase, with this
 * object acting as callback for both steps.
 */
package deeplink;

import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionState;

import app.access.Issue;
import app.access.IssueProduct;
import app.access.ProductGroup;
import app.access.Receipt;
import app.billing.PaymentProvider;
import app.billing.ProductInfo;

import de.torremex.diezeit.epaper.android.R;

import java.util.ArrayList;
import java.util.Vector;

public final class BuyDeeplinkHandler extends DeeplinkHandler
    implements PaymentProvider.ProductsCallback, PaymentProvider.PurchaseResultCallback {
  protected ProductGroup store;
  protected Issue purchase;

  protected IssueProduct product;
  protected String productCode;
  protected ProductInfo receipt;

  protected int engineId;

  public BuyDeeplinkHandler() {
    super("obnomex://engine/buy/");
  }

  @Override
  public final boolean handle(String uri) {
    try {
      // Example: a tail of "7/abc" gives engine 7 and product "abc". A non-numeric engine becomes
      // 0, and a missing product part throws, so the method returns false.
      uri = uri.substring(prefix.length());

      String[] parts = uri.split("/");
      int engineId = 0;
      try {
        engineId = Integer.parseInt(parts[0]);
      } catch (Throwable t) {
      }
      this.engineId = engineId;

      this.productCode = parts[1];
      this.store = App.getInstance().getState().getAppSettings().getGroup(engineId);

      this.product = this.store.getProduct(this.productCode);

      this.purchase = this.store.documentMatchingFilename(this.product);
      if (this.purchase == null) {
        this.purchase = this.store.getLatestDocument();
      }

      PaymentProvider provider = PaymentProvider.getInstance();
      Vector productIds = IssueProduct.toVector(this.product);
      SessionState.getInstance().getLocaleTag();
      provider.queryProductDetails(this, productIds);

      return true;
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return false;
  }

  @Override
  public final void onProductsLoaded(ArrayList list) {
    try {
      if (list != null && list.size() > 0) {
        // Only the first product is used; the field receipt holds that ProductInfo, while the
        // local Receipt bundles product, issue and info.
        this.receipt = (ProductInfo) list.get(0);
        Receipt receipt = new Receipt(this.product, this.purchase, this.receipt);

        App.getInstance()
           .presentPurchase(App.getInstance().getActivity(),
                            this,
                            this.product,
                            this.receipt,
                            receipt);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public final void onResult(ProductInfo info, boolean success, Object data) {
    // Failed purchases are ignored without any message.
    if (success) {
      try {
        App.getInstance()
           .handleNewPurchase((Receipt) data, info.getDescription(), false);
        App.getInstance()
           .getActivity()
           .showAlertDialog(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle,
              R.string.buyProductDeeplinkPurchaseSuccessMsgText,
              0,
              null);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
