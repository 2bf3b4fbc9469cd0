/*
 * Shares a bitmap from the PDF reader as an image. An AsyncTask shows a progress dialog, writes
 * the bitmap to a PNG in the app's external cache directory on a background thread, and then, on
 * the UI thread, opens a share chooser for the file's URI. The chooser offers ACTION_SEND targets
 * plus explicit ACTION_ATTACH_DATA intents for each activity that resolves ACTION_SENDTO with the
 * same type.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

import de.torremex.diezeit.epaper.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public final class ShareUtil {
    /**
     * Must be called on the UI thread, as AsyncTask.execute requires.
     */
    public static void shareBitmap(PdfReaderActivity activity, Bitmap bitmap) {
        (new ShareImageTask(activity, bitmap, activity.getString(R.string.pdf_share_choose_app))).execute(new Void[]{null});
    }

    private static final class ShareImageTask extends AsyncTask<Void, Void, Uri> {
        protected Bitmap bitmap;
        protected String mimeType;
        protected Activity activity;
        protected String chooserTitle;
        protected ProgressDialog progressDialog;

        public ShareImageTask(PdfReaderActivity activity, Bitmap bitmap, String title) {
            this.bitmap = bitmap;
            // Only image/png is set here, so doInBackground takes the PNG branch and the file ends
            // in .png.
            this.mimeType = "image/png";
            this.activity = activity;
            this.chooserTitle = title;
        }

        @Override
        protected final void onPreExecute() {
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setTitle(R.string.pdf_generating_page_to_share);
            this.progressDialog.show();
        }

        @Override
        protected final Uri doInBackground(Void... params) {
            Uri uriToImage = null;
            FileOutputStream os = null;
            try {
                File dir = App.getInstance().getExternalCacheDir();
                if (!dir.exists())
                    dir.mkdirs();
                // The name is a string resource, a dash and the current time in whole seconds, so
                // two shares within the same second write to the same file.
                String fileName = activity.getString(R.string.pdf_share_document_cut_name) + "-" + (System.currentTimeMillis() / 1000);
                Bitmap.CompressFormat compressFormat = null;
                if (mimeType.equalsIgnoreCase("image/jpeg")) {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    fileName += ".jpg";
                } else if (mimeType.equalsIgnoreCase("image/png")) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                    fileName += ".png";
                }
                File file = new File(dir, fileName);
                os = new FileOutputStream(file);
                // PNG is lossless, so the quality of 85 has no effect.
                bitmap.compress(compressFormat, 85, os);
                if (Build.VERSION.SDK_INT >= 24) {
                    uriToImage = FileProvider.getUriForFile(
                            activity,
                            activity.getApplicationContext().getPackageName() + ".fileprovider",
                            file
                    );
                } else {
                    uriToImage = Uri.fromFile(file);
                }
            } catch (Throwable e) {
                // Any failure is logged and leaves the result null, which makes onPostExecute skip
                // sharing.
                Log.e("i", "FAILED ImgShareTask(" + " " + this.mimeType + ": null )", e);
            } finally {
                try {
                    // os is null if the file could not be opened; the resulting exception is
                    // swallowed.
                    os.close();
                } catch (Throwable ex2) {
                }
            }
            return uriToImage;
        }

        @Override
        protected final void onPostExecute(Uri result) {
            if (this.progressDialog != null)
                this.progressDialog.dismiss();
            if (result != null) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    Intent sendToIntent = new Intent(Intent.ACTION_SENDTO);

                    sendIntent.setType(mimeType);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, result);

                    sendToIntent.setType(mimeType);
                    sendToIntent.putExtra(Intent.EXTRA_STREAM, result);

                    Intent launchIntent = Intent.createChooser(sendIntent, this.chooserTitle);

                    // Each activity that takes ACTION_SENDTO for this type becomes an explicit
                    // ACTION_ATTACH_DATA intent. With no matches the array is empty and only the
                    // SEND targets appear.
                    List<ResolveInfo> resInfo = pm.queryIntentActivities(sendToIntent, 0);
                    Intent[] extraIntents = new Intent[resInfo.size()];
                    for (int i = 0; i < resInfo.size(); i++) {
                        ResolveInfo ri = resInfo.get(i);
                        String packageName = ri.activityInfo.packageName;
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        intent.setAction(Intent.ACTION_ATTACH_DATA);
                        intent.setType(mimeType);
                        intent.putExtra(Intent.EXTRA_STREAM, result);
                        extraIntents[i] = new Intent(intent);

                    }

                    launchIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                    this.activity.startActivity(launchIntent);

                } catch (Throwable e) {
                    Log.e("i", "FAILED shareImage(" + " " + this.mimeType + ": " + result + " )", e);
                }
            }
        }
    }

    public static final int placeholder = 0;
}
