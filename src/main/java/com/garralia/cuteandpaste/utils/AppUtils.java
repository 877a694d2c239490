/*
 * Gathers the helpers the screens share around one Activity: each instance keeps that activity, a
 * Retrofit client for the app's server and one reusable progress dialog, while serverUrl and
 * artEffectsUrl are static and so shared by every instance. Folder getters create their folder on
 * each call and return its path with a trailing slash, all under the app's external files folder.
 * Items at or above FREE_ITEMS are unlocked per day through one preference string that unlockItem
 * writes and isUnlocked reads. Tool screens open their input with loadToolImage and write their
 * output with saveToolResult, which writes off the main thread.
 */
package com.garralia.cuteandpaste.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garralia.cuteandpaste.Application;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.settings.AppConstants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.orm.SugarRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.HttpUrl;
import pbedbmodel.AppAdData;
import pbedbmodel.SavedAdData;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Helpers the screens share: folders, files, messages, progress, unlocks and the app's server. */
public class AppUtils {
    private static final String TAG = "AppUtils";
    /** The address of the app's ad-settings server (the server_url setting). */
    public static String serverUrl;
    /** The address of the art service's effect list. */
    public static String artEffectsUrl;

    /**
     * The screen every instance method reads strings, preferences, folders and services from, and
     * that dialogs and toasts attach to.
     */
    private final Activity activity;
    public ApiService apiService;
    /**
     * Created on the first showProgress and reused, so one instance shows at most one dialog;
     * release drops it.
     */
    public ProgressDialog progressDialog;

    public AppUtils(Activity activity) {
        this.activity = activity;
        // serverUrl is static, so the string resource is read only while serverUrl is still null,
        // normally by the first instance of the process.
        if (serverUrl == null) {
            serverUrl = fetchServerUrl();
        }
        // Resolving "/" keeps only the scheme, host and port, since Retrofit needs a base ending
        // in a slash; every ApiService method takes its full address through @Url, so the base
        // matters only for relative addresses, and an unparsable serverUrl falls back to a
        // localhost base so the builder does not fail. Callbacks are posted to the main looper.
        apiService = new Retrofit.Builder()
                .baseUrl(isValidUrl(serverUrl) ? HttpUrl.parse(serverUrl).resolve("/").toString() : "http://localhost/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build().create(ApiService.class);
    }

    public String fetchServerUrl() {
        return activity.getString(R.string.server_url);
    }

    /**
     * HttpUrl.parse returns null for text it can't read as an http or https address, so null,
     * empty and other-scheme strings are rejected.
     */
    public static boolean isValidUrl(String url) {
        return url != null && HttpUrl.parse(url) != null;
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * A full-width banner size in dp, 50 high: a 1080 px wide screen at density 3 gives 360 x 50.
     */
    public static AdSize getAdSize(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        return new AdSize((int) (activity.getResources().getDisplayMetrics().widthPixels / density), 50);
    }

    public void loadBannerAd(Activity activity, ViewGroup container, String screen) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(activity.getString(R.string.banner_google));
        adView.setAdSize(getAdSize(activity));
        container.addView(adView);
        adView.loadAd(buildAdRequest());
    }

    /**
     * Copies recycle_ad from the saved ad-settings row into the shared
     * AppConstants.recycleAdCount; with no row, or a value that isn't a whole number, the count
     * keeps what it had (3 at start).
     */
    public void setupAds() {
        SavedAdData saved = getSavedAdData();
        if (saved != null) {
            AppConstants.recycleAdCount = parseOr(saved.recycle_ad, AppConstants.recycleAdCount);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for text such as "3.5" or
     * "", so all of these give the fallback.
     */
    private static int parseOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
    }

    public static String getConfigValue(String key) {
        return Application.config.getString(key);
    }

    /**
     * The Sugar row with id 1 is the single ad-settings record; setupAds treats null as no saved
     * settings.
     */
    public SavedAdData getSavedAdData() {
        return SugarRecord.findById(SavedAdData.class, 1);
    }

    public AppAdData getSavedAppAdData() {
        return SugarRecord.findById(AppAdData.class, 1);
    }

    /**
     * False when there is no ConnectivityManager, no active network, or an active network that is
     * not connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** Shows the message over the given view's screen (as a toast: there is no snackbar library). */
    public void showSnackbar(View view, String message) {
        Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing while the activity is finishing, so no dialog is opened over a closing screen.
     * The dialog ignores back and outside taps; only hideProgress or release closes it, and a
     * second call just changes the message of the dialog already shown.
     */
    public void showProgress(String message) {
        if (activity.isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Call when the screen goes away; dropping the dialog makes the next showProgress build a
     * fresh one.
     */
    public void release() {
        hideProgress();
        progressDialog = null;
    }

    /** Analytics stand-in: the screen name is only logged. */
    public void logScreen(String screenName) {
        Log.d(TAG, "screen: " + screenName);
    }

    public void showEmptyState(Activity activity, View container, String screen) {
        View empty = container.findViewById(R.id.ll_nofav);
        if (empty != null) {
            empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The app-specific external files folder, with a trailing slash so names can be appended
     * directly.
     */
    public String getRootPath() {
        return activity.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    public String getStoragePath() {
        return folder(getRootPath() + AppConstants.APP_FOLDER + "/");
    }

    public String getSaveDirectory() {
        return folder(getStoragePath() + "Saved/");
    }

    public String getTempDirectory() {
        return folder(getStoragePath() + "Temp/");
    }

    public String getOutputDirectory() {
        return folder(getStoragePath() + "Output/");
    }

    /**
     * mkdirs runs on every call and its result is ignored: an existing folder is fine, and a
     * failure only shows later when a file is written there.
     */
    private static String folder(String path) {
        new File(path).mkdirs();
        return path;
    }

    /** The files in the folder, by name; empty when there are none. */
    public ArrayList<String> getFileList(String dir) {
        ArrayList<String> paths = new ArrayList<>();
        // listFiles gives null when the folder is missing or isn't a folder, which yields the
        // empty list; subfolders are skipped below.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        // Sorted as whole-path strings, so within one folder "10.png" comes before "2.png".
        Collections.sort(paths);
        return paths;
    }

    /** The pictures the final editor saved (PBE_&lt;seconds&gt;.png); tool outputs share the folder. */
    public ArrayList<String> filterImages(List<String> paths) {
        ArrayList<String> images = new ArrayList<>();
        for (String path : paths) {
            // Both the name prefix and the extension must match; the extension test ignores case.
            if (new File(path).getName().startsWith("PBE_") && isImage(path)) {
                images.add(path);
            }
        }
        return images;
    }

    public ArrayList<String> getTextureFiles(String dir) {
        ArrayList<String> images = new ArrayList<>();
        for (String path : getFileList(dir)) {
            if (isImage(path)) {
                images.add(path);
            }
        }
        return images;
    }

    /**
     * Decides by extension only, in any case: "A.PNG" counts, a PNG saved without an extension
     * doesn't.
     */
    private static boolean isImage(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    /** The image to work on: the given file when it exists, else null. */
    public String getImagePath(String imagePath, String fileName) {
        return imagePath != null && new File(imagePath).isFile() ? imagePath : null;
    }

    public String getCurrentDate() {
        // The device's local date as yyyy-MM-dd; unlocks are stored with it, so they lapse as soon
        // as this text changes.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public boolean isUnlocked(int position) {
        return isUnlocked(String.valueOf(position));
    }

    /**
     * Items below FREE_ITEMS are free; another is unlocked for the day a rewarded video was
     * watched for it, as recorded under UNLOCKED_PREFS ("3#5,&lt;date&gt;").
     */
    public boolean isUnlocked(String id) {
        // A non-numeric id parses to FREE_ITEMS itself, so it is never free and must be in today's
        // list; "2" is free, "3" is looked up.
        if (parseOr(id, AppConstants.FREE_ITEMS) < AppConstants.FREE_ITEMS) {
            return true;
        }
        String ids = todaysUnlocks();
        // Whole ids must match as text: with "3#15" stored, neither "5" nor "03" is unlocked.
        return ids != null && Arrays.asList(ids.split("#")).contains(id);
    }

    public void unlockItem(int position) {
        unlockItem(String.valueOf(position));
    }

    public void unlockItem(String id) {
        String ids = todaysUnlocks();
        // Appends to today's list, or starts a new one when the stored date isn't today, so
        // "3#5,<old date>" becomes "7,<today>" after unlocking 7; the same id may be stored twice.
        // apply writes to disk in the background, but later reads see the new value at once.
        unlockPrefs().edit().putString(AppConstants.UNLOCKED_PREFS,
                (ids == null ? id : ids + "#" + id) + "," + getCurrentDate()).apply();
    }

    /** The ids recorded under UNLOCKED_PREFS today, or null when there are none. */
    private String todaysUnlocks() {
        // With nothing stored the split gives one empty piece, and any length other than 2 means
        // no unlocks.
        String[] saved = unlockPrefs().getString(AppConstants.UNLOCKED_PREFS, "").split(",");
        return saved.length == 2 && saved[1].equals(getCurrentDate()) ? saved[0] : null;
    }

    private SharedPreferences unlockPrefs() {
        return activity.getSharedPreferences(AppConstants.UNLOCKED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Draws the view as it is now into a new ARGB bitmap; width and height must be above zero,
     * since createBitmap rejects zero sizes, so the view has to be laid out first.
     */
    public static Bitmap captureView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap getBitmapFromView(View view) {
        return captureView(view, view.getWidth(), view.getHeight());
    }

    /** A tool's image (AppConstants.imagePath); when it can't be read, the tool shows image_invalid, finishes, and gets null. */
    public Bitmap loadToolImage() {
        // decodeFile returns null for a missing or unreadable file; out-of-memory is caught too,
        // so a picture too large to decode ends the same way.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(AppConstants.imagePath);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            showToast(activity.getString(R.string.image_invalid));
            // The screen is closed but this method still returns, so the caller must stop when it
            // gets null.
            activity.finish();
        }
        return bitmap;
    }

    /**
     * Writes a tool's result as the output file of the save folder off the main thread, then
     * hands it to onSaved on the main thread; the caller keeps the returned observer to dispose.
     */
    public DisposableObserver<Bitmap> saveToolResult(Bitmap result, Consumer<Bitmap> onSaved) {
        // Shown on the calling thread, which must be the main thread; both onNext and onError hide
        // it again.
        showProgress(activity.getString(R.string.please_wait));
        DisposableObserver<Bitmap> observer = new DisposableObserver<Bitmap>() {
            @Override
            public void onNext(Bitmap bitmap) {
                hideProgress();
                onSaved.accept(bitmap);
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                showToast(activity.getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
        // Only the file write runs on the io scheduler; the result comes back on the main thread,
        // where the dialog and onSaved are touched.
        Observable.just(result)
                .map(bitmap -> {
                    // Always the same name, so each save overwrites the previous output.png in the
                    // save folder.
                    File file = new File(getSaveDirectory(), AppConstants.outputFileName + ".png");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality 100 is ignored; an IOException from the
                        // stream reaches onError and shows a toast.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    return bitmap;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        // Disposing it stops the callbacks, for instance when the screen closes before the write
        // ends.
        return observer;
    }

    /** A file path for the picture at the Uri; a content Uri is copied into the cache first. */
    public static String getFilePathFromUri(Context context, Uri uri) throws Exception {
        // A file Uri already names a path, so nothing is copied.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Every content Uri gets a new cache file named by the current time in ms; these copies
        // are not removed here.
        File out = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB blocks until read returns -1 at the end of the stream.
            while ((len = in.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }
        return out.getAbsolutePath();
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Whitespace-only text such as "  " counts as empty.
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }
}
