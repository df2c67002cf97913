/*
 * Updates the app in one of three ways, chosen from the launching intent. With an "apk_url" extra
 * it first gets storage permission, then downloads the APK with DownloadManager. A background
 * thread polls and shows the progress, and a completion broadcast hands the file to the installer
 * through a FileProvider. Without the extra it asks Play Core for an immediate in-app update. If
 * that can't start and the update is mandatory, it shows a button that opens the store listing;
 * otherwise it closes. The layout fields and the receiver field are shared state: setUI must run
 * before the download code uses the views.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.blinkt.openvpn.R;

import java.io.File;

public class InAppUpdateActivity extends Activity {
    /**
     * Request codes that route the permission result and the update-flow result back to this
     * activity.
     */
    private static final int REQ_PERMISSION_WRITE_EXTERNAL = 602;
    private static final int MY_APP_UPDATE_REQUEST_CODE = 701;
    /**
     * Intent extra key; when true, a missing or failed in-app update leads to the store screen
     * instead of closing.
     */
    public static final String MANDATORY_UPDATE = "is_mandatory_update";
    /**
     * Both refer to this activity and are set in onCreate before any other method runs.
     */
    Context mContext;
    Activity mActivity;
    AppUpdateManager appUpdateManager;
    RelativeLayout lytUpdateFromStore;
    RelativeLayout lytInAppUpdate;
    RelativeLayout lytDownloadingAPK;
    String updateURL;
    Button btnUpdateFromStore;
    Button btnCancelUpdate;
    boolean isMandatoryUpdate = false;
    TextView tvUpdateStatus;
    TextView tvProgress;
    // Installs the APK once downloaded; registered while the download runs.
    BroadcastReceiver onComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_update);
        mContext = this;
        mActivity = this;
        Intent intent = getIntent();
        // Any non-null value, even an empty string, selects the APK download path.
        updateURL = intent.getStringExtra("apk_url");
        isMandatoryUpdate = intent.getBooleanExtra(MANDATORY_UPDATE, false);

        if (updateURL != null) {
            setUI(updateMode.APK);
            updateAppByAPK(updateURL);
        } else {
            setUI(updateMode.IN_APP);
            checkForUpdate(mContext);
        }
    }

    /**
     * Looks up all three layouts on each call so each setter can hide the other two; exactly one
     * layout ends up visible.
     */
    private void setUI(updateMode mode) {
        lytUpdateFromStore = findViewById(R.id.lyt_update_from_store);
        lytDownloadingAPK = findViewById(R.id.lyt_downloading_apk);
        lytInAppUpdate = findViewById(R.id.lyt_in_app_update);
        switch (mode) {
            case APK:
                setDownloadApkUi();
                break;
            case STORE:
                setUpdateFromStoreUI();
                break;
            case IN_APP:
                setInAppUpdateUI();
                break;
            default:
                break;
        }
    }

    private void setInAppUpdateUI() {
        lytDownloadingAPK.setVisibility(View.GONE);
        lytUpdateFromStore.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.VISIBLE);
    }

    private void setUpdateFromStoreUI() {
        lytDownloadingAPK.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.GONE);
        lytUpdateFromStore.setVisibility(View.VISIBLE);
        TextView tvHeading = findViewById(R.id.tv_app_update_heading);
        TextView tvMessage = findViewById(R.id.tv_app_update_msg);
        // Heading and message are built by joining string resources with no separator added.
        tvHeading.setText(mContext.getString(R.string.update) + mContext.getString(R.string.app));
        tvMessage.setText(mContext.getString(R.string.app) + mContext.getString(R.string.recommends_you_to_update_to_latest_version));
        btnUpdateFromStore = findViewById(R.id.btn_update_from_store);
        btnUpdateFromStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateOnPlayStore(mContext);
            }
        });
    }

    private void setDownloadApkUi() {
        lytUpdateFromStore.setVisibility(View.GONE);
        lytInAppUpdate.setVisibility(View.GONE);
        lytDownloadingAPK.setVisibility(View.VISIBLE);
        // The status and progress views are assigned only here, so the download code depends on
        // setUI(APK) having run first, as onCreate does.
        tvUpdateStatus = findViewById(R.id.tv_update_status);
        tvProgress = findViewById(R.id.tv_progress);
        btnCancelUpdate = findViewById(R.id.btn_cancel_update);
        btnCancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void updateAppByAPK(String updateURL) {

        // Without the permission, the download starts only from onRequestPermissionsResult once it
        // is granted; until then the screen stays on the downloading layout.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_PERMISSION_WRITE_EXTERNAL);
        } else {
            downloadAndInstallAPK();
        }
    }

    private void downloadAndInstallAPK() {
        tvUpdateStatus.setText(R.string.preparing_download);
        tvProgress.setText("");
        String fileName = "dubai.apk";
        // The APK goes to a fixed name in the public Downloads folder; the same path serves as the
        // DownloadManager destination and as the File given to the installer.
        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        destination += fileName;
        final Uri uri = Uri.parse("file://" + destination);


        //Delete update file if exists
        File file = new File(destination);
        // Clears a file left at this path by an earlier run before the new download is queued.
        if (file.exists()) {
            //Delete file if exists
            file.delete();
        }
        //set downloadmanager
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateURL));
        request.setDescription("Updating your app is mandatory");
        request.setTitle(mContext.getString(R.string.app));
        //set destination
        request.setDestinationUri(uri);
        // Get download service and enqueue file
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is used both to query progress and to look up the downloaded file's MIME
        // type.
        final long downloadId = manager.enqueue(request);
        showDownloadProgress(manager, downloadId);
        //set BroadcastReceiver to install app when .apk is downloaded
        onComplete = new BroadcastReceiver() {
            // Builds a view intent whose data is the FileProvider Uri under the package name plus
            // ".provider", typed by DownloadManager's MIME type. It then unregisters itself,
            // clears the field and closes the screen.
            public void onReceive(Context ctx, Intent intent) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(FileProvider.getUriForFile(mActivity,
                        mActivity.getApplicationContext().getPackageName() + ".provider",
                        file),
                        manager.getMimeTypeForDownloadedFile(downloadId));
                // The installer runs in another process and can read the content Uri only with
                // this grant.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no activity can take the install intent, the error is logged and the screen
                // still closes below.
                try {
                    startActivity(install);
                } catch (Exception e) {
                    Log.d("INSTALL_APK", e.getMessage());
                    e.printStackTrace();
                }
                unregisterReceiver(this);
                // Clearing the field stops onDestroy from unregistering the receiver a second
                // time, which would throw.
                onComplete = null;
                finish();
            }
        };
        //register receiver for when .apk download is compete (the download service sends it)
        ContextCompat.registerReceiver(this, onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Starts a thread that queries the download by id and posts each reading to the UI thread.
     */
    private void showDownloadProgress(DownloadManager manager, long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Thread progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                // Polls twice a second until the download ends, is removed, or the screen closes.
                while (downloading && !isFinishing()) {
                    Cursor cursor = manager.query(q);
                    // An empty result means the download row no longer exists, so polling stops
                    // without a final update.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Pending, running and paused states keep the loop going; after a success or
                    // failure, one last reading is still posted before the loop exits.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // The total is unknown (0) until the download starts.
                    final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;
                    // The percentage uses a long multiply so bytes times 100 can't overflow int:
                    // 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25%.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvUpdateStatus.setText(R.string.downloading);
                            tvProgress.setText(dl_progress + "%");
                        }
                    });
                    cursor.close();
                    SystemClock.sleep(500);
                }
            }
        });
        progressThread.start();
    }

    /**
     * Opens the store app through the market: scheme; if no app handles it,
     * ActivityNotFoundException leads to the web listing instead.
     */
    private void showUpdateOnPlayStore(Context context) {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * The update query is asynchronous, so the result arrives in the success listener after this
     * method returns.
     */
    private void checkForUpdate(Context context) {
        appUpdateManager = AppUpdateManagerFactory.create(context);// Creates instance of the manager

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // An update is started only if one is available and the immediate type is allowed; a
            // flexible-only update or none takes the else branch.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    // The full-screen flow reports back through onActivityResult with
                    // MY_APP_UPDATE_REQUEST_CODE.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, MY_APP_UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // If launching fails and the update is not mandatory, the screen stays on the
                    // in-app layout.
                    if (isMandatoryUpdate) {
                        setUI(updateMode.STORE);
                    }
                    e.printStackTrace();
                }
            } else {
                // no immediate in-app update possible; a mandatory update goes through the store
                if (isMandatoryUpdate) {
                    setUI(updateMode.STORE);
                } else {
                    Toast.makeText(context, "No Update Available", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_APP_UPDATE_REQUEST_CODE) {
            // Any result other than OK, such as a cancel, is logged to Crashlytics and the update
            // is checked again. If the immediate update is still available, the flow reopens.
            if (resultCode != RESULT_OK) {
                FirebaseCrashlytics.getInstance().log("Update flow failed! Result code: " + resultCode);
                checkForUpdate(mContext);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the storage request is handled; an empty grantResults array, as from an interrupted
        // request, counts as a denial.
        switch (requestCode) {
            case REQ_PERMISSION_WRITE_EXTERNAL: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadAndInstallAPK();
                } else {
                    Toast.makeText(mContext, "Please grant permission to access FILES to proceed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A cancel before the download completes installs nothing.
        if (onComplete != null) unregisterReceiver(onComplete);
        super.onDestroy();
    }

    /**
     * Selects which of the three layouts setUI shows.
     */
    enum updateMode {
        APK, IN_APP, STORE
    }

}
