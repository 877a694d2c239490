/*
 * Runs the start screen where the user picks a picture from the camera or the gallery. It also
 * opens the folder screen, after an interstitial ad when one is loaded, and on back press shows an
 * exit dialog listing apps. Camera and gallery taps go through flyOut, which lets only one request
 * run until flyIn re-enables clicks after a cancelled result. A returned picture is decoded by
 * orignal, turned upright from its EXIF orientation, kept in ccCommanUtil.img_cut and saved as a
 * cache PNG whose path is passed to PBEFirstActivity. The exit dialog fills its list from
 * ccpoliDataBase when offline. Otherwise it clears the database, fetches a JSON list in
 * ccgettheme, and downloads icons one at a time, with ccthemedownload and ccLoadProfileImage
 * calling each other until cnt reaches cctot.
 */
package com.garralia.cuteandpaste.code;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garralia.cuteandpaste.R;
import com.garralia.cuteandpaste.ccServiceHandler;
import com.garralia.cuteandpaste.ccpoliDataBase;
import com.garralia.cuteandpaste.ccpolibackcustomlist;
import com.garralia.cuteandpaste.pbeactivities.PBEFirstActivity;
import com.garralia.cuteandpaste.pbeactivities.PBEFolderActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class ccMActivity extends Activity {
	// Name of the copy target for gallery picks, placed in external storage or the internal files
	// folder by onCreate.
	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    public static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private LinearLayout bottom_holder;
	private LinearLayout top_holder;
	private LinearLayout foldericon;
	private Animation ccanimation;
	private File ccmFileTemp;
	String ccstr1;
	String ccstr; // the camera's picture, in the app's own Pictures folder (set in onCreate)
	// Cleared by flyOut and set again by flyIn, so a second tap is ignored while a camera or
	// gallery request is open.
	private boolean ccclick_status = true;
	// JSON endpoint read by ccgettheme.
	String url = "http://catalog.example/playstore/json_file_my_app.php?id=63";
	JSONArray ccimgobj = null;
	TextView txt;
	// id, ccappname, ccimage and cclink are parallel arrays of length cctot filled by ccgettheme;
	// cnt is the index of the next icon to download.
	String[] id;
	String[] ccappname;
	String[] ccimage;
	String[] cclink;
	int cnt = 0, cctot;

	ccpolibackcustomlist ccadapter = null;
	ccpoliDataBase dataBase;
	Dialog dialog;
	ListView cclistView;
	ProgressDialog pDialog;

	Button cccctoptostart;
	Boolean ccisFirstRun;

    private InterstitialAd mInterstitialAd;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		// Request code 2 is the gallery pick. The picked content is copied into ccmFileTemp
		// because orignal needs a file path for both BitmapFactory.decodeFile and ExifInterface.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			try (InputStream inputStream = getContentResolver().openInputStream(imageReturnedIntent.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(ccmFileTemp)) {
				copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				updateImageView(orignal(ccmFileTemp.getPath()));
			} catch(Exception e) {
				Toast.makeText(this, "Image not in proper format.", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Request code 1 is the camera, which wrote its picture to ccstr through EXTRA_OUTPUT, so
		// the returned intent's data is not read.
		if (requestCode == 1 && resultCode == RESULT_OK) {
	        Bitmap	bitmap = orignal(ccstr);
			updateImageView(bitmap);
		}
		File file = new File(ccstr);
		// A gallery return with no intent, or with no file at ccstr, re-enables the pick buttons.
		if (requestCode == 2 && (imageReturnedIntent == null || !file.exists())) {
			flyIn();
		}
		// A camera return with no intent re-enables the buttons. Successful results never get here
		// with clicks still blocked, because updateImageView finishes the activity.
		if (requestCode == 1 && (imageReturnedIntent == null)) {
			flyIn();
		}
	}	
	
	private void updateImageView(Bitmap bitmap) {
		// A null bitmap means decoding failed. The screen then restarts as a fresh instance, which
		// also resets ccclick_status.
		if(bitmap!=null){
			ccCommanUtil.img_cut = bitmap;
			startActivity(new Intent(ccMActivity.this, PBEFirstActivity.class).putExtra("filePath", saveCutImage(bitmap)));
			finish();
		} else {
			startActivity(new Intent(ccMActivity.this, ccMActivity.class));
			finish();			
			Toast.makeText(this, "Image not in proper format.", Toast.LENGTH_SHORT).show();
		}
	}

	// PBEFirstActivity reads its picture from the file named in the extra "filePath"
	private String saveCutImage(Bitmap bitmap) {
		// The same cache file is overwritten on every call. Its path is returned whether or not
		// the write succeeded.
		File file = new File(getCacheDir(), "cut_image.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file.getPath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosemain);

        // The interstitial is loaded at start so it can be ready by the time the folder icon is
        // tapped.
        mInterstitialAd = new InterstitialAd(ccMActivity.this);
        mInterstitialAd.setAdUnitId(AD_UNIT_ID);
        requestNewInterstitial();

		top_holder = findViewById(R.id.camera_icon);
		top_holder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCamera();
			}
		});

		bottom_holder = findViewById(R.id.gallery_icon);
		bottom_holder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGallery();
			}
		});

		foldericon = findViewById(R.id.folder_icon);
		foldericon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // When an ad is ready, the folder screen opens only after the ad is closed, and a
                // new ad is requested at that moment. Otherwise the folder screen opens at once.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    mInterstitialAd.setAdListener(new AdListener() {

                        @Override
                        public void onAdClosed() {
                            requestNewInterstitial();
                            Intent i = new Intent(ccMActivity.this, PBEFolderActivity.class);
                            startActivity(i);
                        }
                    });
                } else{
                    Intent i = new Intent(ccMActivity.this,PBEFolderActivity.class);
                    startActivity(i);
                }
			}
		});


        NativeExpressAdView adn = findViewById(R.id.adView);

        AdRequest adRequestn = new AdRequest.Builder().addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB").build();

        adn.loadAd(adRequestn);

		// Gallery copies go to the external storage root when it is mounted, else to app-private
		// storage.
		String ccstate = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(ccstate)) {
			// We can read and write the media
			ccmFileTemp = new File(Environment.getExternalStorageDirectory(),TEMP_PHOTO_FILE_NAME);
		}else {
			// Load another directory, probably local memory
			ccmFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}

		// Read from the PREFERENCE store, defaulting to true when the key was never written.
		ccisFirstRun = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("ccisFirstRun", true);

		// Removes a picture left from an earlier run, so a file at ccstr can only come from a
		// capture made on this screen.
		ccstr = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg").getPath();
		File file = new File(ccstr);
		if (file.exists()) {
			file.delete();
		}
	}

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("474A86D084F480AD4C8D6AEB94A43ADB")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

	@Override
	protected void onResume() {
		// Drops the bitmaps held in ccCommanUtil statics, so images from an earlier edit are not
		// kept while this screen is shown.
		ccCommanUtil.background = null;
		ccCommanUtil.bitErase = null;
		ccCommanUtil.img_cut = null;
		ccCommanUtil.bitmap = null;
		super.onResume();
	}
	
	@Override
	protected void 
	onStop() {
		overridePendingTransition(0, 0); // this is used to disable animation of activity
		super.onStop();
	}

	// Both pickers pass a method name to flyOut, which resolves it by reflection in callMethod.
	public void startGallery() {
		flyOut("displayGallery");
	}

	public void startCamera() {
		flyOut("displayCamera");
	}

	// Invoked by name through callMethod
	private void displayGallery()
	{
		// Pick an image from the gallery
        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 2 is matched in onActivityResult.
        startActivityForResult(i, 2);
	}

	private void displayCamera()
	{
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the full-size picture to ccstr through a FileProvider URI. The
		// authority string must match the provider the app declares.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), new File(ccstr)));
		cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(cameraIntent, 1);
	}

	private void flyOut(String method_name)
	{
		if (ccclick_status)
		{
			ccclick_status = false;
			callMethod(method_name);
		}
	}

	/*
	 *  Finishes this activity for "finish", otherwise calls the named method if it exists
	 */
	private void callMethod(String method_name)
	{
		if(method_name.equals("finish"))
		{
			overridePendingTransition(0, 0); // this is used to disable animation of activity
			finish();
		}
		else
		{
			try
			{
				// getDeclaredMethod finds private no-argument methods of this class. Renaming
				// displayGallery or displayCamera breaks the lookup, and the empty catch hides the
				// failure.
				Method method = this.getClass().getDeclaredMethod(method_name);
				method.invoke(this);
			}
			catch (Exception e)
			{
			}
		}
	}

	// Called only when a picker returns without a result.
	private void flyIn() {
		ccclick_status = true;
	}

	// Copies in 1024-byte chunks until read returns -1. It does not close either stream, so the
	// caller owns both.
	public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] ccbuffer = new byte[1024];
        int ccbytesRead;
        while ((ccbytesRead = input.read(ccbuffer)) != -1) {
            output.write(ccbuffer, 0, ccbytesRead);
        }
    }

	// Decodes the whole file, then reads its EXIF orientation. A 4000x3000 photo tagged ROTATE_90
	// comes back as 3000x4000, and any other tag value leaves it as decoded.
	public Bitmap orignal(String ccavatar) {

		Bitmap bm = null;

		bm = BitmapFactory.decodeFile(ccavatar);
			
		// If decoding returned null, rotateImage throws and this catch returns null, which
		// updateImageView treats as a bad image. An unreadable EXIF block returns the unrotated
		// bitmap.
		try{
		ExifInterface exif = new ExifInterface(ccavatar);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			bm=ccMActivity.rotateImage(bm, 90, ccavatar);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			bm=ccMActivity.rotateImage(bm, 180, ccavatar);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			bm=ccMActivity.rotateImage(bm, 270, ccavatar);			
			break;
		default:
			break;
			}
		
		}catch(Exception e){}
		

		return bm;

	}
	
	
	// Builds a rotation matrix and copies src through it with filtering. src must not be null.
	public static Bitmap rotateImage(Bitmap src, float degree, String ccavatar) {

		// create new matrix object
		Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);

		// return new bitmap rotated using matrix
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);

	}
	
	@Override
	public void onBackPressed() {
		// Back does not leave the screen directly; only the dialog's yes button finishes the
		// activity.
		exit_dialog();
		
	}

	public void exit_dialog() {
		dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.ccexit_dialog);
		dialog.findViewById(R.id.btn_no).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.btn_yes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
		dialog.show();

		// Folder for downloaded app icons. The database stores paths built as this prefix plus
		// name plus ".png".
		ccstr1 = Environment.getExternalStorageDirectory() + "/Android/data/.2131165249/";

		dataBase = new ccpoliDataBase(ccMActivity.this);
		txt = dialog.findViewById(R.id.txt);

		File	mydir = new File(
				Environment.getExternalStorageDirectory() + "/Android/data/.2131165249/");

		if (!mydir.exists()) {
			mydir.mkdirs();
		}
		cclistView = dialog.findViewById(R.id.list);

		// The list is filled only with storage write permission, or below Android M, and with
		// external storage mounted and at least 100 MB free. Otherwise the dialog shows only its
		// buttons.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ccMActivity.this.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED)
				|| (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)){
		if (Boolean.valueOf(Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) == Boolean.FALSE) {
		} else {

			StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			// For example, 25,000 free blocks of 4096 bytes give 102,400,000 bytes, which is 97 MB
			// after integer division, so the list is skipped.
			long bytesAvailable = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
			long megAvailable = bytesAvailable / 1048576;

			if (megAvailable < 100) {
			} else {
				// counts the WIFI and MOBILE networks that are not connected
				int ccvis = 0;
				ConnectivityManager connDetector;
				connDetector = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo[] netInfo = connDetector.getAllNetworkInfo();
				for (NetworkInfo ni : netInfo) {
					if (ni.getTypeName().equalsIgnoreCase("WIFI"))
						if (!ni.isConnected()) {
							ccvis++;
						}
					if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
						if (!ni.isConnected()) {
							ccvis++;
						}
				}

				// The device counts as offline when both a WIFI and a MOBILE network report
				// disconnected, or when no network is active.
				if (ccvis >= 2 || connDetector.getActiveNetworkInfo() == null) {
					// offline: show the stored list

					Cursor ccc = dataBase.alltheme();
					if (ccc.getCount() <= 0) {

						cclistView.setVisibility(View.GONE);
						txt.setVisibility(View.VISIBLE);
						txt.setText(R.string.no_internet);

					} else {
						cclistView.setVisibility(View.VISIBLE);
						txt.setVisibility(View.GONE);
						String[] an = new String[ccc.getCount()];
						String[] li = new String[ccc.getCount()];
						// The cursor starts before the first row, so moveToNext runs before each
						// read. Column 0 holds the name and column 1 the link.
						for (int i = 0; i < ccc.getCount(); i++) {
							ccc.moveToNext();

							an[i] = ccc.getString(0);
							li[i] = ccc.getString(1);

						}

						ccadapter = new ccpolibackcustomlist(
								ccMActivity.this, an, li);
						cclistView = (ListView) dialog
								.findViewById(R.id.list);
						cclistView.setAdapter(ccadapter);

					}
					ccc.close();

				} else {

					// Online, the stored rows are cleared first, so the list is rebuilt from the
					// server response.
					dataBase.clear();
					Cursor ccz = dataBase.alltheme();
					if (ccz.getCount() <= 0) {
						cclistView.setVisibility(View.GONE);
						txt.setVisibility(View.VISIBLE);
						txt.setText(R.string.please_wait);
					}
					ccz.close();

					// The fetch runs in the background; its onPostExecute attaches the adapter and
					// starts the icon chain.
					new ccgettheme().execute();
				}

			}
		}}

	}

	// Starts one icon download per call and advances cnt. Each finished download calls back here,
	// so with cctot 3, calls at cnt 0, 1 and 2 start downloads and the fourth call does nothing.
	// When cnt is 1, the first icon has been handled and the list replaces the message. An
	// existing row for the same name is deleted first, so insertmoretheme does not add a second
	// row.
	public void ccthemedownload() {

		if (ccadapter != null) {
			ccadapter.notifyDataSetChanged();
		}

		if (cnt == 1) {
			txt.setVisibility(View.GONE);
			cclistView.setVisibility(View.VISIBLE);
		}

		if (cnt < cctot) {

			if (dataBase.checktheme(ccappname[cnt])) {
				dataBase.deletetheme(ccappname[cnt]);

				new ccLoadProfileImage(ccappname[cnt], cclink[cnt])
						.execute(ccimage[cnt]);

				cnt++;

			} else {

				new ccLoadProfileImage(ccappname[cnt], cclink[cnt])
						.execute(ccimage[cnt]);

				cnt++;

			}

		}

	}

	private class ccLoadProfileImage extends AsyncTask<String, Void, Bitmap> {

		String ccappname = "";
		String cclink = "";

		public ccLoadProfileImage(String ccappname, String cclink)
		{
			this.ccappname = ccappname;
			this.cclink = cclink;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Bitmap doInBackground(String... ccurls) {
			// Only the first URL is used; any failure returns a null bitmap.
			String ccurldisplay = ccurls[0];
			Bitmap ccmIcon11 = null;
			try (InputStream in = new URL(ccurldisplay).openStream()) {
				ccmIcon11 = BitmapFactory.decodeStream(in);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return ccmIcon11;

		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// An IOException, including a name rejected by themeFile, ends the chain because
			// ccthemedownload is not called again.
			try (OutputStream outStream = new FileOutputStream(themeFile(ccappname))) {

				result.compress(Bitmap.CompressFormat.PNG, 100, outStream);

				System.gc();
				// The row stores the icon's path under ccstr1.
				dataBase.insertmoretheme(ccappname, cclink, ccstr1
						+ ccappname + ".png");

				ccthemedownload();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				// an icon that did not download or decode is skipped; the next one is fetched
				ccthemedownload();
			}

		}

		/**
		 * Keeps icon files inside ccstr1: the file's canonical path must start with the folder's
		 * canonical path plus a separator. A name such as "../x" resolves outside the folder and
		 * is rejected.
		 */
		private File themeFile(String name) throws FileNotFoundException {
			File dir = new File(ccstr1);
			File f = new File(dir, name + ".png");
			try {
				String base = dir.getCanonicalPath() + File.separator;
				if (f.getCanonicalPath().startsWith(base)) {
					return f;
				}
			} catch (IOException e) {
			}
			throw new FileNotFoundException(f.getPath());
		}
	}

	private class ccgettheme extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			ccServiceHandler sh = new ccServiceHandler();
			String jsonStr = sh.makeServiceCall(url, 1);
			if (jsonStr != null) {
				try {

					JSONObject jsonObj = new JSONObject(jsonStr);

					// Each entry needs the keys id, appname, image and link. A missing key throws,
					// and the empty catch leaves the arrays partly filled.
					ccimgobj = jsonObj.getJSONArray("Photo Background Editor Back");
					cctot = ccimgobj.length();
					id = new String[cctot];
					ccappname = new String[cctot];
					ccimage = new String[cctot];
					cclink = new String[cctot];

					for (int i = 0; i < cctot; i++) {
						JSONObject c = ccimgobj.getJSONObject(i);
						id[i] = c.getString("id");
						ccappname[i] = c.getString("appname");
						ccimage[i] = c.getString("image");
						cclink[i] = c.getString("link");

					}

				} catch (JSONException e) {

				}

			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// The adapter shows the name and link arrays. cnt is reset so the chain starts at
				// the first entry, and a null ccappname, meaning no usable response, shows an
				// error text.
				ccadapter = new ccpolibackcustomlist(ccMActivity.this,
						ccappname, cclink);

				cclistView = dialog.findViewById(R.id.list);
				cclistView.setAdapter(ccadapter);
				cnt = 0;

				ccthemedownload();
				if (ccappname == null) txt.setText(R.string.something_went_wrong);

			} catch (Exception e) {
			}

		}

	}

}
