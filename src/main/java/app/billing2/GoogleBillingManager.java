/*
 * Connects the app's PaymentProvider contract to the Play Billing client: the constructor opens
 * one connection, whose setup callback records whether in-app products and subscriptions are
 * supported. Each public operation runs as a background task that first waits for the client to be
 * ready; restore, consume and detail queries share one single-thread executor, while purchases use
 * the app's executor. A purchase claims the single pendingPurchase slot, launches the billing
 * flow, and finishes in onPurchasesUpdated, which matches the result to that slot, checks the
 * signature twice, stores and acknowledges the receipt, and reports to the listener on the main
 * thread. RestoreTask rebuilds cachedProducts and cachedPurchases from owned purchases and the
 * app's purchase cache, and ConsumeTask and PurchaseTask depend on those maps.
 */
package app.billing2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.BooleanAsyncTask;
import com.obnomex.p4p.CryptoNames;

import app.access.Issue;
import app.access.IssueProduct;
import app.access.PurchaseStore;
import app.access.Receipt;
import app.billing.PaymentProvider;
import app.billing.ProductInfo;
import java.util.Base64;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleBillingManager extends PaymentProvider implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
   /**
    * One Calendar shared by every instance and every call of truncateToDay, which changes it in
    * place; Calendar.getInstance gives it the default time zone and locale, so day boundaries are
    * local ones.
    */
   private static Calendar calendar = Calendar.getInstance();
   /**
    * Set only by the connection setup callback: false until setup reports OK, so PurchaseTask
    * rejects every purchase and RestoreTask skips the in-app query until then.
    */
   protected boolean inAppSupported = false;
   /**
    * True only when setup succeeded and the subscriptions feature check also answered OK; without
    * it, products that QueryDetailsTask marked as subscriptions cannot be bought and no
    * subscription restore query is issued.
    */
   protected boolean subsSupported = false;
   /**
    * The single purchase in flight. PurchaseTask's constructor sets it under the manager's lock
    * only when it is null, finishPurchase always clears it, and onPurchasesUpdated uses it to
    * decide which incoming purchase answers the request.
    */
   protected GoogleBillingManager.PurchaseRequest pendingPurchase = null;
   /**
    * Base64 text of an X.509-encoded public key; verifySignature parses it again for every
    * purchase it checks.
    */
   protected String publicKey;
   /**
    * Null before startConnection and after release; BaseTask.onPreExecute rebuilds it when it
    * finds it null.
    */
   private BillingClient billingClient;
   /**
    * Receipts and raw purchases keyed by the purchase's first sku. Both maps stay null until some
    * RestoreTask finishes runRestore, which replaces them with that task's own maps rather than
    * merging.
    */
   protected HashMap<String, Receipt> cachedProducts;
   protected HashMap<String, Purchase> cachedPurchases;
   /**
    * The restore currently registered as running; acknowledgePurchase refuses to start another
    * while it is set, and the task clears it in onPostExecute only if it still points at itself.
    */
   protected GoogleBillingManager.RestoreTask restoreTask;
   /**
    * Tasks kept here until they finish: a ConsumeTask leaves once every receipt it consumed has
    * been answered, and a QueryDetailsTask leaves in notifyIfDone, guarded by a lock on the list.
    */
   protected ArrayList consumeTasks = new ArrayList();
   protected ArrayList queryTasks = new ArrayList();
   /**
    * Runs restore, consume and detail tasks one after another in submission order, so a task
    * blocked in a readiness or restore wait delays the ones queued behind it.
    */
   ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * Used to deliver purchase results and loaded products on the main thread when the triggering
    * callback ran elsewhere.
    */
   private final Handler mainHandler = new Handler(Looper.getMainLooper());

   public GoogleBillingManager(Context ctx, String iAppPublicKey) {
      super(ctx);
      this.publicKey = iAppPublicKey;
      // Connecting from the constructor means the support flags may still be false when the first
      // task runs; BaseTask waits only for isReady, not for the setup callback.
      this.startConnection();
   }

   /**
    * The manager argument is ignored; the answer depends only on the looper of the calling thread.
    */
   static boolean isMainThread(GoogleBillingManager manager) {
      return Looper.myLooper() == Looper.getMainLooper();
   }

   /**
    * Static accessors that let the nested task and listener classes reach the client and handler
    * through an explicit manager reference.
    */
   static BillingClient getBillingClient(GoogleBillingManager manager) {
      return manager.billingClient;
   }

   static Handler getMainHandler(GoogleBillingManager manager) {
      return manager.mainHandler;
   }

   /**
    * Decodes with java.util.Base64's basic decoder and builds the key with the algorithm named by
    * CryptoNames. A missing algorithm becomes RuntimeException; malformed Base64 or key bytes
    * become IllegalArgumentException, which verifySignature's outer catch turns into a false
    * result.
    */
   protected static PublicKey parsePublicKey(String encodedPublicKey) {
      try {
         byte[] decodedKey = Base64.getDecoder().decode(encodedPublicKey);
         KeyFactory keyFactory = KeyFactory.getInstance(CryptoNames.INSTANCE.keyAlgorithm);
         return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      } catch (InvalidKeySpecException e) {
         throw new IllegalArgumentException(e);
      } catch (IllegalArgumentException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /**
    * Requires the first sku, the purchase token and the signature to be non-empty; an empty sku
    * list throws from get(0) instead of returning false, and the restore listeners' catch then
    * logs it.
    */
   static boolean isValidPurchase(Purchase iGoogleSub) {
      return !TextUtils.isEmpty((CharSequence)iGoogleSub.getSkus().get(0)) && !TextUtils.isEmpty(iGoogleSub.getPurchaseToken()) && !TextUtils.isEmpty(iGoogleSub.getSignature());
   }

   /**
    * Calendar fields 11 through 14 are the hour-of-day, minute, second and millisecond fields, so
    * a time of 14:35:20.500 comes back as 00:00:00.000 of the same day in the default time zone.
    */
   public static Date truncateToDay(Date i) {
      calendar.setTime(i);
      calendar.set(11, 0);
      calendar.set(12, 0);
      calendar.set(13, 0);
      calendar.set(14, 0);
      return calendar.getTime();
   }

   /**
    * The manager itself is passed as the listener for acknowledge and consume calls whose outcome
    * needs no handling; both callbacks do nothing.
    */
   @Override
   public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
   }

   @Override
   public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
   }

   // Second verification pass through reflection with the same algorithm
   protected final boolean verifyWithReflection(byte[] data, PublicKey publicKey, byte[] signature) {
      try {
         // Every class, method and algorithm name comes from CryptoNames; the factory method is
         // looked up on the verifier class, called with the signature algorithm name, and its
         // result is then driven through init, update and verify methods found by name.
         Class verifierClass = Class.forName(CryptoNames.INSTANCE.verifierClassName);
         Class keyClass = Class.forName(CryptoNames.INSTANCE.keyClassName);
         Object verifier = verifierClass.getDeclaredMethod(CryptoNames.INSTANCE.factoryMethodName, String.class).invoke(this, CryptoNames.INSTANCE.signatureAlgorithm);
         Method initMethod = verifier.getClass().getMethod(CryptoNames.INSTANCE.initMethodName, keyClass);
         Method updateMethod = verifier.getClass().getMethod(CryptoNames.INSTANCE.updateMethodName, Class.forName(CryptoNames.INSTANCE.byteArrayClassName));
         Method verifyMethod = verifier.getClass().getMethod(CryptoNames.INSTANCE.verifyMethodName, Class.forName(CryptoNames.INSTANCE.byteArrayClassName));
         initMethod.invoke(verifier, publicKey);
         updateMethod.invoke(verifier, data);
         Object res = verifyMethod.invoke(verifier, signature);
         // Only a result equal to Boolean false rejects; a null result makes equals throw, and
         // that, like any missing class or method, lands in the catch and yields false.
         return !res.equals(Boolean.valueOf(false));
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Adds the object to the app's purchase cache only when a cache exists and the object is a
    * Receipt; anything else is dropped without notice.
    */
   protected static void saveProduct(Object purchase) {
      if(App.getInstance().getPurchaseCache()!=null && purchase instanceof Receipt)
         App.getInstance().getPurchaseCache().addReceipt((Receipt)purchase);
   }

   @Override
   public final String launchPurchaseFlow(Activity activity, PaymentProvider.PurchaseResultCallback listener, ProductInfo productInfo, Receipt purchaseData) {
      // A null product yields a null id and starts nothing. Otherwise the returned id is null when
      // another purchase already holds the pending slot, because the task then has no request of
      // its own.
      if(productInfo != null) {
         GoogleBillingManager.PurchaseTask task = new GoogleBillingManager.PurchaseTask(activity, listener, productInfo, purchaseData);
         task.executeOnExecutor(App.getExecutor(), null);
         return task.getRequestId();
      } else {
         return null;
      }
   }

   /**
    * Synchronized so that concurrent callers, including BaseTask.onPreExecute, build at most one
    * client; when a client already exists this is a no-op and no new connection is attempted.
    */
   protected final synchronized void startConnection() {
      if(this.billingClient == null) {
         BillingClient.Builder builder = BillingClient.newBuilder(this.context);
         builder.setListener(this);
         builder.enablePendingPurchases();
         this.billingClient = builder.build();
         this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public final void onBillingSetupFinished(BillingResult billingResult) {
               // Both flags are reset before being set again, so a setup result that is not OK
               // (response code 0) leaves both purchases and restores disabled.
               GoogleBillingManager.this.subsSupported = false;
               GoogleBillingManager.this.inAppSupported = false;
               if(billingResult.getResponseCode() == 0) {
                  GoogleBillingManager.this.inAppSupported = true;
                  if(GoogleBillingManager.getBillingClient(GoogleBillingManager.this).isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == 0) {
                     GoogleBillingManager.this.subsSupported = true;
                  }
               }
            }

            @Override
            public final void onBillingServiceDisconnected() {
               // Only an event is posted here; the client field keeps its value, so BaseTask's
               // null check does not rebuild it, and only release sets it to null.
               Events.post("PayLibGoogleApi5->no Play service to bind!", "evPayLibInitFailed");
            }
         });
      }
   }

   /**
    * A purchase passes only when the data is non-null, the signature is non-empty, the standard
    * Signature check succeeds, and the reflection pass over the same bytes also succeeds. Any
    * exception, including a malformed key or signature text, gives false.
    */
   protected final boolean verifySignature(String key, String signedData, String signature) {
      if(signedData == null) {
         return false;
      } else {
         boolean verified = false;

         try {
            if(!TextUtils.isEmpty(signature)) {
               PublicKey publicKey = parsePublicKey(key);
               boolean verified1 = false;

               try {
                  Signature sig = Signature.getInstance(CryptoNames.INSTANCE.signatureAlgorithm);
                  sig.initVerify(publicKey);
                  // getBytes uses the platform default charset, and the same bytes feed the
                  // reflection pass so that both checks see identical input.
                  sig.update(signedData.getBytes());
                  if(sig.verify(Base64.getDecoder().decode(signature))) {
                     verified1 = true;
                  }
               } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException e) {
                  verified1 = false;
               }

               if(verified1) {
                  if(this.verifyWithReflection(signedData.getBytes(), publicKey, Base64.getDecoder().decode(signature))) {
                     verified = true;
                  }
               }
            }

            return verified;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * Synchronized on the manager, the same lock PurchaseTask's constructor uses to claim the slot.
    * The order id and token are written onto the pending product before the listener sees it.
    */
   protected final synchronized void finishPurchase(final boolean success, String orderId, String purchaseToken) {
      try {
         GoogleBillingManager.PurchaseRequest request = this.pendingPurchase;
         if(request != null) {
            request.product.setDescription(orderId);
            this.pendingPurchase.product.setPurchaseToken(purchaseToken);
            if(this.pendingPurchase.listener != null) {
               if(Looper.myLooper() == Looper.getMainLooper()) {
                  GoogleBillingManager.PurchaseRequest current = this.pendingPurchase;
                  current.listener.onResult(current.product, success, current.purchaseData);
               } else {
                  // The request is captured in a final local so that the posted callback still has
                  // it after the slot is cleared below.
                  final GoogleBillingManager.PurchaseRequest current = this.pendingPurchase;
                  this.mainHandler.post(new Runnable() {
                     public final void run() {
                        current.listener.onResult(current.product, success, current.purchaseData);
                     }
                  });
               }
            }
         }
      } catch (Throwable e) {
      }

      // Cleared outside the try, so even a listener or product failure frees the slot for the next
      // PurchaseTask.
      this.pendingPurchase = null;
   }

   /**
    * Only the pending request is answered: with OK (response code 0) and a list, purchases that
    * match its sku are checked and finish it as success or failure, and the rest are skipped. Any
    * other result, or OK with a null list, fails the pending request.
    */
   public final void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
      if(result.getResponseCode() == 0 && list != null) {
         Iterator iterator = list.iterator();

         while(true) {
            Purchase purchase;
            do {
               if(!iterator.hasNext()) {
                  return;
               }

               purchase = (Purchase)iterator.next();
            } while(purchase == null);

            try {
               String purchaseData = purchase.getOriginalJson();
               String signature = purchase.getSignature();
               String productId;
               // finishPurchase clears the slot, so after the first matching purchase every later
               // one in the same list is skipped by this check.
               if(this.pendingPurchase != null) {
                  productId = this.pendingPurchase.product.getSkuKey();
                  String mappedId = stripSuffix((String)purchase.getSkus().get(0));
                  if(PaymentProvider.getSkuMapping() != null) {
                     mappedId = PaymentProvider.getSkuMapping().getLowercaseSku(mappedId);
                  }

                  // A purchase matches when its raw first sku equals the pending key, or when that
                  // sku after stripSuffix and the lowercase mapping does; for example a pending
                  // key "gold" matches a purchase whose sku maps down to "gold".
                  if(productId.equals((String)purchase.getSkus().get(0)) || productId.equals(mappedId)) {
                     // Purchase state 1 is the library's purchased state; pending purchases and
                     // signature failures both take the failure branch below.
                     if(purchase.getPurchaseState() == 1 && this.verifySignature(this.publicKey, purchaseData, signature)) {
                        // The lock is the map object itself, which RestoreTask may swap out; this
                        // put also needs cachedPurchases to be non-null, and the catch below
                        // swallows any failure here.
                        synchronized(this.cachedPurchases) {
                           this.cachedPurchases.put((String)purchase.getSkus().get(0), purchase);
                        }

                        Receipt receipt = null;
                        if(this.pendingPurchase.purchaseData instanceof Receipt) {
                           receipt = (Receipt)this.pendingPurchase.purchaseData;
                           receipt.setPurchase(purchase);
                           saveProduct(receipt);
                           synchronized(this.cachedProducts) {
                              this.cachedProducts.put((String)purchase.getSkus().get(0), receipt);
                           }

                           // Acknowledgement happens only inside the Receipt branch, so a request
                           // whose purchase data is not a Receipt is reported as a success without
                           // acknowledging.
                           if(!purchase.isAcknowledged()) {
                              AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
                              ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
                              AcknowledgePurchaseParams ackParams = ackBuilder.build();
                              this.billingClient.acknowledgePurchase(ackParams, this);
                           }
                        }

                        ProductInfo bf = this.pendingPurchase.product;
                        this.finishPurchase(true, purchase.getOrderId(), purchase.getPurchaseToken());
                        // The success event carries the receipt, which is null when the request's
                        // purchase data was not a Receipt.
                        Events.postDelayed("evPayLibPurchaseSuccess", receipt);
                     } else {
                        Events.postDelayed("evPayLibPurchaseFailed", this.pendingPurchase.purchaseData);
                        ProductInfo product = this.pendingPurchase.product;
                        this.finishPurchase(false, purchase.getOrderId(), purchase.getPurchaseToken());
                     }
                  }
               }
            } catch (Throwable e) {
            }
         }
      } else {
         // Response code 7 is the library's item-already-owned code. For a pending product in
         // selection state 1, owned purchases with the same sku are consumed so the item can be
         // bought again.
         if(result.getResponseCode() == 7 && this.pendingPurchase != null && this.pendingPurchase.product != null && this.pendingPurchase.product.getSkuKey() != null && this.pendingPurchase.product.getSelectionState() == 1) {
            String productId = this.pendingPurchase.product.getSkuKey();
            boolean consumed;
            if(list != null) {
               consumed = false;
               Iterator iterator = list.iterator();

               while(iterator.hasNext()) {
                  Purchase ownedPurchase = (Purchase)iterator.next();
                  String mappedId = stripSuffix((String)ownedPurchase.getSkus().get(0));
                  if(PaymentProvider.getSkuMapping() != null) {
                     mappedId = PaymentProvider.getSkuMapping().getLowercaseSku(mappedId);
                  }

                  if(productId.equals((String)ownedPurchase.getSkus().get(0)) || productId.equals(mappedId)) {
                     ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
                     consumeBuilder.setPurchaseToken(ownedPurchase.getPurchaseToken());
                     ConsumeParams consumeParams = consumeBuilder.build();
                     this.billingClient.consumeAsync(consumeParams, this);
                     consumed = true;
                  }
               }
            } else {
               consumed = false;
            }

            // When the list had no matching purchase, a RestoreTask with a one-sku filter is
            // started to find and consume it; if a restore is already running, nothing is started.
            if(!consumed) {
               HashSet<String> skuFilter = new HashSet<>();
               skuFilter.add(productId);
               if(this.restoreTask == null) {
                  this.restoreTask = new GoogleBillingManager.RestoreTask(null);
                  this.restoreTask.skuFilter = skuFilter;
                  this.restoreTask.executeOnExecutor(this.executor, null);
               }
            }
         }

         // Reached for every non-OK outcome, including already-owned after the consume above, so
         // the current request always ends as a failure and its receipt is removed from the
         // purchase cache.
         if(this.pendingPurchase != null) {
            Object purchaseData = this.pendingPurchase.purchaseData;
            if(App.getInstance().getPurchaseCache() != null && purchaseData instanceof Receipt) {
               App.getInstance().getPurchaseCache().removeReceipt((Receipt)purchaseData);
            }

            Events.post(this.pendingPurchase.purchaseData, "evPayLibPurchaseFailed");
            ProductInfo product = this.pendingPurchase.product;
            this.finishPurchase(false, null, null);
         }

      }
   }

   @Override
   public final synchronized void release() {
      // Ending the connection and nulling the client lets the next task's onPreExecute build a
      // fresh one; the init-failed event is posted so listeners know billing is down.
      if(this.billingClient != null) {
         this.billingClient.endConnection();
         this.billingClient = null;
         Events.post("PayLibGoogleApi5->no Play service to bind!", "evPayLibInitFailed");
      }

   }

   @Override
   public final void queryProductDetails(PaymentProvider.ProductsCallback pIProductsLoadedListener, List list) {
      // The task is registered before it runs so it stays referenced until notifyIfDone removes it
      // after both detail queries answer.
      GoogleBillingManager.QueryDetailsTask task = new GoogleBillingManager.QueryDetailsTask(pIProductsLoadedListener, list);
      synchronized(this.queryTasks) {
         this.queryTasks.add(task);
      }

      task.executeOnExecutor(this.executor, null);
   }

   @Override
   public final boolean consumePurchases(ArrayList productIds) {
      // Null or empty input returns false with no task; otherwise the elements must be Receipts,
      // because ConsumeTask casts each one.
      if(productIds == null || productIds.size() == 0) {
         return false;
      } else {
         GoogleBillingManager.ConsumeTask task = new GoogleBillingManager.ConsumeTask(productIds);
         this.consumeTasks.add(task);
         task.executeOnExecutor(this.executor, null);
         return true;
      }
   }

   @Override
   public final boolean acknowledgePurchase(PaymentProvider.PurchaseListener listener, Object pendingObject) {
      // Starts a full restore with the given listener rather than acknowledging one purchase; it
      // returns false while any registered restore is still running, and pendingObject plays no
      // part.
      if(this.restoreTask != null) {
         return false;
      } else {
         this.restoreTask = new GoogleBillingManager.RestoreTask(listener);
         this.restoreTask.executeOnExecutor(this.executor, null);
         return true;
      }
   }

   /**
    * Shared base for all tasks: the readiness wait and the client rebuild here run before any
    * subclass issues a billing call.
    */
   protected abstract class BaseTask extends BooleanAsyncTask {
      private BaseTask() {
      }

      // Waits up to two seconds for the billing client to become ready
      @Override
      protected Boolean runInBackground() {
         GoogleBillingManager outer = GoogleBillingManager.this;
         if(GoogleBillingManager.getBillingClient(outer).isReady()) {
            return true;
         } else {
            // Polls every 50 ms, at most 40 times; an interrupted sleep is swallowed and still
            // counts as a step, so the wait never exceeds about two seconds of polling.
            long waitMax = 2000L;
            while(waitMax > 0L) {
               try {
                  Thread.sleep(50L);
               } catch (Throwable e) {
               }

               waitMax -= 50L;
               if(GoogleBillingManager.getBillingClient(outer).isReady()) {
                  return true;
               }
            }

            return false;
         }
      }

      @Override
      protected final void onPreExecute() {
         // Recreates the client when release has cleared it, so the readiness poll has a client to
         // query.
         if(GoogleBillingManager.getBillingClient(GoogleBillingManager.this) == null) {
            GoogleBillingManager.this.startConnection();
         }

      }
   }

   /**
    * Queries owned purchases of both types, verifies them, optionally consumes filtered skus,
    * merges the result with the app's purchase cache and publishes it as the manager's maps;
    * ConsumeTask overrides the restore step.
    */
   protected class RestoreTask extends GoogleBillingManager.BaseTask {
      private PaymentProvider.PurchaseListener listener;
      private Object pendingObject;
      /**
       * When non-null, verified purchases whose sku is in this set are consumed instead of
       * restored; onPurchasesUpdated sets it to free an already-owned product.
       */
      protected Set<String> skuFilter = null;
      /**
       * Set before each query and cleared by the matching listener only after its whole list has
       * been walked; runRestore polls both flags.
       */
      private boolean subsPending = false;
      private boolean inAppPending = false;
      /**
       * True once at least one verified purchase has been processed by a listener, whether it was
       * consumed or restored; runRestore returns it.
       */
      private boolean finished = false;
      /**
       * Built during this run and then handed to the manager as cachedProducts and
       * cachedPurchases.
       */
      private HashMap<String, Receipt> productsByKey = new HashMap();
      private HashMap<String, Purchase> purchasesByKey = new HashMap();
      private final PurchasesResponseListener inAppListener = new PurchasesResponseListener() {
         @Override
         public final void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
            // Purchases that are not in the purchased state (1) or fail verifySignature are
            // skipped by the nested loops; the flag is cleared only when the iterator is
            // exhausted.
            Iterator iterator = purchaseList.iterator();

            while(true) {
               while(true) {
                  Purchase purchase;
                  String purchaseData;
                  String signature;
                  do {
                     do {
                        if(!iterator.hasNext()) {
                           GoogleBillingManager.RestoreTask.this.inAppPending = false;
                           return;
                        }

                        purchase = (Purchase)iterator.next();
                        purchaseData = purchase.getOriginalJson();
                        signature = purchase.getSignature();
                     } while(purchase.getPurchaseState() != 1);
                  } while(!GoogleBillingManager.RestoreTask.this.getOuter().verifySignature(GoogleBillingManager.RestoreTask.this.getOuter().publicKey, purchaseData, signature));

                  try {
                     // In-app skus are used as they come, without stripSuffix; only the mapping to
                     // lowercase and original forms is applied.
                     String sku = (String) purchase.getSkus().get(0);
                     String skuKey = sku;
                     String skuKeySimple = sku;
                     if(PaymentProvider.getSkuMapping() != null) {
                        skuKey = PaymentProvider.getSkuMapping().getLowercaseSku(sku);
                        skuKeySimple = PaymentProvider.getSkuMapping().getOriginalSku(sku);
                     }

                     GoogleBillingManager manager = GoogleBillingManager.RestoreTask.this.getOuter();
                     // The filter is checked against the raw sku only; a match is consumed and not
                     // added to the maps or reported.
                     if(GoogleBillingManager.RestoreTask.this.skuFilter != null && GoogleBillingManager.RestoreTask.this.skuFilter.contains(purchase.getSkus().get(0))) {
                        ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
                        consumeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        ConsumeParams consumeParams = consumeBuilder.build();
                        manager.billingClient.consumeAsync(consumeParams, manager);
                     } else if(GoogleBillingManager.isValidPurchase(purchase)) {
                        Receipt receipt = Receipt.fromPurchase(purchase.getOrderId(), purchase.getPurchaseToken(), (String) purchase.getSkus().get(0), purchase.getDeveloperPayload());
                        // When no receipt can be built from the purchase, the purchase cache is
                        // scanned case-insensitively by product id, sku key and original sku; the
                        // loop does not stop, so the last matching receipt wins and every match
                        // gets the purchase attached.
                        if(receipt == null && App.getInstance().getPurchaseCache().getReceipts() != null) {
                           Iterator receipts = App.getInstance().getPurchaseCache().getReceipts().iterator();

                           while(receipts.hasNext()) {
                              Receipt rec = (Receipt)receipts.next();
                              if(rec.getProductId().equalsIgnoreCase((String) purchase.getSkus().get(0)) || rec.getSku().equalsIgnoreCase(skuKey) || rec.getProductId().equalsIgnoreCase(skuKeySimple)) {
                                 rec.setPurchase(purchase);
                                 receipt = rec;
                              }
                           }
                        }

                        // Only purchases with a receipt enter the maps, but acknowledgement and
                        // the listener call below happen either way.
                        if(receipt != null) {
                           GoogleBillingManager.RestoreTask.this.productsByKey.put((String) purchase.getSkus().get(0), receipt);
                           GoogleBillingManager.RestoreTask.this.purchasesByKey.put((String) purchase.getSkus().get(0), purchase);
                        }

                        if(!purchase.isAcknowledged()) {
                           AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
                           ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
                           AcknowledgePurchaseParams ackParams = ackBuilder.build();
                           manager.billingClient.acknowledgePurchase(ackParams, manager);
                        }

                        if(GoogleBillingManager.RestoreTask.this.listener != null) {
                           String payload = purchase.getDeveloperPayload();
                           // An empty developer payload falls back to the payload stored on the
                           // receipt, when one was found.
                           if((payload == null || payload.length() == 0) && receipt != null) {
                              payload = receipt.getPayload();
                           }

                           GoogleBillingManager.RestoreTask.this.listener.onPurchaseUpdated(skuKey, payload, purchase.getOrderId(), purchase.getPurchaseToken(), (String) purchase.getSkus().get(0));
                        }
                     }

                     // Set per purchase processed; an exception before this point leaves it
                     // unchanged and is logged, and the loop moves to the next purchase.
                     GoogleBillingManager.RestoreTask.this.finished = true;
                  } catch (Throwable e) {
                     Log.e("PayLib", "restore error", e);
                  }
               }
            }
         }
      };
      private final PurchasesResponseListener subsListener = new PurchasesResponseListener() {
         @Override
         public final void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
            Iterator iterator = purchaseList.iterator();

            while(true) {
               while(true) {
                  Purchase purchase;
                  String purchaseData;
                  String signature;
                  do {
                     do {
                        if(!iterator.hasNext()) {
                           GoogleBillingManager.RestoreTask.this.subsPending = false;
                           return;
                        }

                        purchase = (Purchase)iterator.next();
                        purchaseData = purchase.getOriginalJson();
                        signature = purchase.getSignature();
                     } while(purchase.getPurchaseState() != 1);
                  } while(!GoogleBillingManager.RestoreTask.this.getOuter().verifySignature(GoogleBillingManager.RestoreTask.this.getOuter().publicKey, purchaseData, signature));

                  try {
                     // Subscription skus pass through stripSuffix before mapping, unlike the
                     // in-app listener.
                     String sku = GoogleBillingManager.RestoreTask.this.getOuter().stripSuffix((String) purchase.getSkus().get(0));
                     String skuKey = sku;
                     String skuKeySimple = sku;
                     if(PaymentProvider.getSkuMapping() != null) {
                        skuKey = PaymentProvider.getSkuMapping().getLowercaseSku(sku);
                        skuKeySimple = PaymentProvider.getSkuMapping().getOriginalSku(sku);
                     }

                     GoogleBillingManager manager = GoogleBillingManager.RestoreTask.this.getOuter();
                     // Here the filter is checked against both the raw sku and the mapped key, so
                     // a filter holding either form triggers a consume.
                     if(GoogleBillingManager.RestoreTask.this.skuFilter != null && (GoogleBillingManager.RestoreTask.this.skuFilter.contains(purchase.getSkus().get(0)) || GoogleBillingManager.RestoreTask.this.skuFilter.contains(skuKey))) {
                        ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
                        consumeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        ConsumeParams consumeParams = consumeBuilder.build();
                        manager.billingClient.consumeAsync(consumeParams, manager);
                     } else if(GoogleBillingManager.isValidPurchase(purchase)) {
                        Receipt receipt = Receipt.fromPurchase(purchase.getOrderId(), purchase.getPurchaseToken(), (String) purchase.getSkus().get(0), purchase.getDeveloperPayload());
                        if(receipt == null && App.getInstance().getPurchaseCache().getReceipts() != null) {
                           Iterator receipts = App.getInstance().getPurchaseCache().getReceipts().iterator();

                           while(receipts.hasNext()) {
                              Receipt rec = (Receipt)receipts.next();
                              if(rec.getProductId().equalsIgnoreCase((String) purchase.getSkus().get(0)) || rec.getSku().equalsIgnoreCase(skuKey) || rec.getProductId().equalsIgnoreCase(skuKeySimple)) {
                                 rec.setPurchase(purchase);
                                 receipt = rec;
                              }
                           }
                        }

                        if(receipt != null) {
                           GoogleBillingManager.RestoreTask.this.productsByKey.put((String) purchase.getSkus().get(0), receipt);
                           GoogleBillingManager.RestoreTask.this.purchasesByKey.put((String) purchase.getSkus().get(0), purchase);
                        }

                        if(!purchase.isAcknowledged()) {
                           AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
                           ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
                           AcknowledgePurchaseParams ackParams = ackBuilder.build();
                           manager.billingClient.acknowledgePurchase(ackParams, manager);
                        }

                        if(GoogleBillingManager.RestoreTask.this.listener != null) {
                           String payload = purchase.getDeveloperPayload();
                           if(payload != null) {
                              payload.length();
                           }

                           // Subscriptions are reported through onTransactionRecorded with the
                           // purchase time truncated to local midnight and a null fourth argument.
                           GoogleBillingManager.RestoreTask.this.listener.onTransactionRecorded(skuKey, purchase.getOrderId(), GoogleBillingManager.truncateToDay(new Date(purchase.getPurchaseTime())), null, purchase.getPurchaseToken(), (String) purchase.getSkus().get(0));
                        }
                     }

                     GoogleBillingManager.RestoreTask.this.finished = true;
                  } catch (Throwable e) {
                     Log.e("PayLib", "restore error", e);
                  }
               }
            }
         }
      };

      /**
       * A null listener makes the restore silent: maps are still rebuilt but no per-purchase
       * callbacks are made.
       */
      public RestoreTask(PaymentProvider.PurchaseListener pIRestoreListener) {
         this.listener = pIRestoreListener;
         this.pendingObject = null;
      }

      protected boolean runRestore() {
         boolean updateDescriptions = false;
         this.finished = false;
         GoogleBillingManager outer = GoogleBillingManager.this;
         if(outer.inAppSupported) {
            this.inAppPending = true;
            // Each query runs only when the connection reported that type as supported; an
            // unsupported type has its flag cleared so the wait below does not stall on it.
            GoogleBillingManager.getBillingClient(outer).queryPurchasesAsync("inapp", this.inAppListener);
         } else {
            this.inAppPending = false;
         }

         if(outer.subsSupported) {
            this.subsPending = true;
            GoogleBillingManager.getBillingClient(outer).queryPurchasesAsync("subs", this.subsListener);
         } else {
            this.subsPending = false;
         }

         // Wait up to 20 seconds for both queries to finish
         for(int waitTime = 0; (this.subsPending || this.inAppPending) && waitTime < 200; ++waitTime) {
            SystemClock.sleep(100L);
         }

         if(App.getInstance().getPurchaseCache() != null && App.getInstance().getPurchaseCache().getReceipts() != null && App.getInstance().getPurchaseCache().getReceipts().size() > 0) {
            Iterator receipts = App.getInstance().getPurchaseCache().getReceipts().iterator();

            while(receipts.hasNext()) {
               Receipt rec = (Receipt)receipts.next();

               try {
                  // The cached sku is normalised through stripSuffix, then mapped to its lowercase
                  // key and back to the original sku, which becomes the map key for this receipt.
                  String key = outer.stripSuffix(rec.getSku());
                  String skuKey;
                  if(PaymentProvider.getSkuMapping() != null) {
                     skuKey = PaymentProvider.getSkuMapping().getLowercaseSku(key);
                     key = PaymentProvider.getSkuMapping().getOriginalSku(skuKey);
                  } else {
                     skuKey = key;
                  }

                  // A cached receipt that already has a token and order id is kept unless a
                  // restored purchase already filled that key.
                  if(rec.getPurchaseToken() != null && rec.getPurchaseToken().length() > 0 && rec.getOrderId() != null && rec.getOrderId().length() > 0) {
                     if(!this.productsByKey.containsKey(key)) {
                        this.productsByKey.put(key, rec);
                     }
                  } else {
                     // A receipt without a token or order id borrows the purchase from a restored
                     // receipt whose product id matches, but only when the key is still free;
                     // copying marks the cache for saving.
                     Iterator iterator = this.productsByKey.values().iterator();

                     while(iterator.hasNext()) {
                        Receipt result = (Receipt)iterator.next();
                        if(result.getPurchaseToken() != null && result.getPurchaseToken().length() > 0 && result.getOrderId() != null && result.getOrderId().length() > 0 && result.getProductId().equalsIgnoreCase(key)) {
                           if(!this.productsByKey.containsKey(key)) {
                              rec.copyPurchaseFrom(result);
                              this.productsByKey.put(key, rec);
                              updateDescriptions = true;
                           }
                           break;
                        }
                     }
                  }

                  // The listener hears about every cached receipt, including ones with no purchase
                  // attached, in addition to the callbacks made by the query listeners.
                  if(this.listener != null) {
                     String payload = rec.getPayload();
                     this.listener.onPurchaseUpdated(skuKey, payload, rec.getOrderId(), rec.getPurchaseToken(), rec.getProductId());
                  }
               } catch (Throwable e) {
               }
            }

            // The purchase cache is written only when a receipt gained purchase details in the
            // merge above.
            if(updateDescriptions) {
               App.getInstance().getPurchaseCache().save();
            }
         }

         // Replaces rather than merges, so keys held by an earlier restore but absent now
         // disappear from the manager's maps.
         if(this.productsByKey != null) {
            outer.cachedProducts = this.productsByKey;
         }

         if(this.purchasesByKey != null) {
            outer.cachedPurchases = this.purchasesByKey;
         }

         return this.finished;
      }

      @Override
      protected final Boolean runInBackground() {
         // When the client never became ready, no query runs, the manager's maps keep their old
         // values, and the result is false.
         return !super.runInBackground()?Boolean.FALSE:this.runRestore();
      }

      @Override
      protected void onPostExecute(Boolean aBoolean) {
         super.onPostExecute(aBoolean);
         if(this.listener != null) {
            this.productsByKey.size();
         }

         // Only a task registered as restoreTask clears the field; a RestoreTask that PurchaseTask
         // runs inline, or a ConsumeTask, is never registered and so never touches it.
         if(GoogleBillingManager.this.restoreTask == this) {
            GoogleBillingManager.this.restoreTask = null;
         }

      }

      /**
       * Lets the anonymous listeners reach the manager's client, key and verifySignature.
       */
      final GoogleBillingManager getOuter() {
         return GoogleBillingManager.this;
      }
   }

   /**
    * Holds what finishPurchase needs to answer one purchase: the caller's listener, the product,
    * and the caller's receipt.
    */
   protected final class PurchaseRequest {
      /**
       * The id is the creation time in milliseconds as text, so two requests created in the same
       * millisecond share an id.
       */
      String requestId = "" + System.currentTimeMillis();
      Object purchaseData;
      PaymentProvider.PurchaseResultCallback listener;
      ProductInfo product;

      protected PurchaseRequest(PaymentProvider.PurchaseResultCallback IListener, ProductInfo product, Receipt purchaseData) {
         this.listener = IListener;
         this.product = product;
         this.purchaseData = purchaseData;
      }
   }

   /**
    * Reuses RestoreTask's readiness wait and bookkeeping but replaces the restore with consuming
    * the given receipts; it never queries purchases or updates the manager's maps.
    */
   protected final class ConsumeTask extends GoogleBillingManager.RestoreTask {
      /**
       * Both sets start with the same receipts; consumeSet drives the requests, and pendingSet
       * shrinks as consume callbacks arrive so completion can be detected.
       */
      private HashSet pendingSet = new HashSet();
      private HashSet consumeSet = new HashSet();

      public ConsumeTask(ArrayList consumeList) {
         super(null);
         this.consumeSet.addAll(consumeList);
         this.pendingSet.addAll(consumeList);
      }

      @Override
      protected final void onPostExecute(Boolean aBoolean) {
         super.onPostExecute(aBoolean);
         // Removes the task only when every consume has already been answered; otherwise
         // removeConsumed removes it when the last callback arrives.
         if(this.pendingSet.size() == 0) {
            GoogleBillingManager.this.consumeTasks.remove(this);
         }

      }

      @Override
      protected final boolean runRestore() {
         // Returns true as soon as the requests are issued; the results arrive later through the
         // listener.
         if(this.consumeSet.size() == 0) {
            return false;
         } else {
            Iterator iterator = this.consumeSet.iterator();

            while(iterator.hasNext()) {
               final Receipt consumedItem = (Receipt)iterator.next();
               String purchaseToken = consumedItem.getPurchaseToken();
               // Only consumable receipts with a token are sent; the others stay in pendingSet, so
               // a task holding any of them is never removed from consumeTasks.
               if(purchaseToken != null && purchaseToken.length() > 0 && consumedItem.isConsumable()) {
                  ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
                  consumeBuilder.setPurchaseToken(purchaseToken);
                  ConsumeParams consumeParams = consumeBuilder.build();
                  GoogleBillingManager.getBillingClient(GoogleBillingManager.this).consumeAsync(consumeParams, new ConsumeResponseListener() {
                     @Override
                     public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // The receipt is removed whatever the response code, so a failed consume
                        // also drops it from the purchase cache.
                        ConsumeTask.this.removeConsumed(consumedItem);
                     }
                  });
               }
            }

            return true;
         }
      }

      protected final void removeConsumed(Receipt consumedItem) {
         this.pendingSet.remove(consumedItem);
         if(App.getInstance().getPurchaseCache() != null && consumedItem instanceof Receipt) {
            App.getInstance().getPurchaseCache().removeReceipt(consumedItem);
         }

         if(this.pendingSet.size() == 0) {
            GoogleBillingManager.this.consumeTasks.remove(this);
         }

      }
   }

   /**
    * Runs one purchase: claims the manager's pending slot, builds flow parameters from the
    * product's SkuDetails and launches the flow, with a recovery path when the item is already
    * owned.
    */
   protected final class PurchaseTask extends GoogleBillingManager.BaseTask {
      private String purchaseToken;
      private Activity activity;
      private GoogleBillingManager.PurchaseRequest pendingPurchase;
      private BillingFlowParams flowParams;

      public PurchaseTask(Activity activity, PaymentProvider.PurchaseResultCallback listener, ProductInfo product, Receipt purchaseData) {
         this.activity = activity;
         // Claiming under the manager's lock ensures only one request is pending; a task that
         // finds the slot taken keeps a null request and runInBackground then returns false
         // without touching the other purchase.
         synchronized(GoogleBillingManager.this) {
            if(GoogleBillingManager.this.pendingPurchase != null) {
               this.pendingPurchase = null;
            } else {
               this.pendingPurchase = new GoogleBillingManager.PurchaseRequest(listener, product, purchaseData);
               GoogleBillingManager.this.pendingPurchase = this.pendingPurchase;
            }
         }

         String productID = product.getSkuKey();
         // Products in selection state 3, the state QueryDetailsTask gives subscription details,
         // use the resolved config value as their id; the resulting id is stored as the product's
         // subtitle.
         if(product.getSelectionState() == 3) {
            productID = GoogleBillingManager.this.resolveConfigValue(productID);
         }

         product.setSubtitle(productID);
      }

      /**
       * Needs flowParams already built by runInBackground. With a token it consumes first and
       * launches only after an OK consume; without one it launches directly. A launch that is not
       * OK, or a failed consume, ends the request through reportFailure.
       */
      private void consumeOrLaunch(String purchaseToken) {
         GoogleBillingManager outer = GoogleBillingManager.this;
         if(purchaseToken != null) {
            ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
            consumeBuilder.setPurchaseToken(purchaseToken);
            ConsumeParams consumeParams = consumeBuilder.build();
            GoogleBillingManager.getBillingClient(outer).consumeAsync(consumeParams, new ConsumeResponseListener() {
               @Override
               public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                  if(billingResult.getResponseCode() == 0 && GoogleBillingManager.getBillingClient(PurchaseTask.this.getOuter()).launchBillingFlow(PurchaseTask.this.activity, PurchaseTask.this.flowParams).getResponseCode() == 0) {
                     Object purchaseData = PurchaseTask.this.pendingPurchase.purchaseData;
                     GoogleBillingManager.saveProduct(purchaseData);
                  } else {
                     PurchaseTask.this.reportFailure();
                  }

               }
            });
         } else if(GoogleBillingManager.getBillingClient(outer).launchBillingFlow(this.activity, this.flowParams).getResponseCode() == 0) {
            GoogleBillingManager.saveProduct(this.pendingPurchase.purchaseData);
         } else {
            this.reportFailure();
         }

      }

      /**
       * Does nothing for a task that never claimed the slot; otherwise it posts the failure event
       * and frees the manager's slot through finishPurchase.
       */
      private void reportFailure() {
         if(this.pendingPurchase != null) {
            Events.postDelayed("evPayLibPurchaseFailed", this.pendingPurchase.purchaseData);
            ProductInfo product = this.pendingPurchase.product;
            this.getOuter().finishPurchase(false, null, null);
         }

      }

      @Override
      protected final Boolean runInBackground() {
         if(this.pendingPurchase == null) {
            return Boolean.FALSE;
         } else if(!super.runInBackground()) {
            return Boolean.FALSE;
         } else {
            // In-app support is required for every purchase; products in selection state 3
            // additionally need subscription support.
            if(!this.getOuter().inAppSupported || this.pendingPurchase.product.getSelectionState() == 3 && !this.getOuter().subsSupported) {
               return Boolean.FALSE;
            }

            if(this.pendingPurchase.product.getDetails() == null) {
               return Boolean.FALSE;
            }

            // The billing flow needs SkuDetails, which QueryDetailsTask stores on each product it
            // loads; any other details object is rejected.
            if(!(this.pendingPurchase.product.getDetails() instanceof SkuDetails)) {
               return Boolean.FALSE;
            } else {
               BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
               flowParamsBuilder.setSkuDetails((SkuDetails)this.pendingPurchase.product.getDetails());
               this.flowParams = flowParamsBuilder.build();
               BillingResult result = GoogleBillingManager.getBillingClient(this.getOuter()).launchBillingFlow(this.activity, this.flowParams);
               // An OK launch only opens the flow; the outcome arrives later in
               // onPurchasesUpdated, and the receipt is put in the purchase cache now so it is
               // there when that callback runs.
               if(result.getResponseCode() == 0) {
                  GoogleBillingManager.saveProduct(this.pendingPurchase.purchaseData);
               } else {
                  // Response code 7 means already owned. The owned receipt is looked up in
                  // cachedProducts, and if missing, a restore runs inline on this background
                  // thread without being registered as restoreTask, and the lookup is retried.
                  if(result.getResponseCode() == 7) {
                     Receipt ownedReceipt = null;
                     if(this.getOuter().cachedProducts != null) {
                        ownedReceipt = this.getOuter().cachedProducts.get(this.pendingPurchase.product.getSkuKey());
                     }

                     try {
                        if(ownedReceipt == null && this.getOuter().new RestoreTask(null).runRestore()) {
                           if(this.getOuter().cachedProducts != null) {
                              ownedReceipt = this.getOuter().cachedProducts.get(this.pendingPurchase.product.getSkuKey());
                           }
                        }

                        // For selection state 1 the token of the owned purchase is taken from
                        // cachedPurchases so the item can be consumed and bought again.
                        if(this.pendingPurchase.product.getSelectionState() == 1 && this.getOuter().cachedPurchases != null && this.getOuter().cachedPurchases.containsKey(this.pendingPurchase.product.getSkuKey())) {
                           this.purchaseToken = this.getOuter().cachedPurchases.get(this.pendingPurchase.product.getSkuKey()).getPurchaseToken();
                        }

                        // With no owned receipt, a state 1 product with a known token is consumed
                        // and relaunched; every other case fails the request.
                        if(ownedReceipt == null) {
                           if(this.pendingPurchase.product.getSelectionState() == 1 && this.purchaseToken != null) {
                              this.consumeOrLaunch(this.purchaseToken);
                              return Boolean.TRUE;
                           }

                           this.reportFailure();
                           return Boolean.FALSE;
                        }

                        PurchaseStore store = App.getInstance().getPurchaseCache();
                        // The store entry is found by order id first and by sku and date second;
                        // no entry means the purchase is handed to the app as new, and an
                        // unprocessed entry is processed and the store saved.
                        PurchaseStore.PurchaseEntry entry = store.findByTransactionId(ownedReceipt.getOrderId());
                        if(entry == null) {
                           entry = store.findByNameAndDate(ownedReceipt.getSku(), ownedReceipt.getDate());
                        }

                        if(entry == null) {
                           IssueProduct issueProduct = ownedReceipt.getIssueProduct();
                           Issue issue = ownedReceipt.getIssue();
                           if(issueProduct != null && issue != null && !App.getInstance().handleNewPurchase(ownedReceipt, ownedReceipt.getOrderId(), false)) {
                              this.reportFailure();
                              return Boolean.FALSE;
                           }
                        } else if(!entry.isProcessed()) {
                           if(!App.getInstance().processPurchase(entry)) {
                              this.reportFailure();
                              return Boolean.FALSE;
                           }

                           App.getInstance().getPurchaseCache().save();
                        }

                        // Unless the product is in selection state 2, an owned receipt that does
                        // not match the caller's receipt leads to consume-and-relaunch; with a
                        // null token that is a plain relaunch.
                        if(this.pendingPurchase.product.getSelectionState() != 2 && !((Receipt)this.pendingPurchase.purchaseData).matches(ownedReceipt)) {
                           this.consumeOrLaunch(this.purchaseToken);
                           return Boolean.TRUE;
                        }

                        ProductInfo product = this.pendingPurchase.product;
                        // The owned purchase satisfies the request, so it finishes as a success
                        // with the owned receipt's order id and token and without opening the
                        // flow.
                        this.getOuter().finishPurchase(true, ownedReceipt.getOrderId(), ownedReceipt.getPurchaseToken());
                        return Boolean.TRUE;
                     } catch (Throwable e) {
                     }
                  }

                  // Reached for non-OK launch codes other than 7 and for any exception in the
                  // recovery path; returning true afterwards only means the request has been
                  // answered.
                  this.reportFailure();
               }

               return Boolean.TRUE;
            }
         }
      }

      /**
       * Null when the constructor found another purchase pending, which launchPurchaseFlow passes
       * back to its caller.
       */
      public final String getRequestId() {
         return this.pendingPurchase != null?this.pendingPurchase.requestId:null;
      }

      final GoogleBillingManager getOuter() {
         return GoogleBillingManager.this;
      }
   }

   /**
    * Loads SkuDetails for the requested ids in two groups, in-app and subscriptions, turns each
    * into a ProductInfo with its price, and hands the combined list to the callback once both
    * queries have answered.
    */
   protected final class QueryDetailsTask extends GoogleBillingManager.BaseTask {
      private boolean inAppPending;
      private boolean subsPending;
      private ArrayList inAppSkus;
      private ArrayList details;
      private ArrayList subsSkus;
      private PaymentProvider.ProductsCallback callback;
      private SkuDetailsResponseListener inAppDetailsListener;
      private SkuDetailsResponseListener subsDetailsListener;

      public QueryDetailsTask(PaymentProvider.ProductsCallback listener, List<String> productIds) {
         this.details = new ArrayList();
         // Each detail becomes a ProductInfo in state 3 when its type is "subs" and 2 otherwise;
         // the price divides micros by one million, so 1990000 becomes 1.99.
         this.inAppDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public final void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
               // Both listeners append to the same list, so each holds its lock while adding.
               synchronized(QueryDetailsTask.this.details) {
                  if(skuDetailsList != null && billingResult.getResponseCode() == 0) {
                     Iterator iterator = skuDetailsList.iterator();

                     while(true) {
                        if(!iterator.hasNext()) {
                           break;
                        }

                        SkuDetails sd = (SkuDetails)iterator.next();
                        String skuKey = sd.getSku();
                        String title = sd.getPrice();
                        sd.getDescription();
                        sd.getTitle();
                        String itemType = sd.getType();
                        if(PaymentProvider.getSkuMapping() != null) {
                           skuKey = PaymentProvider.getSkuMapping().getLowercaseSku(skuKey);
                        }

                        ProductInfo product = new ProductInfo(skuKey, itemType.equals("subs")?3:2);
                        product.setDetails(sd);
                        double priceVal = (double)sd.getPriceAmountMicros();
                        product.setPrice(sd.getPriceCurrencyCode(), title, priceVal / 1000000.0D);
                        QueryDetailsTask.this.details.add(product);
                     }
                  }
               }

               // The flag is cleared even when the query failed or returned null, so a failed
               // query still lets the callback fire with whatever the other query added.
               QueryDetailsTask.this.inAppPending = false;
               QueryDetailsTask.this.notifyIfDone();
            }
         };
         this.subsDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public final void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
               synchronized(QueryDetailsTask.this.details) {
                  if(skuDetailsList != null && billingResult.getResponseCode() == 0) {
                     Iterator iterator = skuDetailsList.iterator();

                     while(iterator.hasNext()) {
                        SkuDetails sd = (SkuDetails)iterator.next();
                        String skuKeyFull = sd.getSku();
                        // Subscription skus pass through stripSuffix before the lowercase mapping,
                        // unlike in-app skus.
                        String skuKey = GoogleBillingManager.this.stripSuffix(skuKeyFull);
                        String title = sd.getPrice();
                        sd.getDescription();
                        sd.getTitle();
                        String itemType = sd.getType();
                        if(PaymentProvider.getSkuMapping() != null) {
                           skuKey = PaymentProvider.getSkuMapping().getLowercaseSku(skuKey);
                        }

                        ProductInfo product = new ProductInfo(skuKey, itemType.equals("subs")?3:2);
                        product.setDetails(sd);
                        double priceVal = (double)sd.getPriceAmountMicros();
                        product.setPrice(sd.getPriceCurrencyCode(), title, priceVal / 1000000.0D);
                        QueryDetailsTask.this.details.add(product);
                     }
                  }
               }

               QueryDetailsTask.this.subsPending = false;
               QueryDetailsTask.this.notifyIfDone();
            }
         };
         this.inAppSkus = new ArrayList();
         this.subsSkus = new ArrayList();
         Iterator skus = productIds.iterator();

         while(skus.hasNext()) {
            String key = (String)skus.next();
            String skuString;
            // Ids are turned into store skus through the mapping, or by lowercasing when there is
            // none; skus that have a config entry are queried as subscriptions using the resolved
            // value, all others as in-app.
            if (PaymentProvider.getSkuMapping() != null) {
               skuString = PaymentProvider.getSkuMapping().getOriginalSku(key);
            } else {
               skuString = key.toLowerCase();
            }

            if (GoogleBillingManager.this.hasConfigKey(skuString)) {
               this.subsSkus.add(GoogleBillingManager.this.resolveConfigValue(skuString));
            } else {
               this.inAppSkus.add(skuString);
            }
         }

         this.callback = listener;
      }

      private void notifyIfDone() {
         // Each listener calls this, so the callback fires once, after the second listener clears
         // its flag.
         if(!this.subsPending && !this.inAppPending) {
            if(this.callback != null) {
               // The callback runs immediately on the main thread, or is posted there otherwise;
               // the posted runnable checks the callback again before using it.
               if(GoogleBillingManager.isMainThread(this.getOuter())) {
                  this.callback.onProductsLoaded(this.details);
               } else {
                  GoogleBillingManager.getMainHandler(this.getOuter()).post(new Runnable() {
                     public final void run() {
                        if(QueryDetailsTask.this.callback != null) {
                           QueryDetailsTask.this.callback.onProductsLoaded(QueryDetailsTask.this.details);
                        }

                     }
                  });
               }
            }

            // Removal happens whether or not a callback was given, ending the task's registration.
            synchronized(this.getOuter().queryTasks) {
               this.getOuter().queryTasks.remove(this);
            }
         }

      }

      @Override
      protected final Boolean runInBackground() {
         // When the client never becomes ready, no query is sent, so the callback is never called
         // and the task stays in queryTasks.
         if(!super.runInBackground()) {
            return Boolean.FALSE;
         } else {
            // When both id lists are empty no query is sent and no listener ever runs, so the
            // callback is never called for that request.
            if(this.inAppSkus.size() > 0) {
               this.inAppPending = true;
               SkuDetailsParams.Builder inAppBuilder = SkuDetailsParams.newBuilder();
               inAppBuilder.setSkusList(this.inAppSkus);
               inAppBuilder.setType("inapp");
               GoogleBillingManager.getBillingClient(this.getOuter()).querySkuDetailsAsync(inAppBuilder.build(), this.inAppDetailsListener);
            }

            if(this.subsSkus.size() > 0) {
               this.subsPending = true;
               SkuDetailsParams.Builder subsBuilder = SkuDetailsParams.newBuilder();
               subsBuilder.setSkusList(this.subsSkus);
               subsBuilder.setType("subs");
               GoogleBillingManager.getBillingClient(this.getOuter()).querySkuDetailsAsync(subsBuilder.build(), this.subsDetailsListener);
            }

            return Boolean.TRUE;
         }
      }

      private GoogleBillingManager getOuter() {
         return GoogleBillingManager.this;
      }
   }
}
