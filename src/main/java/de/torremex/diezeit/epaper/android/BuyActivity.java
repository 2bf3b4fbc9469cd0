/*
 * Runs the purchase screen for one issue. It shows the issue's cover, plus an older issue's cover
 * on larger screens, a single-issue button, up to three subscription buttons, a preview download
 * and a print-subscription login page inside a view flipper. onCreate resolves the issue from the
 * intent, starts the cover loads and asks the payment provider for details of the relevant
 * products. onProductsLoaded then fills the buttons and tags them with PurchaseTag objects, which
 * onClick reads to start a purchase. Purchase outcomes arrive in onResult, preview progress in
 * onSessionProgress and the print-login outcome in onFinished.
 */
package de.torremex.diezeit.epaper.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.LoadTask;
import com.obnomex.p4p.SessionState;

import app.access.AccessCheck;
import app.access.Issue;
import app.access.IssueProduct;
import app.access.Receipt;
import app.billing.PaymentProvider;
import app.billing.ProductInfo;
import images.ImageCache;
import images.ImageLoadListener;
import images.ImageRequest;
import app.download.DownloadSession;
import app.download.SessionListener;
import app.download.ZipDownload;
import enums.ProductTypes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BuyActivity extends ZeitActivity  implements View.OnClickListener, ImageLoadListener,
        PaymentProvider.ProductsCallback, PaymentProvider.PurchaseResultCallback,
        SessionListener, LoadTask.LoadListener {


    ViewFlipper buyViewFlipper;
    Button singleIssueButton;

    /**
     * Three fixed slots: onProductsLoaded puts product class 3 in index 0, classes 4 and 5 in
     * index 1, and classes 6 and 7 in index 2.
     */
    Button[] aboButtons;
    View previewButton;
    ProgressBar previewProgressBar;
    View printAboSendButton;
    EditText printAboUserEdit, printAboPassEdit;

    /**
     * Kept so onImageLoaded can match a finished load to its ImageView by reference identity.
     */
    ImageRequest coverImageRequest, coverMagazineImageRequest;
    Issue issue;

    ImageView coverImageView, coverMagazineImageView;
    View coverMagazineFrame, coverSideShadow;
    /**
     * Assigned only when the preview button starts a download; onPause and onResume touch it only
     * once it is non-null.
     */
    DownloadSession previewRequest;
    /**
     * Set by either purchase branch of onClick; while it is true, further purchase clicks return
     * at once.
     */
    boolean purchaseInProgress;

    /**
     * Starts false and is passed as the fallback to getBooleanExtra, so a missing extra leaves
     * subscriptions disabled.
     */
    boolean abosEnabled;

    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy");


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Yields -1 when the extra is absent; the check below treats any negative id as no issue.
        int issueId = getIntent().getIntExtra("documentId", -1);

        abosEnabled = getIntent().getBooleanExtra("abosEnabled", abosEnabled);

        // Must run before getState(), otherwise the state may still be null and the screen
        // would close.
        App.getInstance().initialize();
        // Needs both a state and a non-negative id, and the settings must hold a document for that
        // id. Otherwise the activity finishes and returns before setContentView, so no view field
        // is ever assigned.
        if(App.getInstance().getState() != null &&  issueId >= 0){
            this.issue = App.getInstance().getState().getAppSettings().getDocument(issueId);
            if(issue == null){
                finish();
                return;
            }
        } else {
            finish();
            return;
        }


        this.setContentView(R.layout.act_buy);
        buyViewFlipper = findViewById(R.id.buyViewSwitcher);


        singleIssueButton = findViewById(R.id.buySingleIssueBtn);
        singleIssueButton.setOnClickListener(this);

        aboButtons = new Button[3];
        aboButtons[0] = findViewById(R.id.buyAbo1Btn);
        aboButtons[0].setOnClickListener(this);

        aboButtons[1] = findViewById(R.id.buyAbo2Btn);
        aboButtons[1].setOnClickListener(this);

        aboButtons[2] = findViewById(R.id.buyAbo3Btn);
        aboButtons[2].setOnClickListener(this);

        TextView dateInfoTextView = findViewById(R.id.buyDateInfoTextView);
        // The date label view is optional in the layout, so it is filled only when present.
        if(dateInfoTextView != null){
            dateInfoTextView.setText(ZeitApplication.getInstance2().getIssueCache().getEditionDateLabel(issue));
        }

        previewButton = findViewById(R.id.buyPreviewBtn);
        previewButton.setOnClickListener(this);

        previewProgressBar = findViewById(R.id.buyPreviewProgressBar);

        printAboSendButton = findViewById(R.id.buyPrintAboSendBtn);
        printAboSendButton.setOnClickListener(this);

        printAboUserEdit = findViewById(R.id.buyPrintAboUserEdit);
        printAboPassEdit = findViewById(R.id.buyPrintAboPassEdit);

        // Datenschutzinformationen mit Links
        TextView privacyInfoTV = findViewById(R.id.buyPrintAboPrivacyInfo);
        Spanned text = Html.fromHtml(getString(R.string.printAboPrivacyInfoText));
        SpannableStringBuilder textBuilder = new SpannableStringBuilder(text);

        // Each URLSpan is replaced by a BuyLinkSpan over the same range with the same flags, then
        // removed, so taps go through BuyLinkSpan. The loop walks the array returned by getSpans,
        // so changing the builder inside it is fine.
        for (URLSpan urlSpan : textBuilder.getSpans(0,text.length(),URLSpan.class)) {
            int start = textBuilder.getSpanStart(urlSpan);
            int end = textBuilder.getSpanEnd(urlSpan);
            int flags = textBuilder.getSpanFlags(urlSpan);
            textBuilder.setSpan(new BuyLinkSpan(this, textBuilder, start, end, urlSpan),
                    start, end, flags);
            textBuilder.removeSpan(urlSpan);
        }
        privacyInfoTV.setText(textBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to the clickable spans.
        privacyInfoTV.setMovementMethod(LinkMovementMethod.getInstance());
        // Ende Datenschutz

        coverImageView = findViewById(R.id.buyCoverImageView);
        coverSideShadow = findViewById(R.id.buyCoverSideShadow);
        coverMagazineFrame = findViewById(R.id.buyCoverMagazineFrame);

        // The pdf update time is passed as a string key, so a changed pdf yields a different cover
        // request. A bitmap that is already cached is shown at once; otherwise onImageLoaded
        // delivers it.
        coverImageRequest = ImageCache.getInstance().load(this.issue.getCoverUrl(false),
                Long.toString(this.issue.getPdfUpdate().getTime()), this);
        Bitmap bm = coverImageRequest.getBitmap();
        if (bm != null) {
            coverImageView.setImageBitmap(bm);
        }
        coverImageView.setContentDescription(ZeitApplication.getInstance2().getIssueCache().getDisplayName(this.issue));

        // Collects the main product and, when subscriptions are enabled, every publication product
        // of class 3 to 7; their ids become the store query.
        ArrayList<IssueProduct> products = new ArrayList<IssueProduct>();

        IssueProduct issue_product = this.issue.findMainProduct();
        if (issue_product != null) {
            products.add(issue_product);
        }

        if (abosEnabled) {
            for (IssueProduct p : this.issue.getPublication().getProducts()) {
                // Classes 3 to 7 are added and then fall through to the break; any other class is
                // skipped.
                switch (ProductTypes.classify(p.getType())) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        products.add(p);
                    default:
                        break;
                }
            }
        }

        // With no products no query is sent, so onProductsLoaded never runs and the buttons keep
        // the visibility they have in the layout.
        if (products.size() > 0) {
            Vector skus = IssueProduct.toProductIds(products);
            PaymentProvider paymentProvider = PaymentProvider.getInstance();
            // The ids are lowercased for the query, and onProductsLoaded matches the main product
            // with equalsIgnoreCase, so case differences between store and app ids do not matter
            // there.
            List lowerCaseSkus = ZeitApplication.toLowerCaseList(skus);
            SessionState.getInstance().getLocaleTag();
            paymentProvider.queryProductDetails(this, lowerCaseSkus);
        }


        // A touch outside the window closes the screen through finish(), which uses the slide-out
        // animation.
        setFinishOnTouchOutside(true);
        // On small screens the magazine frame keeps its layout visibility. On larger screens it is
        // shown, and hidden again when there is no fallback issue. coverMagazineImageView is
        // assigned only in this branch.
        if (!isSmallScreen()) {
            coverMagazineFrame.setVisibility(View.VISIBLE);
            coverSideShadow.setVisibility(View.VISIBLE);
            Issue olderIssue = ZeitApplication.getInstance2().findFallbackIssue(this.issue);
            if (olderIssue != null) {
                coverMagazineImageView = findViewById(R.id.buyCoverMagazineImageView);

                // Same cache keying as the main cover: the fallback issue's pdf update time is the
                // key.
                coverMagazineImageRequest = ImageCache.getInstance().load(olderIssue.getCoverUrl(false),
                        Long.toString(olderIssue.getPdfUpdate().getTime()), this);
                Bitmap bmm = coverMagazineImageRequest.getBitmap();

                if (bmm != null) {
                    coverMagazineImageView.setImageBitmap(bmm);
                }
            } else {
                coverMagazineFrame.setVisibility(View.GONE);
                coverSideShadow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final boolean onImageLoaded(ImageRequest request) {
        // Matched by identity; a request that belongs to neither cover is ignored.
        if (coverImageRequest == request) {
            coverImageView.setImageBitmap(request.getBitmap());
        } else if (coverMagazineImageRequest == request) {
            coverMagazineImageView.setImageBitmap(request.getBitmap());
        } else {
            return true;
        }
        return true;
    }

    @Override
    public final void onProductsLoaded(ArrayList<ProductInfo> result) {
        // A null result leaves every button as it is.
        if (result == null) {
            return;
        }

        // Pairs the app's product with the store's ProductInfo; the tag on a button is what
        // onClick later uses to buy.
        PurchaseTag pt = new PurchaseTag();
        pt.product = issue.findMainProduct();
        if (pt.product != null) {
            boolean found = false;
            // Finds the store entry whose SKU equals the main product id, ignoring case, and
            // copies its price into the product label. The entry is then removed, so the
            // subscription loop below cannot reuse it: a result of [main, abo A, abo B] leaves
            // [abo A, abo B].
            for (Iterator<ProductInfo> iterator = result.iterator(); iterator.hasNext(); ) {
                ProductInfo x = iterator.next();
                if (x.getSku().equalsIgnoreCase(pt.product.getProductId())) {
                    pt.productInfo = x;
                    pt.product.setLabel(x.getPriceText());

                    iterator.remove();

                    found = true;
                    break;
                }
            }

            // When there is no store match the button is hidden and gets no tag.
            if (found) {
                // The store's display price is appended to the label.
                this.singleIssueButton.setText(getString(R.string.product_singlepurchase) + " " + pt.productInfo.getPriceText());
                this.singleIssueButton.setVisibility(View.VISIBLE);
                this.singleIssueButton.setTag(pt);
            } else {
                this.singleIssueButton.setVisibility(View.GONE);
            }
        } else {
            singleIssueButton.setVisibility(View.GONE);
        }

        // The loop stops when the results run out or currentButton reaches three. Each known
        // product writes the fixed slot for its class, so two products in one class share a slot
        // and the later one wins, yet each still counts. For example, classes 4 and 5 both land in
        // slot 1 and currentButton reaches 2.
        if (abosEnabled) {
            int currentButton = 0;
            for (int i = 0; i < result.size() && currentButton < aboButtons.length; i++) {
                PurchaseTag pt2 = new PurchaseTag();
                pt2.productInfo = result.get(i);

                // A SKU the publication does not know is skipped and is not counted.
                IssueProduct product = this.issue.getPublication().getProduct(pt2.productInfo.getSku());

                if (product != null) {
                    switch (ProductTypes.classify(product.getType())) {
                        case 3:
                            pt2.product = product;
                            pt2.product.setLabel(pt2.productInfo.getPriceText());
                            aboButtons[0].setTag(pt2);
                            // The button text is the product message, a colon, then the store
                            // price label set just above.
                            aboButtons[0].setText(product.getMessage() + ": " + product.getLabel());
                            aboButtons[0].setVisibility(View.VISIBLE);
                            currentButton++;
                            break;
                        case 4:
                        case 5: {
                            pt2.product = product;
                            pt2.product.setLabel(pt2.productInfo.getPriceText());
                            aboButtons[1].setTag(pt2);
                            aboButtons[1].setText(product.getMessage() + ": " + product.getLabel());
                            aboButtons[1].setVisibility(View.VISIBLE);
                            currentButton++;
                            break;
                        }
                        case 6:
                        case 7: {
                            pt2.product = product;
                            pt2.product.setLabel(pt2.productInfo.getPriceText());
                            aboButtons[2].setTag(pt2);
                            aboButtons[2].setText(product.getMessage() + ": " + product.getLabel());
                            aboButtons[2].setVisibility(View.VISIBLE);
                            currentButton++;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } // if(abosEnabled)
    }


    /**
     * Holder stored as a view tag that links an app product to its store listing.
     */
    final class PurchaseTag {
        IssueProduct product;
        ProductInfo productInfo;
    }

    @Override
    public final void onResult(ProductInfo _item, boolean _success,
                               Object _token_or_error) {
        // On success the third argument is the Receipt, which is passed to App with the item
        // description. On failure it is left unused here.
        if (_success) {
            App.getInstance().handleNewPurchase((Receipt) _token_or_error,
                    _item.getDescription(), true);
        }

        // PaymentResultRunnable runs on the main thread, whatever thread delivers this callback.
        runOnUiThread(new PaymentResultRunnable(this, _success));
    }


    @Override
    public void onClick(View v) {

        // Ignored while a purchase is running. Otherwise progress is shown and the flag is set,
        // and only a tagged button opens the purchase flow with a new Receipt for this issue. Tags
        // come only from onProductsLoaded.
        if (v == singleIssueButton) {
            if (purchaseInProgress) {
                return;
            }
            showProgress();
            purchaseInProgress = true;
            if (v.getTag() == null) {
                return;
            }
            PurchaseTag pt = (PurchaseTag) v.getTag();
            App.getInstance().presentPurchase(this, this, pt.product,
                    pt.productInfo,
                    new Receipt(
                            pt.product,
                            this.issue,
                            pt.productInfo)
            );
        } else if (v == aboButtons[0] || v == aboButtons[1] || v == aboButtons[2]) {
            // Same sequence as the single-issue branch, using whichever subscription button was
            // tapped.
            if (purchaseInProgress) {
                return;
            }
            showProgress();
            purchaseInProgress = true;
            if (v.getTag() == null) {
                return;
            }
            PurchaseTag pt = (PurchaseTag) v.getTag();
            App.getInstance().presentPurchase(this, this, pt.product,
                    pt.productInfo,
                    new Receipt(
                            pt.product,
                            this.issue,
                            pt.productInfo)
            );
        } else if (v == previewButton) {
            ZipDownload zipDownload = App.getInstance().buildDownloadRequest(this.issue);
            // state 3: preview already downloaded
            if (zipDownload.getState() == 3) {
                openPdf(issue, 0, true);
            } else {
                // Any other state swaps the button for the progress bar, then opens and starts a
                // preview session whose progress arrives in onSessionProgress.
                previewButton.setVisibility(View.GONE);
                previewProgressBar.setVisibility(View.VISIBLE);

                previewRequest = zipDownload.openSession(false);
                previewRequest.removeListener(this);
                previewRequest.start();
            }
        } else if (v == printAboSendButton) {
            String user = printAboUserEdit.getText().toString();
            String pass = printAboPassEdit.getText().toString();
            // Both fields need at least one character. The login runs in a LoadTask with this
            // activity as listener, which triggers onStart2 and then onFinished.
            if (user.length() >= 1 && pass.length() >= 1) {
                new LoadTask(new PrintAboSubscription(user, pass), this).execute((Void) null);
            } else {
                showAlertDialog(0,
                        R.string.printAboLoginOrPasswordTooShort, R.string.ok, null);
            }
        }
    }

    @Override
    public final void onSessionProgress(DownloadSession x, int value) {
        // Sessions are matched by their zip object, so other downloads are ignored. A value below
        // 1000 shows the session's own progress against its maximum; a value of 1000 or more
        // restores the button and opens the preview pdf from page 0.
        if (x.getZip() == previewRequest.getZip()) {
            if (value < 1000) {
                previewButton.setVisibility(View.GONE);
                previewProgressBar.setVisibility(View.VISIBLE);
                previewProgressBar.setMax(x.getMaxProgress());
                previewProgressBar.setProgress(x.getProgress());
            } else {
                previewButton.setVisibility(View.VISIBLE);
                previewProgressBar.setVisibility(View.GONE);
                openPdf(issue, 0, true);
            }
        }
    }

    @Override
    public final void onSessionFinished(DownloadSession x) {
        // Restores the preview button for any finished session, not only the preview one.
        previewButton.setVisibility(View.VISIBLE);
        previewProgressBar.setVisibility(View.GONE);
    }


    @Override
    protected final void onPause() {
        super.onPause();
        // Only once a preview session exists; onResume makes the matching call with this activity.
        if (previewRequest != null) {
            previewRequest.removeListener(null);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        if (previewRequest != null) {
            previewRequest.removeListener(this);
        }
    }


    @Override
    protected final void onActivityResult(int requestCode, int resultCode,
                                       Intent data) {
        PaymentProvider.getInstance();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void finish() {
        super.finish();
        // No enter animation and a slide-out exit. This applies to every close path, since
        // closeActivity2 and finishFromLayout also go through finish().
        overridePendingTransition(0, R.anim.slide_out);
    }


    @Override
    protected final void closeActivity2() {
        finish();
    }

    @Override
    public void finishFromLayout(View _source) {
        finish();
    }

    @Override
    public final void onBackPressed() {
        // Child 0 is the purchase page. On the print-login page, Back returns to it instead of
        // closing the screen.
        if (buyViewFlipper.getDisplayedChild() > 0) {
            hidePrintAbo(null);
        } else {
            super.onBackPressed();
        }
    }

    public void hidePrintAbo(View _source) {
        // Posted to the UI thread. The keyboard is hidden before the login page slides out.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                hideKeyboard(buyViewFlipper);
                buyViewFlipper.setInAnimation(BuyActivity.this, R.anim.no_anim);
                buyViewFlipper.setOutAnimation(BuyActivity.this, R.anim.slide_out);
                buyViewFlipper.showPrevious();
            }
        });
    }

    public void showPromoAbo(View v) {
        openWebView(ZeitApplication.getInstance2().getAppToken(), getString(R.string.buyPromoTitle));
    }

    public void showPrintAbo(View v) {
        printAboPassEdit.clearComposingText();
        buyViewFlipper.setInAnimation(this, R.anim.slide_in);
        buyViewFlipper.setOutAnimation(this, R.anim.no_anim);
        // Moves to the print-login page, which slides in over the purchase page.
        buyViewFlipper.showNext();
    }

    @Override
    public void resetPassword(View v) {
        // WebBrowser oeffnen
        openWebView("https://account.example/password/reset", getString(R.string.remindPassword));
    }

    @Override
    public final void onFinished(AccessCheck.AccessResult result) {
        // Hides the progress that onStart2 showed. VALID shows the success dialog with
        // AboPurchaseClickListener, INVALID and FAILED_TO_CHECK show the failure alert, and any
        // other value shows nothing.
        hideProgress();

        switch (result) {
            case VALID:
                showAlertDialog(0, R.string.printAboSuccess, R.string.ok,
                        new AboPurchaseClickListener(this));
                break;
            case INVALID:
            case FAILED_TO_CHECK:
                showAlertDialog(0, R.string.printAboFailed, R.string.ok, null);
                break;
        }
    }

    @Override
    public final void onStart2() {
        // Shown when the print login task starts; onFinished hides it.
        showProgress();
    }
}
