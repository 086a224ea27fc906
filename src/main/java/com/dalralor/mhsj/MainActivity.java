/*
 * Runs the launch screen that puts the game's resource files in place and then opens GameActivity.
 * onCreate builds the views and registers LocalHandler with JniHelp. onStart either unpacks a
 * resource zip bundled in the assets (InstallTask) or asks SdkProxy for a version check, whose
 * result comes back to that handler. A passed check leads to onVersionCheckOk, which fetches an
 * '&'-separated resource descriptor and compares its checksum with the one stored in preferences.
 * The outcome is one of three: go straight to native package preparation, download, verify and
 * unzip a full resource zip, or download meta.xml for an incremental update. The AsyncTasks and
 * the handler share the view fields, mResMD5 and two preference entries, and the handler opens
 * GameActivity on kResourcePackageDone.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalralor.logger.Logger;
import com.dalralor.mhsj.lib.R;
import com.dalralor.statistics.DalralorMobileSdk;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;
import com.dalralor.utils.ScaleUtil;
import com.dalralor.views.ImagesPlayView;
import com.dalralor.views.ProgressView;
import com.dalralor.views.SplashView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * A single live instance is kept in a static field so other code can reach it through theActivity;
 * all UI work below happens on the main thread, either in AsyncTask callbacks or in LocalHandler.
 */
public class MainActivity extends Activity {
    static {
        // onCreate calls JniHelp's native methods, so the native library is loaded with the class.
        System.loadLibrary("game");
    }

    private SplashView mSplashView;
    private FrameLayout mBackLayout;
    private ProgressView mProgressView;
    /**
     * Message codes handled by LocalHandler. For the build and incremental progress codes, arg1
     * and arg2 are read as current and total. kIncrementalUpdateDownloaded carries a byte count in
     * arg1, and kDefragProgress carries a percentage in arg1.
     */
    private static final int kBuildPackageStart = 1000;
    private static final int kBuildPackageProgress = 1001;
    private static final int kBuildPackageEnd = 1002;
    private static final int kIncrementalUpdateStart = 1010;
    private static final int kIncrementalUpdateProgress = 1011;
    private static final int kIncrementalUpdateDownloaded = 1012;
    private static final int kIncrementalUpdateEnd = 1013;
    private static final int kDefragStart = 1020;
    private static final int kDefragProgress = 1021;
    private static final int kDefragEnd = 1022;
    private static final int kResourcePackageDone = 1030;
    private ProgressBar mLoadResProgressBar;
    private TextView mLoadTextView;
    private FrameLayout mBottomLayout;
    /**
     * Filled from the descriptor string by onGetResourceVersion. mResMD5 is also seeded in
     * onCreate from the bundled meta-data or the stored checksum. It is the value written to
     * preferences after an install or an incremental update finishes.
     */
    private String mResUrl;
    private String mResMetaUrl;
    private String mResMD5;
    /**
     * Created in onCreate with the pattern #0.00, so 7.5 prints as 7.50 and 0.333 as 0.33; used by
     * the download and verify progress texts.
     */
    private DecimalFormat mPercentDF;
    /**
     * Keys in this activity's own preferences: the checksum of the resources now on disk, and
     * whether a resource zip has been unpacked.
     */
    private static final String ASSETS_MD5_KEY = "ASSETS_MD5";
    private static final String DOWNLOADED_KEY = "DOWNLOADED";
    /**
     * Assigned as the last step of onCreate, so theActivity returns null before that point.
     */
    private static MainActivity instance;
    private ImagesPlayView mImagesPlayView;
    private Handler mHandler;
    private final Logger logger = Logger.getLogger(MainActivity.class);

    /**
     * Built with the no-argument Handler constructor in onCreate, so it runs on the main thread's
     * Looper. It holds the activity only through a WeakReference, so queued messages do not keep a
     * finished activity reachable.
     */
    private static class LocalHandler extends Handler {
        private WeakReference<MainActivity> self;
        /**
         * Byte total of the current incremental update. It is reset on kIncrementalUpdateStart and
         * summed from kIncrementalUpdateDownloaded, then shown in KB by integer division, so
         * 3,500,000 bytes reads as 3417KB.
         */
        private int mDownloaded;

        LocalHandler(MainActivity activity) {
            self = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            MainActivity activity = self.get();
            switch (msg.what) {
            case kBuildPackageStart:
                activity.setImageLayoutVisible();
                activity.logger.debug("build package started ...");
                activity.mLoadTextView.setText("正在转换资源包...");
                break;
            case kBuildPackageProgress:
                activity.logger.debug("build package progress " + msg.arg1 + "/" + msg.arg2);
                // Multiplying before dividing keeps integer precision: 3 of 12 gives 300 / 12 =
                // 25, whereas dividing first would give 0.
                activity.mLoadResProgressBar.setProgress(msg.arg1 * 100 / msg.arg2);
                break;
            case kBuildPackageEnd:
                activity.logger.debug("build package done.");
                activity.mLoadResProgressBar.setProgress(100);
                break;
            case kIncrementalUpdateStart:
                activity.logger.debug("incremental update started ...");
                activity.setImageLayoutVisible();
                mDownloaded = 0;
                activity.mLoadTextView.setText("正在努力更新资源中...");
                activity.mLoadResProgressBar.setProgress(0);
                break;
            case kIncrementalUpdateProgress:
                activity.logger.debug("incremental update progress: " + msg.arg1 + "/" + msg.arg2 + " downloaded: " + mDownloaded/1024 + "KB");
                activity.mLoadTextView.setText("正在努力更新资源中 " +
                                                 msg.arg1 + "/" + msg.arg2 +
                                                 "   已更新：" + mDownloaded/1024 + "KB");
                // Same arithmetic as the build progress; the text above shows the raw counts
                // alongside the KB total collected so far.
                activity.mLoadResProgressBar.setProgress(msg.arg1 * 100 / msg.arg2);
                break;
            case kIncrementalUpdateDownloaded:
                activity.logger.debug("incremental update downloaded: " + msg.arg1);
                mDownloaded += msg.arg1;
                break;
            case kIncrementalUpdateEnd:
                activity.logger.debug("incremental update done.");
                activity.logger.debug("set assets md5 = " + activity.mResMD5);
                // Recording the remote checksum here means the next onGetResourceVersion finds the
                // local and remote checksums equal, and goes straight to native preparation
                // without an update.
                activity.setAssetsMd5(activity.mResMD5);
                activity.mLoadResProgressBar.setProgress(100);
                activity.mLoadTextView.setText("更新资源完成，共下载 " + (mDownloaded/1024) + "KB");
                break;
            case kDefragStart:
                activity.setImageLayoutVisible();
                activity.logger.debug("defrag started ...");
                activity.mLoadResProgressBar.setProgress(0);
                activity.mLoadTextView.setText("正在整理资源...");
                break;
            case kDefragProgress:
                activity.logger.debug("defrag progress: " + msg.arg1);
                // Defrag progress already arrives as a percentage of the bar's 0 to 100 range, so
                // it is used as it is.
                activity.mLoadResProgressBar.setProgress(msg.arg1);
                break;
            case kDefragEnd:
                activity.logger.debug("defrag done.");
                activity.mLoadResProgressBar.setProgress(100);
                break;
            case kResourcePackageDone:
                activity.logger.debug("package prepared, jump to game activity now");
                activity.jumpToGameActivity();
                break;
            case Sdk.kCheckVersion:
                // version check finished
                activity.logger.debug("check version done");
                // A newer app version ends the process right here. Any other result continues with
                // the resource descriptor fetch.
                if (msg.arg1 == Sdk.kNewVersionAvailable) {
                    activity.logger.debug("new version available");
                    activity.finish();
                    System.exit(0);
                } else {
                    activity.onVersionCheckOk();
                }
                break;
            case Sdk.kInitFinished:
                // Calls initViews again, which replaces the content view and every view field and
                // hides the progress bar once more.
                activity.initViews();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns the assets_cksum meta-data value from the manifest only when the resource zip is
     * bundled in the assets. It returns an empty string when there is no bundled zip or the
     * package lookup fails.
     */
    private String getAssetsMd5InPackage() {
        String md5 = "";
        if (isBigPackage()) {
            try {
                ApplicationInfo info = getPackageManager()
                        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                md5 = info.metaData.getString("assets_cksum");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "";
            }
        }
        return md5;
    }

    /**
     * Shared success path of InstallTask (bundled zip) and UnzipPackageTask (downloaded zip). It
     * marks the install done and stores mResMD5 as the local checksum. A bundled install still
     * goes through the version check. A downloaded install deletes its zip and moves straight to
     * native preparation without an incremental update.
     */
    private void onInstallSucceed() {
        setInstalled(true);
        setAssetsMd5(mResMD5); 
        if (isBigPackage()) {
            SdkProxy.getInstance().checkVersion(mHandler);
        } else {
            final boolean incrementalUpdate = false;
            File f = new File(getDownloadedFilePath());
            f.delete();
            prepareResourcePackage(incrementalUpdate);
        }
    }

    /**
     * Runs JniHelp.nativeInitPackage on a new thread so the main thread stays free to process
     * handler messages. incrementalUpdate is true only after DownloadMetaXmlTask has saved a new
     * meta.xml.
     */
    private void prepareResourcePackage(final boolean incrementalUpdate) {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Log.d("cocos2d-x", "will call nativeInitPackage, incrementalUpdate = " + incrementalUpdate);
                JniHelp.nativeInitPackage(incrementalUpdate);
            }
        }).start();
    }

    /**
     * Install failure always ends in the fatal dialog, whose only button exits the process.
     */
    private void onInstallFailed() {
        fatalError(R.string.install_fatal_error);
    }

    /**
     * The downloaded zip is checked against the descriptor's checksum before anything is unpacked.
     */
    private void onDownloadCompleted() {
        logger.debug("download completed, mResMD5 = " + mResMD5);
        new VerifyMd5sumTask().execute(
                new String[] { getDownloadedFilePath(), mResMD5 });
    }

    /**
     * The one path used for the downloaded zip by the download, verify, unzip and delete steps.
     */
    private String getDownloadedFilePath() {
        final String resFileName = "mhsj_res.zip";
        return FileUtil.getResourceDir() + "/" + resFileName;
    }

    /**
     * Confirm restarts from the descriptor fetch in onVersionCheckOk; cancel ends the process.
     */
    private void onDownloadFailed() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(R.string.notify_download_error);
        dlg.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onVersionCheckOk();
                    }
                });
        dlg.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
        dlg.show();
    }

    private void onZipVerified() {
        logger.debug("zip verified, start to unzip");
        new UnzipPackageTask().execute(new String[] { getDownloadedFilePath() });
    }

    /**
     * Confirm deletes the zip that failed the check and restarts from the descriptor fetch; exit
     * ends the process.
     */
    private void onZipVerifyError() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
        dlg.setMessage(R.string.verify_failed);
        dlg.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();

                        /* delete the downloaded zip */
                        File f = new File(getDownloadedFilePath());
                        f.delete();

                        onVersionCheckOk();
                    }
                });
        dlg.setNegativeButton(R.string.exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.cancel();
                        finish();
                        System.exit(0);
                    }
                });
        dlg.show();
    }

    public static MainActivity theActivity() {
        return instance;
    }

    /**
     * Fetches the resource descriptor from SdkProxy's resource URL. A null result counts as a
     * failed request and offers a retry. Declining or dismissing that dialog starts native
     * preparation with the resources already on disk.
     */
    public void onVersionCheckOk() {
        showProgress(R.string.check_update);

        NetUtil.asyncHttpGet(SdkProxy.getInstance().getResourceUrl(), new NetUtil.HttpGetResultListener() {
            @Override
            public void onResult(String result) {
                if (result == null) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
                    dlg.setMessage("亲，检测资源版本信息失败了，是否重试？点击 确认 进行重试。不更新到最新版本可能会造成程序不稳定。");
                    dlg.setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    onVersionCheckOk();
                                }
                            });
                    dlg.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    prepareResourcePackage(false);
                                }
                            });
                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            prepareResourcePackage(false);
                        }
                    });
                    dlg.show();
                } else {
                    onGetResourceVersion(result);
                }
            }
        });

    }

    /**
     * Shows a message whose only button ends the process; used when the flow cannot continue.
     */
    private void fatalError(int tipsId) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(tipsId);
        dlg.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                        System.exit(0);
                    }
                });
        dlg.show();
    }

    /**
     * Splits the descriptor on '&' and keeps the text after the first '=' of each part, by
     * position: part 0 is the checksum, part 1 the zip URL, part 2 the meta.xml URL. For
     * 'a=1&b=2&c=3', mResMD5 is 1, mResUrl is 2 and mResMetaUrl is 3; the key names are not
     * checked.
     */
    protected void onGetResourceVersion(final String param) {
        String[] params = param.split("&");
        mResMetaUrl = params[2].split("=")[1].trim();
        mResUrl = params[1].split("=")[1].trim();
        mResMD5 = params[0].split("=")[1].trim();

        logger.debug("local asset md5 = " + getAssetsMd5()
                + " remote = " + mResMD5);
        // Three outcomes. If the checksums match, nothing is downloaded. If there is no bundled
        // zip and nothing is installed yet, the full zip is fetched once the user agrees, and
        // declining or dismissing exits. Otherwise only meta.xml is fetched, and native code runs
        // an incremental update.
        if (getAssetsMd5().equals(mResMD5)) {
            prepareResourcePackage(false);
        } else if (!isBigPackage() && !isInstalled()) {
            new AlertDialog.Builder(this)
                    .setMessage("需要下载约60M的资源包，点击确定开始下载。")
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    try {
                                        // The download runs only after confirmation; a malformed
                                        // zip URL ends in the fatal dialog.
                                        new DownloadResourceTask()
                                                .execute(new URL[] { new URL(
                                                        mResUrl) });
                                    } catch (MalformedURLException e) {
                                        fatalError(R.string.download_fatal_error);
                                    }
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    finish();
                                    System.exit(0);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            logger.debug("on cancel");
                            finish();
                            System.exit(0);
                        }
                    }).show();
        } else {
            // The original descriptor string goes to the task so that its retry button can run
            // this method again with the same input.
            URL url = null;
            try {
                url = new URL(mResMetaUrl);
            } catch (MalformedURLException e) {
                logger.debug("meta.xml url is not valid");
                fatalError(R.string.update_fatal_error);
                return;
            }

            new DownloadMetaXmlTask(param).execute(new URL[] { url });
        }
    }

    /**
     * Returns an empty string when no checksum has been stored yet.
     */
    private String getAssetsMd5() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return preferences.getString(ASSETS_MD5_KEY, "");
    }

    /**
     * commit writes synchronously, so the value is stored before this method returns and the next
     * check reads it.
     */
    private void setAssetsMd5(String md5) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ASSETS_MD5_KEY, md5);
        editor.commit();
    }

    /**
     * True once onInstallSucceed has run, for either the bundled or the downloaded zip.
     */
    private boolean isInstalled() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return preferences.getBoolean(DOWNLOADED_KEY, false);
    }

    private void setInstalled(boolean value) {
        logger.debug("setInstalled : " + value);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(DOWNLOADED_KEY, value);
        editor.commit();
    }

    /**
     * Decides by trying to open mhsj_res.zip from the assets. The asset is opened and closed on
     * every call, and any IOException counts as no bundled zip.
     */
    private boolean isBigPackage() {
        boolean bigPackage = false;
        try {
            InputStream is = getAssets().open("mhsj_res.zip");
            is.close();
            bigPackage = true;
        } catch (IOException e) {
            bigPackage = false;
        }
        return bigPackage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        GameInfo.setCurrentActivity(this);
        JniHelp.nativeSetExternalResourcePath(FileUtil.callGetResourceDir());
        mPercentDF = new DecimalFormat("#0.00"); 
        ScaleUtil.getInstance().init(this);
        mHandler = new LocalHandler(this);
        JniHelp.setNotifyHandler(mHandler);
        logger.debug("before check network");
        // The no-network dialog does not block: the rest of onCreate and then onStart still run
        // behind it.
        checkNetwork();
        logger.debug("after check network");
        
        if (isBigPackage()) {
            mResMD5 = getAssetsMd5InPackage();
        } else {
            mResMD5 = getAssetsMd5();
        }
        DalralorMobileSdk.getInstance().init(this);
        // Statistics event 1 marks the launch; UnzipPackageTask sends events 2 and 3 around the
        // unzip.
        DalralorMobileSdk.getInstance().sendStatistics(1, String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(), "");
        instance = this;
    }

    /**
     * Inflates act_main and shows the splash image from the assets. It adds a full-size
     * ImagesPlayView to the back layout, hidden until setImageLayoutVisible. The bar is fixed to a
     * 0 to 100 range, which every progress calculation in this class assumes.
     */
    private void initViews() {
        setContentView(R.layout.act_main);
        mLoadTextView = (TextView) findViewById(R.id.textview_loading_content);
        mLoadResProgressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
        mSplashView = (SplashView)findViewById(R.id.splashview_main);
        mBackLayout = (FrameLayout)findViewById(R.id.layout_back);
        mProgressView = (ProgressView) findViewById(R.id.progressview_main);
        mBottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);

        Drawable drawable = FileUtil.getDrawableFromAsset(this, "splash.png");
        mSplashView.setImageBackground(drawable);
        mSplashView.startSplash(null);
        mImagesPlayView = new ImagesPlayView(this);
        mImagesPlayView.setVisibility(View.GONE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mImagesPlayView.setLayoutParams(layoutParams);
        mBackLayout.addView(mImagesPlayView);
        mProgressView.setText(R.string.message_start);
        
        mLoadResProgressBar.setMax(100);
        mLoadResProgressBar.setProgress(0);
        mLoadResProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        logger.debug("MainActivity.onStart()");
        super.onStart();

        logger.debug("before sdk init");
        // The same handler goes to SdkProxy.init and checkVersion, and LocalHandler handles the
        // Sdk.kCheckVersion and Sdk.kInitFinished codes.
        SdkProxy.init(mHandler);
        JniHelp.nativeSetServerListURL(SdkProxy.getInstance().getServerListUrl());
        logger.debug("after sdk init");
        // A bundled zip that has not been unpacked is installed first, and its success path starts
        // the version check afterwards. Too little free space ends in the fatal dialog instead.
        if (isBigPackage() && !isInstalled()) {
            logger.debug("bigPackage, install pkg ...");
            if (checkSdcardSpace()) {
                new InstallTask().execute();
            }
        } else {
            logger.debug("before check version");
            showProgress(R.string.check_update);
            SdkProxy.getInstance().checkVersion(mHandler);
        }
    }

    /**
     * Passes the package name and its versionName to CrashReporter on a background thread, off the
     * main thread. A failed package lookup only prints the stack trace.
     */
    private void sendCrashReport() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String pkgName = getPackageName();
                try {
                    PackageInfo pkgInfo = getPackageManager().getPackageInfo(pkgName, 0);
                    new CrashReporter().sendReports(pkgName, pkgInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reveals the bottom area, the progress bar, the text and the image player, and starts the
     * player's animation; called at the start of every long step.
     */
    void setImageLayoutVisible() {
        mBottomLayout.setVisibility(View.VISIBLE);
        mLoadResProgressBar.setVisibility(View.VISIBLE);
        mLoadTextView.setVisibility(View.VISIBLE);
        mImagesPlayView.setVisibility(View.VISIBLE);
        mImagesPlayView.startAnimation();
        mLoadResProgressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Finishing right after startActivity takes this screen off the back stack, so leaving the
     * game does not return here.
     */
    private void jumpToGameActivity() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, GameActivity.class);
        startActivity(intent);
        finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the activity stays open; the process ends only
        // if the user confirms in the dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK) {  
              new AlertDialog.Builder(this)
                .setMessage(R.string.exit_game)
                .setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.cancel();
                            finish();
                            System.exit(0);
                        }
                    })
                .setNegativeButton(R.string.cancel, null)
                .show();
              return true;
        }  
        return super.onKeyDown(keyCode, event);
     } 
    

    /**
     * Shows the fatal dialog and returns false when FileUtil.getSdcardFreeSpace reports less than
     * 100; otherwise returns true.
     */
    private boolean checkSdcardSpace() {
        if (FileUtil.getSdcardFreeSpace() < 100) {
            fatalError(R.string.no_space_notify);
            return false;
        }
        return true;
    }

    /**
     * Unpacks the zip bundled in the assets into the resource directory through a 1 MB buffered
     * stream, publishing bytes processed against the total as progress.
     */
    private class InstallTask extends AsyncTask<Object, Long, Boolean> {
        private long mStart;

        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            
            mStart = System.currentTimeMillis();
            mLoadTextView.setText("游戏正在初始化...");
            logger.debug("install begin ...");
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                InputStream is = new BufferedInputStream(getAssets().open(
                        "mhsj_res.zip"), 1024 * 1024);
                boolean result = FileUtil.unzipStreamTo(is, FileUtil.getResourceDir(),
                        new FileUtil.ProgressListener() {
                            @Override
                            public void onProgressUpdate(long current,
                                    long total) {
                                publishProgress(current, total);
                            }
                        });
                is.close();
                return result;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * The Long values are unboxed, so 100 * current / total is computed in long arithmetic;
         * 30,000,000 of 60,000,000 gives 50.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            /*setting progress bar progress*/
            mLoadResProgressBar.setProgress((int)(100 * values[0] / values[1]));
        }

        /**
         * Runs on the main thread, so both result paths can show dialogs or start further tasks.
         * The elapsed time is only logged.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            logger.debug("install completed, "
                    + (System.currentTimeMillis() - mStart) + "ms");
            if (result) {
                onInstallSucceed();
            } else {
                onInstallFailed();
            }
        }
    }

    /**
     * Fetches meta.xml into meta.xml.tmp and renames it only on success, so a partial download
     * never sits at the meta.xml path. On failure it offers running onGetResourceVersion again
     * with the saved descriptor, or preparing the package from what is on disk.
     */
    private class DownloadMetaXmlTask extends
            AsyncTask<URL, Long, Boolean> {
        String param;
        DownloadMetaXmlTask(String param) {
            
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            logger.debug("start to download meta.xml ...");
            mLoadTextView.setText("正在下载资源描述文件...");
        }

        @Override
        protected Boolean doInBackground(URL... param) {
            URL url = param[0];
            File toFile = new File(FileUtil.getResourceDir() + File.separator + "meta.xml.tmp");

            return NetUtil.httpDownload(url, toFile,
                    new NetUtil.HttpDownloadProgressListener() {
                        @Override
                        public void onProgressUpdate(long downloaded,
                                long totalLength) {
                            publishProgress(downloaded, totalLength);
                        }
                    });
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            Long current = progress[0];
            Long total = progress[1];
            logger.debug("download progress " + current + "/"
                    + total);
            // When the total is negative, the percentage falls back to one point per 10 KB:
            // 512,000 bytes gives 50, and from 1,024,000 bytes it stays at 100. The long division
            // happens before the conversion to float.
            float percent = (current * 100.0f) / total;
            if (percent < 0.0f) {
                percent = current/(10 * 1024);
                if (percent > 100.0f) {
                    percent = 100.0f;
                }
            }
            mLoadResProgressBar.setProgress((int) percent);
            mLoadTextView.setText("正在下载资源描述文件："
                            + mPercentDF.format(percent) + "%");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The bar and text are hidden whatever the result; later steps show them again through
            // setImageLayoutVisible.
            mLoadResProgressBar.setVisibility(View.GONE);
            mLoadTextView.setVisibility(View.GONE);
            if (result) {
                File metaTmp = new File(FileUtil.getResourceDir() + "/meta.xml.tmp");
                metaTmp.renameTo(new File(FileUtil.getResourceDir() + "/meta.xml"));
                // Preparation starts with incrementalUpdate set to true, and the handler's
                // kIncrementalUpdate codes track it.
                prepareResourcePackage(true);
            } else {
                AlertDialog.Builder dlg = new AlertDialog.Builder(
                        MainActivity.this);
                dlg.setMessage("亲，获取资源版本信息失败了，要重试吗？");
                dlg.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                onGetResourceVersion(param);
                            }
                        });
                dlg.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                prepareResourcePackage(false);
                            }
                        });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        prepareResourcePackage(false);
                    }
                });
                dlg.show();
            }
        }
    }

    /**
     * params[0] is the zip path and params[1] the expected checksum. The computed digest must
     * match as an exact, case-sensitive string, and the bytes read are published as progress.
     */
    private class VerifyMd5sumTask extends AsyncTask<String, Long, Boolean> {

        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            mLoadTextView.setText("开始检验资源包");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String md5 = FileUtil.md5DigestOf(params[0], new FileUtil.ProgressListener() {
                @Override
                public void onProgressUpdate(long current, long total) {
                    publishProgress(current, total);
                }
            });
            return md5.equals(params[1]);
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            Long current = progress[0];
            Long total = progress[1];
            float percent = (current * 100.0f) / total;
            mLoadResProgressBar.setProgress((int) percent);
            mLoadTextView.setText("正在校验下载的资源包："
                            + mPercentDF.format(percent) + "%");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLoadResProgressBar.setVisibility(View.GONE);
            mLoadTextView.setVisibility(View.GONE);
            if (result) {
                onZipVerified();
            } else {
                onZipVerifyError();
            }
        }
    }

    /**
     * Unpacks the downloaded zip into the resource directory. It sends statistics event 2 before
     * and event 3 with the elapsed milliseconds after, then joins the same success and failure
     * paths as the bundled install.
     */
    private class UnzipPackageTask extends AsyncTask<String, Long, Boolean> {
        private long mTime = 0;

        @Override
        protected void onPreExecute() {
            mTime = System.currentTimeMillis();
            logger.debug("unzip will begin");
            setImageLayoutVisible();
            mLoadTextView.setText("正在安装...");
            mLoadResProgressBar.setProgress(0);
            /*statistics installing begin*/
            DalralorMobileSdk.getInstance().sendStatistics(2, String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(), "");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                logger.debug("unzip ...");
                InputStream is = new BufferedInputStream(new FileInputStream(
                        new File(params[0])));
                boolean result = FileUtil.unzipStreamTo(is, FileUtil.getResourceDir(),
                        new FileUtil.ProgressListener() {
                            public void onProgressUpdate(long current,
                                    long total) {
                                publishProgress(current, total);
                            }
                        });
                is.close();
                logger.debug("unzip done.");
                return result;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // Same long arithmetic as the bundled install: bytes processed times 100 over the
            // total.
            mLoadResProgressBar.setProgress((int) (100 * progress[0] / progress[1]));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            long dis = System.currentTimeMillis() - mTime;
            /*statistics installing end*/
            DalralorMobileSdk.getInstance().sendStatistics(3, String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(), String.valueOf(dis));
            if (result) {
                onInstallSucceed();
            } else {
                onInstallFailed();
            }
        }
    }

    /**
     * Downloads the full resource zip to getDownloadedFilePath. Success leads to checksum
     * verification, and failure leads to a dialog offering to start over or exit.
     */
    private class DownloadResourceTask extends AsyncTask<URL, Long, Boolean> {
        @Override
        protected void onPreExecute() {
            setImageLayoutVisible();
            logger.debug("start to download resource package ...");
            mLoadTextView.setText("开始下载资源包...");
        }

        @Override
        protected Boolean doInBackground(URL... param) {
            URL url = param[0];
            File toFile = new File(getDownloadedFilePath());
            return NetUtil.httpDownload(url, toFile,
                    new NetUtil.HttpDownloadProgressListener() {
                        @Override
                        public void onProgressUpdate(long downloaded,
                                long totalLength) {
                            publishProgress(downloaded, totalLength);
                        }
                    });
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            Long current = progress[0];
            Long total = progress[1];
            logger.debug("download progress " + current + "/"
                    + total);
            // The text shows whole megabytes by integer division, so 31,457,280 of 62,914,560
            // bytes reads 30M / 60M together with 50.00%.
            float percent = (current * 100.0f) / total;
            mLoadResProgressBar.setProgress((int) percent);
            mLoadTextView.setText("正在努力下载资源中："
                            + current / (1024 * 1024) + "M / " + total
                            / (1024 * 1024) + "M  "
                            + mPercentDF.format(percent) + "%");
            
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLoadResProgressBar.setVisibility(View.GONE);
            mLoadTextView.setVisibility(View.GONE);
            if (result) {
                onDownloadCompleted();
            } else {
                onDownloadFailed();
            }
        }
    }

    /**
     * Shows the string resource as a short toast.
     */
    private void showProgress(int messageRes)
    {
        Toast.makeText(this, getResources().getString(messageRes), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only two statuses act. No network opens a dialog offering the wireless settings or exit.
     * Wi-Fi sends crash reports on a background thread. Any other status does nothing.
     */
    private void checkNetwork() {
        int networkStatus = NetUtil.getNetworkStatus(this);
        switch (networkStatus) {
        case NetUtil.kNetworkNone: {
            // no network: offer the wireless settings or exit
            final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            new AlertDialog.Builder(this).setTitle(R.string.setting_network)
                .setMessage(R.string.network_error)
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening the settings leaves this activity in place, and onStart runs
                        // again when the user comes back.
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                        System.exit(0);
                    }
                }).show();
            break;
        }
        case NetUtil.kNetworkWifi:
            // check for crash reports and send them
            sendCrashReport();
            break;
        default:
            break;
        }
    }
}
