/*
 * Concrete application that wires up startup from the loaded settings. createConfig loads
 * AppSettings first, because every later step reads its INSTANCE; it then builds the AppConfig,
 * sets static app flags, registers the reader activities and initializes the media and entry
 * caches. onCreate adds push setup after the base startup, and the key, secret and token getters
 * read the same loaded settings.
 */
package de.torremex.diezeit.epaper.android;

import com.google.firebase.FirebaseApp;
import com.urbanairship.Autopilot;
import com.google.firebase.messaging.FirebaseMessaging;
import app.push.PushManager;

import de.torremex.diezeit.epaper.android.airship.ZeitFirebaseMessagingService;

import com.obnomex.p4p.AppConfig;
import com.obnomex.pdf.PdfReader;
import app.billing.PaymentProvider;
import thumbcache.EntryCache;
import config.AppSettings;
import pdf.media.MediaRepository;

import java.io.File;

public class StartZeitApplication extends ZeitApplication
{
    @Override
    public final void onCreate()
    {
        // The base startup runs first, and the push steps run after it.
        super.onCreate();
        // hook push service
        FirebaseApp.initializeApp(this);
        Autopilot.automaticTakeOff(this);

        int option = ZeitFirebaseMessagingService.DEFAULT_FLAGS;
        // The token arrives asynchronously; it is registered only if the fetch succeeded and a
        // push manager exists at that moment.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && PushManager.getInstance() != null) {
                PushManager.getInstance().registerToken(task.getResult());
            }
        });
    }

    @Override
    protected final void initLibrary()
    {
        PaymentProvider.initialize(getApplicationContext(), AppSettings.INSTANCE.billingId);
    }

    @Override
    protected final AppConfig createConfig()
    {
        // This must run before INSTANCE is read, because its fields fill the config below.
        AppSettings.load();
        final AppSettings settings = AppSettings.INSTANCE;

        final AppConfig config = new AppConfig
                (
                        settings.appId,
                        settings.appVersion,
                        settings.appName,
                        settings.storeKey,
                        settings.fileUrlPattern,
                        settings.apiUrl,
                        settings.serverUrl,
                        settings.timeout,
                        null,
                        null,
                        settings.storeKey,
                        settings.storeKey,
                        null
                );

        // The static flags set here apply to the whole process, not only to this config object.
        AppConfig.overrideEnabled = true;
        config.setUdidOverride(settings.udid);
        config.configUrl = settings.configUrl;
        config.apiUrl = settings.apiUrl;
        final String appVersion = settings.appVersion;
        config.loggedIn = settings.loggedIn;

        Constants.productId = settings.productId;

        AppConfig.isOffline = true;

        AppConfig.messageLayoutId = R.layout.in_app_message_dialog;
        AppConfig.dialogLayoutId = R.layout.in_app_message_dialog;

        AppConfig.isTrial = true;

        setMainActivityClass();

        // Registers PdfActivity as the reader and PdfArticleActivity for articles; build completes
        // the reader setup.
        final PdfReader.ReaderBuilder builder = new PdfReader.ReaderBuilder(this, PdfActivity.class);
        builder.setArticleViewActivity(PdfArticleActivity.class);
        builder.setIndexActivity();
        builder.build();

        // Media previews are kept in a ".zips" folder under the app's external files directory.
        final File mediaPreviewsDir = new File(getExternalFilesDir(null), ".zips");
        MediaRepository.init(mediaPreviewsDir);
        EntryCache.initialize(this.getApplicationContext());

        return config;
    }

    @Override
    public final String getAppKey()
    {
        return AppSettings.INSTANCE.appKey;
    }

    @Override
    public final String getAppSecret()
    {
        return AppSettings.INSTANCE.appSecret;
    }

    @Override
    public final String getAppToken()
    {
        return AppSettings.INSTANCE.appToken;
    }
}
