/*
 * Exposes to React Native JavaScript a native module, registered as SendIntentAndroid, that opens
 * Android share sheets, browsers and the downloads view through intents. Each bridge method builds
 * an intent and checks it with resolveActivity, returning silently when no activity can handle it.
 * Otherwise it starts the intent from the application context on the UI queue thread, with
 * FLAG_ACTIVITY_NEW_TASK. Images are turned into a content URI before sharing: a base64 string is
 * inserted into MediaStore, a remote URL is downloaded and written as a PNG served by
 * FileProvider, and a local path goes straight through FileProvider. Text sharing adds an extra
 * chooser entry handled by the nested clipboard activity.
 */
package com.melritor.RNSendIntent;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Stateless apart from the context it is built with; every share or open method stands alone and
 * can be called in any order.
 */
public class RNSendIntent extends ReactContextBaseJavaModule {

    private static final String TAG = "RNSendIntent";

    /**
     * Kept as the application context, not an Activity, which is why every started intent carries
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final ReactApplicationContext reactContext;

    /**
     * MIME types exported to JavaScript through getConstants, so both sides use the same strings.
     */
    private static final String TEXT_PLAIN = "text/plain";
    private static final String TEXT_HTML = "text/html";

    /**
     * Read by React Native when the module is set up, so JavaScript sees TEXT_PLAIN and TEXT_HTML
     * as fields on the module object.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("TEXT_PLAIN", TEXT_PLAIN);
        constants.put("TEXT_HTML", TEXT_HTML);
        return constants;
    }

    public RNSendIntent(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to look up this module; changing it breaks every caller.
        return "SendIntentAndroid";
    }

    /**
     * Wraps a plain-text ACTION_SEND in a system chooser and returns the chooser. The subject
     * argument is accepted but does not reach the intent.
     */
    private Intent getSendIntent(String text, String chooserDialogTitle, final String subject) {
        final Context context = getCurrentActivity();

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType(TEXT_PLAIN);

        final List<LabeledIntent> labeledIntents = new ArrayList<>();

        // With no current Activity the chooser gets an empty extra-intents array, so only the
        // system share targets appear.
        if (context != null) {
            final Intent copyIntent = new Intent(context, ShareToClipboardActivity.class);
            copyIntent.putExtra(Intent.EXTRA_TEXT, text);
            copyIntent.setAction(Intent.ACTION_SEND);
            copyIntent.setPackage(context.getPackageName());
            copyIntent.setType(TEXT_PLAIN);

            // LabeledIntent makes the in-app copy target show in the chooser under the "Copy To
            // Clipboard" label, beside the apps that handle the send.
            final LabeledIntent copyLabeledIntent = new LabeledIntent(copyIntent, context.getPackageName(), "Copy To Clipboard", 0);
            labeledIntents.add(copyLabeledIntent);
        }

        // EXTRA_INITIAL_INTENTS takes an array, so the list of zero or one entries is converted
        // here.
        final LabeledIntent[] extraIntents = labeledIntents.toArray( new LabeledIntent[ labeledIntents.size() ]);
        final Intent shareIntent = Intent.createChooser(sendIntent, chooserDialogTitle);
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return shareIntent;
    }

    /**
     * Returns null when the view's drawable is not a BitmapDrawable or the file write throws
     * IOException. Otherwise it returns a content URI for a fresh PNG copy of the bitmap.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Uri bitmapUri = null;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();

            try {
                // The name is share_image_ followed by the current epoch milliseconds, so repeated
                // shares create separate files, and none of them are deleted here.
                File file =  new File(reactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                // The authority is the package name plus ".provider". FileProvider requires it to
                // match a provider declared for the app, and the shared file's directory must be
                // one of that provider's configured paths.
                bitmapUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmapUri;
    }

    /**
     * Shows the text chooser built by getSendIntent; setting the flag again leaves it unchanged.
     */
    @ReactMethod
    public void send(String text, String chooserDialogTitle, final String subject) {
        final Intent sendIntent = getSendIntent(text, chooserDialogTitle, subject);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A chooser intent normally resolves, so this early return only matters on devices with no
        // chooser activity.
        if (sendIntent.resolveActivity(reactContext.getPackageManager()) == null)
            return;

        reactContext.runOnUiQueueThread(new Runnable() {
          @Override
          public void run() {
              reactContext.startActivity(sendIntent);
          }
        });
    }

    /**
     * Opens the URL in one of two fixed browser packages, picked by the boolean flag. Because
     * setPackage restricts the match to that package, the call does nothing when that browser is
     * not installed. Unboxing a null flag would throw before the intent is built.
     */
    @ReactMethod
    public void forceOpenExternalURL(String externalUrl, Boolean cloud9Friendly) {
        Uri webpage = Uri.parse(externalUrl);
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webIntent.setPackage(cloud9Friendly ? "com.amazon.cloud9" : "com.android.chrome");

        if (webIntent.resolveActivity(reactContext.getPackageManager()) == null)
            return;

        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                reactContext.startActivity(webIntent);
            }
        });
    }

    /**
     * Unlike forceOpenExternalURL, no package is set, so any app registered for the URL's scheme
     * can take it.
     */
    @ReactMethod
    public void forceOpenInternalURL(String internalUrl) {
        Uri webpage = Uri.parse(internalUrl);
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (webIntent.resolveActivity(reactContext.getPackageManager()) == null)
            return;

        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                reactContext.startActivity(webIntent);
            }
        });
    }

    /**
     * Opens the system downloads list, if the device provides an activity for
     * ACTION_VIEW_DOWNLOADS.
     */
    @ReactMethod
    public void openDownloadsFolder() {
        final Intent openDownloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        openDownloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (openDownloadsIntent.resolveActivity(reactContext.getPackageManager()) == null)
            return;

        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                reactContext.startActivity(openDownloadsIntent);
            }
        });
    }

    /**
     * The work is posted to the main looper because the ProgressDialog needs the UI thread and an
     * Activity window. The dialog therefore depends on a current Activity existing when the call
     * arrives.
     */
    @ReactMethod
    public void sendImageWithBase64(final String base64, final String title) {
        final Activity currentActivity = getCurrentActivity();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            final ProgressDialog dialog = new ProgressDialog(currentActivity);
            dialog.setMessage("Loading image...");
            dialog.setCancelable(false);
            dialog.setInverseBackgroundForced(false);
            dialog.show();

            // Decoding and the MediaStore insert run on the main thread while the dialog is
            // showing.
            Bitmap bitmap = ImageBase64.decodeBase64(base64, reactContext);

            // Store the bitmap in MediaStore to get a content URI that can be shared
            final String url = MediaStore.Images.Media.insertImage(reactContext.getContentResolver(), bitmap, "Padlet exported as image", null);
            // insertImage returns null when the image cannot be stored. In that case only the
            // dialog is hidden and JavaScript gets no signal.
            if (url != null) {
                final Uri bitmapUri = Uri.parse(url);
                final Intent shareImageIntent = new Intent();
                shareImageIntent.setAction(Intent.ACTION_SEND);
                shareImageIntent.putExtra(Intent.EXTRA_TITLE, title);
                shareImageIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                shareImageIntent.setType("image/*");
                shareImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (shareImageIntent.resolveActivity(reactContext.getPackageManager()) != null) {
                    reactContext.runOnUiQueueThread(new Runnable() {
                        @Override
                        public void run() {
                            reactContext.startActivity(shareImageIntent);
                        }
                    });
                }
                dialog.hide();
                // Asks the runtime to collect garbage once the share has been queued, since the
                // decoded bitmap is no longer needed here.
                System.gc();
            } else{
                dialog.hide();
            }
        });
    }

    /**
     * Downloads the image at uri with the given headers, then shares it through getLocalBitmapUri.
     * The OkHttp client is built on the calling thread, while the dialog and download start on the
     * main thread.
     */
    @ReactMethod
    public void sendImageWithUri(final String uri, final ReadableMap headers, final String title) {
        final Activity currentActivity = getCurrentActivity();
        // As a network interceptor it runs for every request that reaches the network, including
        // each redirect hop, so the headers are re-added each time.
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            ReadableMapKeySetIterator iterator = headers.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                ReadableType readableType = headers.getType(key);
                // Header values must be strings. For example, {"X-Flag": true, "X-Count": 3} sends
                // "true" and "3". Null, map and array values are skipped.
                if (readableType == ReadableType.Boolean) {
                    builder.addHeader(key, String.valueOf(headers.getBoolean(key)));
                } else if (readableType == ReadableType.String) {
                    builder.addHeader(key, headers.getString(key));
                } else if (readableType == ReadableType.Number) {
                    // getInt truncates, so a fractional number such as 2.7 is sent as 2.
                    builder.addHeader(key, String.valueOf(headers.getInt(key)));
                }
            }
            return chain.proceed(builder.build());
        }).build();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            final ProgressDialog dialog = new ProgressDialog(currentActivity);
            dialog.setMessage("Loading image...");
            dialog.setCancelable(false);
            dialog.setInverseBackgroundForced(false);
            dialog.show();

            // An off-screen ImageView serves only as Picasso's load target, so that
            // getLocalBitmapUri can read the loaded bitmap back from it.
            final ImageView imageView = new ImageView(reactContext);

            // A new Picasso instance is built per call so that this call's header-adding client
            // does the download; it is shut down once the load has ended.
            final Picasso picasso = new Picasso.Builder(reactContext).downloader(new OkHttp3Downloader(client)).build();
            // Picasso delivers onSuccess and onError on the main thread. That is what lets the
            // dialog and Toast calls inside them touch the UI directly.
            picasso.load(uri).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    // The bitmap is written to disk before shutdown, so the file exists even if
                    // Picasso later releases its cache.
                    Uri bitmapUri = getLocalBitmapUri(imageView);
                    picasso.shutdown();
                    if (bitmapUri != null) {
                        final Intent shareImageIntent = new Intent();
                        shareImageIntent.setAction(Intent.ACTION_SEND);
                        shareImageIntent.putExtra(Intent.EXTRA_TITLE, title);
                        shareImageIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                        shareImageIntent.setType("image/*");
                        shareImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Every exit path hides the dialog; it is not cancelable, so it would
                        // otherwise stay on screen.
                        if (shareImageIntent.resolveActivity(reactContext.getPackageManager()) == null) {
                            dialog.hide();
                            return;
                        }

                        reactContext.runOnUiQueueThread(new Runnable() {
                            @Override
                            public void run() {
                                reactContext.startActivity(shareImageIntent);
                                // Hidden only after startActivity has been issued, so the dialog
                                // covers the gap until the share sheet appears.
                                dialog.hide();
                            }
                        });
                    } else {
                        dialog.hide();
                        Toast.makeText(reactContext, "No image", Toast.LENGTH_SHORT).show();
                    }
                }

                // Covers failed downloads, including ones rejected because of the supplied
                // headers; the user sees a short Toast and JavaScript gets nothing.
                @Override
                public void onError(Exception e) {
                    picasso.shutdown();
                    dialog.hide();
                    Toast.makeText(reactContext, "Couldn't get image", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Returns the application context, the same object as reactContext; both names are used for
     * FileProvider and permission grants.
     */
    public Context getContext(){
        return getReactApplicationContext();
    }

    /**
     * Shares an existing image file without copying it. The path must fall under a FileProvider
     * root, or getUriForFile throws and the exception reaches the bridge.
     */
    @ReactMethod
    public void sendImageWithLocalPath(String localPath, String title) {
        Uri bitmapUri = null;
        final Intent shareImageIntent = new Intent();
        final File file = new File(localPath);
        bitmapUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);

        // Allow necessary apps to access file uri
        List<ResolveInfo> resInfoList = getContext()
                .getPackageManager()
                .queryIntentActivities(shareImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Each package that resolves the queried intent receives a persistent read and write grant
        // on the URI.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getContext().grantUriPermission(packageName, bitmapUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        shareImageIntent.setAction(Intent.ACTION_SEND);
        shareImageIntent.setData(bitmapUri);
        shareImageIntent.putExtra(Intent.EXTRA_TITLE, title);
        shareImageIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
        shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareImageIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareImageIntent.setType("image/*");
        shareImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (shareImageIntent.resolveActivity(reactContext.getPackageManager()) == null) {
            return;
        }

        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                reactContext.startActivity(shareImageIntent);
            }
        });
    }

    /**
     * Any exception from the helper, such as one from getUriForFile, is caught and dropped here,
     * so JavaScript sees neither an error nor a result.
     */
    @ReactMethod
    public void sendPdfWithLocalPath(String localPath, String title) {
        // Calls the helper directly; because the helper is also a ReactMethod, calling it from
        // JavaScript bypasses this catch.
        try {
            sendPdfWithLocalPathHelper(localPath, title);
        } catch (Exception e) {

        }
    }

    /**
     * Follows the same steps as sendImageWithLocalPath, but with the application/pdf type.
     */
    @ReactMethod
    public void sendPdfWithLocalPathHelper(String localPath, String title) {
        Uri pdfUri = null;
        final Intent sharePdfIntent = new Intent();
        final File file = new File(localPath);
        pdfUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);

        // Allow necessary apps to access file uri
        List<ResolveInfo> resInfoList = getContext()
                .getPackageManager()
                .queryIntentActivities(sharePdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getContext().grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        sharePdfIntent.setAction(Intent.ACTION_SEND);
        sharePdfIntent.setData(pdfUri);
        sharePdfIntent.putExtra(Intent.EXTRA_TITLE, title);
        sharePdfIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
        sharePdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharePdfIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sharePdfIntent.setType("application/pdf");
        sharePdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (sharePdfIntent.resolveActivity(reactContext.getPackageManager()) == null) {
            return;
        }

        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                reactContext.startActivity(sharePdfIntent);
            }
        });
    }

    /**
     * Receives the plain-text ACTION_SEND that getSendIntent adds to the chooser, and copies its
     * text to the clipboard.
     */
    public static class ShareToClipboardActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getCharSequenceExtra reads the String that getSendIntent put under EXTRA_TEXT, since
            // String is a CharSequence.
            final CharSequence text = this.getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
            final ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clip);
            // Finishes straight away in onCreate, so the user returns to the previous screen
            // without seeing this activity.
            this.finish();
        }
    }

}
