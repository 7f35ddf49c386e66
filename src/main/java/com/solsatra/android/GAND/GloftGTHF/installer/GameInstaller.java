/*
 * Runs an installer screen that checks the data files an app needs, downloads and unpacks any that
 * are missing or damaged, and then starts the game activity. onStart starts a worker thread that
 * loops in run() and calls runStateMachine about every 20 ms. changeState shows the layout for
 * each numbered state. Button clicks in handleButtonClick, the back key and wifi or airplane
 * broadcasts also move the machine between states. The download state fetches a length-prefixed
 * pack.info, compares its entries with storage, and has a shared Downloader fetch the rest while
 * each tick polls its progress. Error codes collect in a static string that a diagnostic dialog
 * can show. When the loop reaches state 21 with result 0 and auto-start allowed, the listed native
 * libraries are loaded and the game activity is started.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.solsatra.android.GAND.GloftGTHF.R;
import com.solsatra.android.GAND.GloftGTHF.GLUtils.Device;
import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftGTHF.GLUtils.XPlayer;
import com.solsatra.android.GAND.GloftGTHF.GLUtils.ZipFile;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.CRC;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.Downloader;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.HttpClient;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.InstallStateListener;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.PackEntry;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.PackInfoLoader;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.ServerConfig;
import com.solsatra.android.GAND.GloftGTHF.installer.utils.Tracking;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

public class GameInstaller extends Activity implements InstallStateListener, Runnable
{
    /**
     * Telephony service fetched in onCreate and handed to Tracking.init.
     */
    public static TelephonyManager mDeviceInfo;
    /**
     * Byte count read from the Downloader on each poll in subState 5 or 7; downloadedKb is this
     * shifted right by 10, so 3,145,728 bytes show as 3072 KB.
     */
    public static int m_iDownloadedSize;
    /**
     * Total compressed size of the entries computeRequiredFiles put in downloadList; the
     * Downloader is built with it as its byte total, and subState 6 copies it into
     * downloadBytesTotal.
     */
    public static int m_iRealRequiredSize;
    /**
     * Kept across visits to the download state: built the first time subState 6 runs, and on later
     * visits it only receives the new list through setFiles before start.
     */
    public static Downloader m_pDownloader;
    /**
     * Space-separated error codes appended by addErrorNumber; clearErrorHistory moves the text
     * into m_prevErrorMessage when state 1, 5, 14 or 31 is entered, and the diagnostic dialog
     * shows that copy.
     */
    public static String m_errorMessage = "";
    public static String m_prevErrorMessage = "";
    /**
     * Milliseconds a corner press must last before onTouchEvent opens a diagnostic dialog.
     */
    static int m_delayTime = 1000;
    /**
     * Monitor addErrorNumber holds while it tests and extends m_errorMessage, so two appends from
     * different threads cannot interleave.
     */
    static Object m_objectToastLock = new Object();
    /**
     * Set just before run() starts the game activity; it ends the run() loop and keeps onDestroy
     * from killing the process. State 23 sets it back to false before an update check.
     */
    public static boolean sbStarted = false;
    /**
     * Mirrors lost window focus; run() waits while it is true before starting the game activity.
     */
    public static boolean s_isPauseGame = false;
    /**
     * Refers to the live activity from the end of onCreate until onDestroy.
     */
    public static GameInstaller m_sInstance = null;
    public static String mPreferencesName = "GTRacingPrefs";
    /**
     * Sent as the portal parameter of the download URL; onCreate sets it to "02" before
     * initLinkUrl can first run in state 3.
     */
    public static String m_portalCode = "";
    static String INSTALLER_ADS_URL = "http://ads.publisher.example/redir/androidwebnews.php?lg=#LANG#&from=#GAME#&udid=#ID#&version=100";
    /**
     * onCreate reassigns this from setSDFolder and rebuilds DATA_PATH, which then ends in two
     * slashes; java.io.File collapses the doubled separator, so paths built on DATA_PATH still
     * resolve.
     */
    static String sd_folder = "/sdcard/vendor/games/GloftGTHF/";
    static String DATA_PATH = sd_folder + "/";
    /**
     * Folder where .so entries are size- and CRC-checked, and from which run() loads them with
     * System.load.
     */
    public static String LIBS_PATH = "/data/data/com.solsatra.android.GAND.GloftGTHF/libs/";
    // the QA settings file, in the app's own folder, which no other app may write
    public static String CONFIG_FILE = "/data/data/com.solsatra.android.GAND.GloftGTHF/qaTestingConfigs.txt";
    /**
     * Byte offset in the pack that the open download stream should be at; downloadFile reopens the
     * stream when the next entry's offset differs and adds each finished entry's compressed size.
     */
    static long slLastIndex = 0L;
    /**
     * After a yes on the download question, handleButtonClick spins until StartDownloadTask makes
     * this true; state 13 spins while it stays true. run() sets it to false when the worker
     * starts.
     */
    public static boolean mbStartDownloaded = false;
    /**
     * Set by onPause and cleared by onResume. While it is true, run() only steps the download and
     * verify states, and progress goes to the status bar notification instead of the screen.
     */
    public static boolean bIsPaused = false;
    /**
     * Names of .so entries that are present and pass the checks in computeRequiredFiles or
     * isRequiredFile; run() loads each one from LIBS_PATH before starting the game.
     */
    static String[] sNativeLibs = null;

    private NotificationManager notificationManager;
    private DecimalFormat decimalFormat;
    private AssetManager assets;
    private HttpClient httpClient;
    /**
     * PackEntry list read from pack.info by loadPackInfo; null when the file is missing, was
     * deleted by onCreate, or failed to parse.
     */
    Vector packEntries;
    /**
     * -1 right after changeState; the first runStateMachine tick in the new state turns it into 0,
     * or into 6 for a download confirmed from state 9 or 10.
     */
    private int subState;
    /**
     * subState at the moment the cancel question opened; the no answer restores it.
     */
    private int savedSubState;
    private String currentFileName;
    /**
     * State left by the last changeState; runStateMachine uses it to skip the pack.info fetch when
     * the download was confirmed from state 9 or 10, and state 6 uses it to tell a first wifi
     * timeout from a repeated one.
     */
    private int previousState;
    private int savedState;
    private ServerConfig serverConfig;
    private ArrayList pendingViews;
    private Notification notification;
    private PendingIntent notificationIntent;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Body of the current HTTP response. For the pack.info request it starts with a 4-byte length
     * and that many bytes of pack.info; downloadFile reads entry bytes from it.
     */
    private DataInputStream packStream;
    private String deviceModelName;
    private Device device;
    private XPlayer player;
    private PackInfoLoader packInfoLoader;
    public int state;
    WifiManager.WifiLock wifiLock;
    private AlertDialog errorDialog;
    /**
     * Side length of the square corner zones onTouchEvent reacts to; 0 until first computed from
     * the logo image, then kept.
     */
    private int logoTouchLeft = 0;
    private int logoTouchBottom = 0;
    private boolean usingDataLink = false;
    private final String packInfoPath;
    private boolean packInfoReady;
    int retryCount;
    private final boolean debugMode;
    private final boolean testMode;
    private final boolean updateCheckEnabled;
    private int retryLimit;
    private final int wifiModeMobile;
    private final int wifiModeWifiOnly;
    private final int wifiModeOrange;
    /**
     * 0 lets downloads use mobile data, 1 requires wifi, 2 is the third mode the config or server
     * can name; it starts at 1 and is replaced by queryWifiMode when state 3 is entered.
     */
    int wifiMode;
    private boolean returnedFromSettings;
    /**
     * Largest read per step when copying pack.info or an entry: 32768 bytes.
     */
    private final int chunkSize;
    /**
     * Single notification id, so each notify replaces the previous notice and cancelNotification
     * removes it.
     */
    private final int notificationId;
    private final String gameClassName;
    /**
     * Empty until initLinkUrl fills it, either when state 3 is entered or in state 23.
     */
    private String downloadUrl;
    /**
     * Entries that computeRequiredFiles found missing, of the wrong size or failing CRC, kept in
     * packEntries order.
     */
    private Vector downloadList;
    /**
     * Uncompressed size of the needed files plus the largest compressed size. It feeds
     * requiredSpaceMb and fillSizeTemplate, and subState 6 overwrites it with m_iRealRequiredSize.
     */
    private int downloadBytesTotal;
    /**
     * Free space under sd_folder in whole MB, written by checkFreeSpace.
     */
    int freeSpaceMb;
    /**
     * Set by computeRequiredFiles to (downloadBytesTotal >> 20) + 1; checkFreeSpace compares
     * freeSpaceMb against it.
     */
    int requiredSpaceMb;
    /**
     * When true, computeRequiredFiles also checks the CRC of files whose size already matches;
     * state 20 sets it for its verify pass.
     */
    private boolean forceRecheck;
    /**
     * Compressed bytes still needed plus compressed bytes already present; the total used in the
     * progress text and notification.
     */
    int totalRequiredBytes;
    /**
     * Compressed size of entries already on storage; counted as received when progress is shown,
     * so a partial install starts part way along the bar.
     */
    int alreadyHaveBytes;
    /**
     * Result codes by value: 0 success, -1 network error, -2 file error, -3 cancelled, -4 failed,
     * -5 still in progress. The methods write the literal values.
     */
    private int resultOk;
    private int resultNetworkError;
    private int resultFileError;
    private int resultCancelled;
    private int resultFailed;
    private int resultInProgress;
    /**
     * Last outcome code; run() starts the game only if it is 0 when the loop ends.
     */
    private int result;
    private boolean started;
    /**
     * Minimum time in ms the logo stays on screen in state 3 before the checks route onward.
     */
    private final int logoWaitTime;
    /**
     * Ms of window focus in state 7 after which the task is moved to the background.
     */
    private final int wifiWaitTimeout;
    private long launchTimeMillis;
    private long lastFocusMillis;
    /**
     * State ids. changeState, runStateMachine and runServerCheckStep compare states with the same
     * literal numbers (12 is stateDownloadFiles, 21 is stateFinished and so on), so a change here
     * must be made there too.
     */
    private int stateStart;
    private int stateLicenseInfo;
    private int stateCheckAll;
    private int stateLogo;
    private int stateSdSpaceInfo;
    private int stateNoWifiQuestion;
    private int stateWifiSettings;
    private int stateWaitingForWifi;
    private int stateConfirmWaitingForWifi;
    private int stateDownloadQuestion;
    private int stateConfirm3g;
    private int stateNoDataConnection;
    private int stateDownloadFiles;
    private int stateSuccess;
    private int stateError;
    private int stateDownloadAnytime;
    private int stateVerifyingFiles;
    private int stateFinished;
    private int stateUpdateCheck;
    private int stateSearchingNewVersion;
    private int stateWaitingUpdateResponse;
    private int stateUpdateParsed;
    private int stateConfirmUpdate;
    private int stateRetryUpdate;
    private int stateUpdateDone;
    private int stateOpenUpdateLink;
    private int stateErrorInfo;
    private int stateExitRequested;
    private int stateExited;
    /**
     * Sub-step ids inside the download state, also compared as literals; -1 marks a state that was
     * just entered.
     */
    private int subStateNone;
    private int subStateInit;
    private int subStateStarted;
    private int subStatePrepare;
    private int subStateFetchPackInfo;
    private int subStateDownloadFile;
    private int subStateCancelQuestion;
    private int subStateStartDownloader;
    private int subStateDownloading;
    private int subStateCheckFiles;
    private int subStateDone;
    private int subStateComplete;
    /**
     * Size of downloadList when subState 6 is chosen; the per-file path in subState 4 ends when
     * currentFileIndex reaches it.
     */
    private int totalFileCount;
    /**
     * Indexes into checkResults: 0 storage card, 1 free space, 2 required files, 3 resource
     * version.
     */
    private int slotSdCard;
    private int slotFreeSpace;
    private int slotRequiredFiles;
    private int slotResourceVersion;
    private int modeIdle;
    private int modeChecking;
    private int modeDownloading;
    private int modeDone;
    /**
     * One value per slot. 1 means the slot's condition needs handling (no card mounted, too little
     * space, files to fetch, stale version) and 0 means it does not, which is what isCheckPassed
     * reads.
     */
    private int[] checkResults;
    /**
     * -1 until a link type is chosen, then 1 for a wifi download and 0 for a mobile-data one.
     * While downloading, a wifi state that no longer fits the choice fails the download.
     */
    int wifiRetryMode;
    /**
     * Set when the installer changed the wifi radio: it turned wifi on itself (turn it off again)
     * or turned it off to use mobile data (turn it on again). run() applies one of these before
     * starting the game, checking turn-off first.
     */
    private boolean wifiTurnOffOnExit;
    private boolean wifiTurnOnOnExit;
    /**
     * Open only between the first and last chunk of an entry; null tells downloadFile to set up
     * the next entry.
     */
    private FileOutputStream fileOutput;
    /**
     * Bytes of the current entry not yet copied.
     */
    private int fileBytesLeft;
    /**
     * Bytes under 1 KB not yet counted in downloadedKb, carried over to the next chunk.
     */
    private int fileBytesCarry;
    private PackEntry currentEntry;
    /**
     * Compressed size of the entry being written; added to slLastIndex when the entry completes.
     */
    private int currentEntryCompressedSize;
    /**
     * false while run() is inside a loop pass, true between passes.
     */
    private boolean stepDone;
    /**
     * Set once state 23 has run; until then, and while autoStartAllowed holds, changeState(21) is
     * redirected to the update check.
     */
    private boolean dataCheckDone;
    /**
     * Must be true when run()'s loop ends for the game to start; buttons that quit or postpone the
     * install clear it.
     */
    private boolean autoStartAllowed;
    private int wifiAttempts;
    /**
     * Current step of handleWifiEnable's sequence, 0 to 4.
     */
    private int wifiStep;
    /**
     * One-second waits counted by handleWifiEnable; reset when the step it waits on succeeds.
     */
    private int wifiWaitCount;
    private int wifiMaxWaitSeconds;
    /**
     * Download progress in KB in state 12; during state 20 the same field counts checked entries.
     */
    int downloadedKb;
    /**
     * Active network last seen by canUseDataConnection.
     */
    private NetworkInfo activeNetworkInfo;
    /**
     * True once state 23 has started a server check; while it is false, runServerCheckStep ends by
     * moving to state 21.
     */
    private boolean updateCheckStarted;
    boolean airplaneModeOn;
    private final int wifiStepEnable;
    private final int wifiStepLock;
    private final int wifiStepAcquire;
    private final int wifiStepConnect;
    /**
     * Set from onWindowFocusChanged; decides whether completion or failure is shown as a
     * notification or by bringing the installer forward.
     */
    private boolean hasWindowFocus;
    /**
     * Start time of the timed press for the diagnostic dialogs.
     */
    private long touchStartMillis;
    /**
     * touchArmed marks a press begun in the left corner; touchSecondStage marks that the drag
     * reached the right corner and timing began.
     */
    private boolean touchArmed;
    private boolean touchSecondStage;
    private BroadcastReceiver airplaneReceiver;
    private BroadcastReceiver wifiReceiver;
    /**
     * True while waiting for wifi in state 7 or after startWifiWatch; an error in the download
     * state while unfocused then returns to state 7 instead of staying on the error screen.
     */
    boolean waitingForWifi;
    private boolean pendingFlag;
    public boolean wifiStateCheckEnabled;
    private int lastLayout;
    /**
     * Layout currently on screen; cancelCurrentLayoutAction and state 14 read it.
     */
    int currentLayout;
    int layoutPending;
    public View.OnClickListener clickListener;
    /**
     * Time of the last notify; progress updates (action 12) go out at most once per
     * notifyIntervalMs, which is 1000 ms.
     */
    private long lastNotifyMillis;
    private long notifyIntervalMs;
    /**
     * Length of pack.info from the response's first int; openDownloadStream and the Downloader are
     * given packSizeHeader + 4, the bytes of that prefix plus pack.info.
     */
    private int packSizeHeader;
    /**
     * Index into downloadList of the entry being processed; reset to 0 before each pass.
     */
    private int currentFileIndex;

    /**
     * Gives every field its starting value and calls SUtils.setContext(this) at construction,
     * before onCreate makes its own SUtils calls.
     */
    public GameInstaller()
    {
        this.packInfoPath = "/data/data/com.solsatra.android.GAND.GloftGTHF/pack.info";
        this.packInfoReady = false;
        this.retryCount = 0;
        this.debugMode = false;
        this.testMode = false;
        this.updateCheckEnabled = true;
        this.retryLimit = 7;
        this.wifiModeMobile = 0;
        this.wifiModeWifiOnly = 1;
        this.wifiModeOrange = 2;
        this.wifiMode = 1;
        this.returnedFromSettings = false;
        this.chunkSize = 32768;
        this.notificationId = 7176;
        this.gameClassName = "com.solsatra.android.GAND.GloftGTHF.GTRacing";
        this.downloadUrl = "";
        this.downloadList = new Vector();
        this.downloadBytesTotal = 0;
        this.freeSpaceMb = 0;
        this.requiredSpaceMb = 0;
        this.forceRecheck = false;
        this.totalRequiredBytes = 0;
        this.alreadyHaveBytes = 0;
        this.resultOk = 0;
        this.resultNetworkError = -1;
        this.resultFileError = -2;
        this.resultCancelled = -3;
        this.resultFailed = -4;
        this.resultInProgress = -5;
        this.result = 0;
        this.started = false;
        this.logoWaitTime = 3000;
        this.wifiWaitTimeout = 30000;
        this.launchTimeMillis = 0L;
        this.lastFocusMillis = 0L;
        this.stateStart = 0;
        this.stateLicenseInfo = 1;
        this.stateCheckAll = 2;
        this.stateLogo = 3;
        this.stateSdSpaceInfo = 4;
        this.stateNoWifiQuestion = 5;
        this.stateWifiSettings = 6;
        this.stateWaitingForWifi = 7;
        this.stateConfirmWaitingForWifi = 8;
        this.stateDownloadQuestion = 9;
        this.stateConfirm3g = 10;
        this.stateNoDataConnection = 11;
        this.stateDownloadFiles = 12;
        this.stateSuccess = 13;
        this.stateError = 14;
        this.stateDownloadAnytime = 19;
        this.stateVerifyingFiles = 20;
        this.stateFinished = 21;
        this.stateUpdateCheck = 23;
        this.stateSearchingNewVersion = 24;
        this.stateWaitingUpdateResponse = 25;
        this.stateUpdateParsed = 26;
        this.stateConfirmUpdate = 27;
        this.stateRetryUpdate = 28;
        this.stateUpdateDone = 29;
        this.stateOpenUpdateLink = 30;
        this.stateErrorInfo = 31;
        this.stateExitRequested = 32;
        this.stateExited = 33;
        this.subStateNone = -1;
        this.subStateInit = 0;
        this.subStateStarted = 1;
        this.subStatePrepare = 2;
        this.subStateFetchPackInfo = 3;
        this.subStateDownloadFile = 4;
        this.subStateCancelQuestion = 5;
        this.subStateStartDownloader = 6;
        this.subStateDownloading = 7;
        this.subStateCheckFiles = 8;
        this.subStateDone = 9;
        this.subStateComplete = 10;
        this.totalFileCount = 0;
        this.slotSdCard = 0;
        this.slotFreeSpace = 1;
        this.slotRequiredFiles = 2;
        this.slotResourceVersion = 3;
        this.modeIdle = 0;
        this.modeChecking = 1;
        this.modeDownloading = 2;
        this.modeDone = 3;
        this.checkResults = new int[] {0, 0, 0, 0};
        this.wifiRetryMode = -1;
        this.wifiTurnOffOnExit = false;
        this.wifiTurnOnOnExit = false;
        this.fileOutput = null;
        this.fileBytesLeft = 0;
        this.fileBytesCarry = 0;
        this.currentEntry = null;
        this.currentEntryCompressedSize = 0;
        this.stepDone = false;
        this.dataCheckDone = false;
        this.autoStartAllowed = true;
        this.wifiAttempts = 0;
        this.wifiStep = 0;
        this.wifiWaitCount = 0;
        this.wifiMaxWaitSeconds = 30;
        this.downloadedKb = 0;
        this.activeNetworkInfo = null;
        this.updateCheckStarted = false;
        this.airplaneModeOn = false;
        this.wifiStepEnable = 0;
        this.wifiStepLock = 1;
        this.wifiStepAcquire = 2;
        this.wifiStepConnect = 3;
        this.hasWindowFocus = false;
        this.touchStartMillis = 0L;
        this.touchArmed = false;
        this.touchSecondStage = false;
        this.airplaneReceiver = null;
        this.wifiReceiver = null;
        this.waitingForWifi = false;
        this.pendingFlag = false;
        this.wifiStateCheckEnabled = true;
        this.lastLayout = 0;
        this.currentLayout = 0;
        this.layoutPending = 0;
        this.clickListener = new ButtonClickListener(this);
        this.lastNotifyMillis = 0L;
        this.notifyIntervalMs = 1000L;
        this.packSizeHeader = 0;
        this.currentFileIndex = 0;
        SUtils.setContext(this);
    }

    /**
     * Unregisters and nulls the field, so a second call, such as the one in onDestroy after state
     * 6 already cleared it, does nothing.
     */
    void unregisterWifiReceiver()
    {
        if (this.wifiReceiver != null)
        {
            unregisterReceiver(this.wifiReceiver);
            this.wifiReceiver = null;
        }
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Reads the system airplane setting; when it is absent the default 0 gives false.
        return Settings.System.getInt(context.getContentResolver(), 
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        
    }

    private void cancelCurrentLayoutAction()
    {
        // The back key takes the cancel, no or ok path of whichever dialog layout is on screen;
        // layouts not listed, such as the logo or progress checks, ignore it.
        switch (this.currentLayout)
        {
            case R.layout.gi_layout_confirm_3g:
                handleButtonClick(R.id.bt_ly_confirm_3g_no);
                break;
            case R.layout.gi_layout_confirm_update:
                handleButtonClick(R.id.bt_ly_confirm_update_no);
                break;
            case R.layout.gi_layout_confirm_waiting_for_wifi:
                handleButtonClick(R.id.bt_ly_confirm_waiting_for_wifi_cancel);
                break;
            case R.layout.gi_layout_download_anytime:
                handleButtonClick(R.id.bt_ly_download_anytime_ok);
                break;
            case R.layout.gi_layout_download_files_ads:
                handleButtonClick(R.id.bt_ly_download_files_cancel);
                break;
            case R.layout.gi_layout_download_files:
                handleButtonClick(R.id.bt_ly_download_files_cancel);
                break;
            case R.layout.gi_layout_download_files_cancel_question:
                handleButtonClick(R.id.bt_ly_download_files_cancel_question_no);
                break;
            case R.layout.gi_layout_download_files_error:
                handleButtonClick(R.id.bt_ly_download_files_error_no);
                break;
            case R.layout.gi_layout_download_files_no_wifi_question:
                // In modes other than wifi-only, the no answer here switches to mobile data, so
                // back does nothing instead of taking that path.
                if (this.wifiMode == 1)
                {
                    handleButtonClick(R.id.bt_ly_download_files_no_wifi_question_no);
                }
                break;
            case R.layout.gi_layout_download_files_question:
                handleButtonClick(R.id.bt_ly_download_files_question_no);
                break;
            case R.layout.gi_layout_license_info:
                handleButtonClick(R.id.bt_ly_license_info_ok);
                break;
            case R.layout.gi_layout_no_data_connection_found:
                handleButtonClick(R.id.bt_ly_no_data_connection_found_no);
                break;
            case R.layout.gi_layout_retry_update_version:
                handleButtonClick(R.id.bt_ly_retry_update_no);
                break;
            case R.layout.gi_layout_sd_space_info:
                handleButtonClick(R.id.bt_ly_sd_space_ok);
                break;
            case R.layout.gi_layout_searching_for_wifi:
                handleButtonClick(R.id.bt_ly_searching_for_wifi_cancel);
                break;
            case R.layout.gi_layout_success_downloaded:
                handleButtonClick(R.id.bt_ly_success_downloaded_ok);
                break;
            case R.layout.gi_layout_waiting_for_wifi:
                handleButtonClick(R.id.bt_ly_waiting_for_wifi_cancel);
                break;
            default:
                break;
        }
    }
    
    void setupNotification()
    {				
            // Builds a notification whose tap reopens GameInstaller; the manager is fetched only
            // once.
            if (this.notificationManager == null)
            {
                this.notificationManager = (NotificationManager)getSystemService("notification");                
            }
        
            this.notificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, GameInstaller.class), 0);
            this.notification = new Notification();	
            this.notification.icon = R.drawable.icon;
            this.notification.when = System.currentTimeMillis();
            this.notification.contentIntent = this.notificationIntent;
    }
    
    // true at most once a week; the timestamp of the last check is kept in InsTime
    private boolean isUpdateCheckDue()
    {
        // The file holds seconds since the epoch followed by "/". With no file, the time is
        // written and false is returned, so the first run never checks. split drops the trailing
        // empty part, so "1000000/" gives one item, and more than two items resets the file.
        // 604800 is 7 x 24 x 3600 seconds. Example: last 1,000,000, now 1,700,000, difference
        // 700,000 >= 604,800, so the time is rewritten and true is returned. When the check is not
        // due the file is left alone, so the week counts from the last check.
        boolean retval = false;
        File f = new File(DATA_PATH + "InsTime");
        if (!f.exists())
        {
            SaveDateLastUpdate();
            retval = false;
        }
        else
        {
            String savedTime = SUtils.ReadFile(DATA_PATH + "InsTime");
            String[] items = savedTime.split("/");
            long lastCheck = Long.parseLong(items[0]);
            long currentTime = System.currentTimeMillis() / 1000L;
            if (items.length > 2)
            {
                SaveDateLastUpdate();
                retval = false;
            }
            else if (currentTime - lastCheck >= 604800L)
            {
                SaveDateLastUpdate();
                retval = true;
            }
        }
        return retval;
    }
    
    private void loadPackInfo()
    {
        // Manufacturer and model are joined with no space between them.
        this.deviceModelName = Build.MANUFACTURER + Build.MODEL;
        this.packInfoLoader = null;		
        this.packInfoLoader = new PackInfoLoader(this);
        try
        {						
            this.packEntries = null;
            // Any exception leaves packEntries null, which computeRequiredFiles and the state
            // machine treat as no pack data.
            this.packEntries = this.packInfoLoader.readPackInfo("/data/data/com.solsatra.android.GAND.GloftGTHF/pack.info");
        }
        catch (Exception e)
        {}
    }
    
    private static void Exit()
    {					
        // On SDK levels above 7 the process is killed by pid; on older ones System.exit(0) ends
        // the VM.
        if (Build.VERSION.SDK_INT > 7)
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else
        {
            System.exit(0);
        }
    }
    
    private boolean downloadPackInfo()
    {
        // Reads the 4-byte big-endian length with DataInputStream.readInt, then copies exactly
        // that many bytes to pack.info in chunks of at most 32768, replacing any old file.
        // Example: length 70000 gives reads of 32768, 32768 and 4464. A short body makes readFully
        // throw EOFException, which lands in the catch and returns false with a partial file left.
        // It also returns false when no stream is open.
        boolean downloadSucceeded = false;
        String packInfoPath; 
        FileOutputStream packFileOutput = null;
        if (this.packStream == null)
        {
            return downloadSucceeded;
        }
        try
        {
            this.packSizeHeader = this.packStream.readInt();
						
            packInfoPath = "/data/data/com.solsatra.android.GAND.GloftGTHF/pack.info";
            File packFile = new File(packInfoPath);

            if (packFile.exists())
            {
                packFile.delete();
            }

            packFile.createNewFile();
						
            packFileOutput = new FileOutputStream(packInfoPath);
            int totalBytesRead = 0;
            int remainingBytes;

            while (totalBytesRead < this.packSizeHeader)
            {
                remainingBytes = this.packSizeHeader - totalBytesRead;
                int bytesToReadThisPass = remainingBytes > this.chunkSize ? this.chunkSize : remainingBytes;
                byte[] buffer = new byte[bytesToReadThisPass];
                this.packStream.readFully(buffer);
                packFileOutput.write(buffer);
                packFileOutput.flush();
                totalBytesRead += bytesToReadThisPass;
            }

            packFileOutput.close();
            downloadSucceeded = true;
        }
        catch (Exception e)
        {
            try
            {
                if (packFileOutput != null)
                {
                    packFileOutput.close();
                }
            }
            catch (Exception closeError)
            {}
        }

        return downloadSucceeded;
    } 
    
    private static String GetCurrentVersion(String responseText)
    {
        // Takes the text before DOWNLOAD_URL, then what follows VERSION_AVAILABLE, and keeps
        // characters 2 to 6. Example: "VERSION_AVAILABLE: 3.1.5 DOWNLOAD_URL ..." gives ": 3.1.5
        // ", and substring(2, 7) gives "3.1.5". If a marker is missing or the text is too short,
        // the exception returns DEFAULT_VERSION.
        String versionNumber = DEFAULT_VERSION;
        try
        {
            String[] firstSplit = responseText.split("DOWNLOAD_URL");
            String[] secondSplit = firstSplit[0].split("VERSION_AVAILABLE");
            versionNumber = secondSplit[1].substring(2, 7);
        }
        catch (Exception e)
        {
            versionNumber = DEFAULT_VERSION;
        }
        return versionNumber;
    }
    private static String DEFAULT_VERSION = "3.1.4";
    /**
     * Maps a layout id to its resource name; ids not listed give "Unknown Layout(" plus the
     * number.
     */
    private static String GetLayoutName(int layoutId)
    {
        String layoutName;
        switch (layoutId)
        {
            case R.layout.gi_layout_checking_required_files:
                layoutName = "gi_layout_checking_required_files";
                break;
            case R.layout.gi_layout_confirm_3g:
                layoutName = "gi_layout_confirm_3g";
                break;
            case R.layout.gi_layout_confirm_update:
                layoutName = "gi_layout_confirm_update";
                break;
            case R.layout.gi_layout_confirm_waiting_for_wifi:
                layoutName = "gi_layout_confirm_waiting_for_wifi";
                break;
            case R.layout.gi_layout_download_anytime:
                layoutName = "gi_layout_download_anytime";
                break;
            case R.layout.gi_layout_download_files:
                layoutName = "gi_layout_download_files";
                break;
            case R.layout.gi_layout_download_files_ads:
                layoutName = "gi_layout_download_files_ads";
                break;
            case R.layout.gi_layout_download_files_cancel_question:
                layoutName = "gi_layout_download_files_cancel_question";
                break;
            case R.layout.gi_layout_download_files_error:
                layoutName = "gi_layout_download_files_error";
                break;
            case R.layout.gi_layout_download_files_no_wifi_question:
                layoutName = "gi_layout_download_files_no_wifi_question";
                break;
            case R.layout.gi_layout_download_files_question:
                layoutName = "gi_layout_download_files_question";
                break;
            case R.layout.gi_layout_license_info:
                layoutName = "gi_layout_license_info";
                break;
            case R.layout.gi_layout_logo:
                layoutName = "gi_layout_logo";
                break;
            case R.layout.gi_layout_no_data_connection_found:
                layoutName = "gi_layout_no_data_connection_found";
                break;
            case R.layout.gi_layout_retry_update_version:
                layoutName = "gi_layout_retry_update_version";
                break;
            case R.layout.gi_layout_sd_space_info:
                layoutName = "gi_layout_sd_space_info";
                break;
            case R.layout.gi_layout_searching_for_new_version:
                layoutName = "gi_layout_searching_for_new_version";
                break;
            case R.layout.gi_layout_searching_for_wifi:
                layoutName = "gi_layout_searching_for_wifi";
                break;
            case R.layout.gi_layout_success_downloaded:
                layoutName = "gi_layout_success_downloaded";
                break;
            case R.layout.gi_layout_verifying_files:
                layoutName = "gi_layout_verifying_files";
                break;
            case R.layout.gi_layout_waiting_for_wifi:
                layoutName = "gi_layout_waiting_for_wifi";
                break;
            case R.layout.gi_main:
                layoutName = "gi_main";
                break;
            default:
                layoutName = "Unknown Layout(" + layoutId + ")";
        }
        return layoutName;
    }
    
    private static String GetUrl(String responseText)
    {
        // Returns everything from the first "http" on; with no "http" in the text, indexOf gives
        // -1 and substring throws StringIndexOutOfBoundsException.
        return responseText.substring(responseText.indexOf("http"));
    }
    
    private static boolean SaveDateLastUpdate()
    {
        // Writes seconds since the epoch with a trailing slash, such as "1000000/", the form
        // isUpdateCheckDue parses.
        long now = System.currentTimeMillis() / 1000L;
        SUtils.WriteFile(DATA_PATH + "InsTime", String.format("%d/", new Object[] {Long.valueOf(now)}));				                                        
        return true;
    }

    
    private void setCheckResult(int slot, int resultData)
    {
        this.checkResults[slot] = resultData;
    }
    
    void showProgressNotification(int action, String title, int totalSize, int downloadedSize)
    {							
        // Action 12 draws the progress bar layout with its title, 13 shows the success text and 14
        // the failure text; any exception, including an unknown action with no content view yet,
        // is swallowed.
        try
        {
            // progress updates are throttled, other notifications always go through
            if ((action != 12) || (System.currentTimeMillis() - this.lastNotifyMillis > this.notifyIntervalMs))
            {                
                // The notification and its intent are created lazily, so this works even if
                // setupNotification was never called.
                if (this.notification == null)
                {
                    if (this.notificationManager == null)
                    {
                        this.notificationManager = (NotificationManager)getSystemService("notification");
                    }

                    this.notificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, GameInstaller.class), 0);
                    this.notification = new Notification();
                    this.notification.icon = R.drawable.icon;
                    this.notification.when = System.currentTimeMillis();
                    this.notification.contentIntent = this.notificationIntent;
                }

                switch (action)
                {		
                    case 12:
                        this.notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.gi_notification_progress_bar);
                        this.notification.contentView.setProgressBar(R.id.notification_progress, totalSize, downloadedSize, false);
                        this.notification.contentView.setTextViewText(R.id.txDownloading_notif, title);
                        // The ongoing flag keeps the progress notice from being cleared by the
                        // user while a download runs.
                        this.notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
                        break;
                    case 13:
                        this.notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.gi_notification_message);
                        this.notification.contentView.setTextViewText(R.id.txDownloading_notif, getString(R.string.NOTIFY_MESSAGE_OK));
                        this.notification.flags = Notification.FLAG_AUTO_CANCEL;
                        break;
                    case 14:
                        this.notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.gi_notification_message);
                        this.notification.contentView.setTextViewText(R.id.txDownloading_notif, getString(R.string.NOTIFY_MESSAGE_FAIL));
                        this.notification.flags = Notification.FLAG_AUTO_CANCEL;
                        break;
                    default:
                        break;
                }

                this.notification.contentView.setImageViewResource(R.id.ImageView_notif, R.drawable.icon);
                this.notification.contentView.setTextViewText(R.id.title_notif, getString(R.string.app_name));
                this.lastNotifyMillis = System.currentTimeMillis();
                this.notificationManager.notify(this.notificationId, this.notification);
            }
        }
        catch (Exception localException)
        {}		
    }

    private void updateViewDelayed(int viewId, boolean flag)
    {
        // runOnUiThread runs the task at once when already on the UI thread and otherwise queues
        // it.
        runOnUiThread(new ViewUpdateTask(this, viewId, flag));
    }

    private void registerWifiReceiver(Context context)
    {
        // Listens for android.net.wifi.STATE_CHANGE broadcasts; unlike startWifiWatch it does not
        // check for a receiver already stored in the field.
        this.wifiReceiver = new WifiStateReceiver(this);
        IntentFilter networkStateFilter = new IntentFilter();
        networkStateFilter.addAction("android.net.wifi.STATE_CHANGE");
        context.registerReceiver(this.wifiReceiver, networkStateFilter);
    }
    
    void setPendingViews(ArrayList pendingViewList)
    {
        this.pendingViews = pendingViewList;
    }
    
 
    private boolean openDownloadStream(long fileOffset, long totalCompressedSize)
    {
        // Opens a ranged read from fileOffset for totalCompressedSize bytes, passing
        // packSizeHeader + 4 so offsets are counted after the length prefix and pack.info. A new
        // HttpClient is built on first use; afterwards the same one is closed and reused. Failures
        // record a distinct error code, set result to -1 for network-type errors or -2 for a
        // missing resource or null stream, and close all streams. A timeout also raises the
        // client's connection timeout for later attempts.
        boolean success = true;
        try
        {
            if (this.httpClient == null)
            {
                this.httpClient = new HttpClient();
            }
            else
            {
                this.httpClient.close();
            }            
            InputStream loaderInput = this.httpClient.getInputStream(this.downloadUrl, fileOffset, this.packSizeHeader + 4, totalCompressedSize);
            if (loaderInput == null)
            {
                success = false;
                addErrorNumber(515);
                this.result = -2;
                return success;
            }
            // The old stream is closed only after the new one is open, so a failed request leaves
            // it to closeStreams below.
            if (this.packStream != null)
            {
                this.packStream.close();
                this.packStream = null;
            }
            this.packStream = new DataInputStream(loaderInput);
        }
        catch (SocketException e)
        {
            addErrorNumber(510);
            this.result = -1;
            success = false;
        }
        catch (SocketTimeoutException e)
        {
            addErrorNumber(511);
            this.result = -1;
            success = false;
            HttpClient.incrementConnectionTimeout();
        }
        catch (FileNotFoundException e)
        {
            addErrorNumber(512);
            this.result = -2;
            success = false;
        }
        catch (IOException e)
        {
            addErrorNumber(513);
            this.result = -1;
            success = false;
        }
        catch (Exception e2)
        {
            addErrorNumber(514);
            this.result = -1;
            success = false;
        }
        if (!success)
        {
            closeStreams();
        }
        return success;
    }
    
    private boolean openUrlStream(String url)
    {
        // Uses the client created in subState 2. A timeout records 221 and raises the connection
        // timeout but leaves result unchanged; other failures set result to -2 or -1. Every
        // failure path closes all streams and returns false.
        try
        {
            InputStream loaderInput = this.httpClient.getInputStream(url);
            if (loaderInput == null)
            {
                this.result = -2;
                addErrorNumber(220);
                return false;
            }
            if (this.packStream != null)
            {
                this.packStream.close();
                this.packStream = null;
            }
            this.packStream = new DataInputStream(loaderInput);
            return true;
        }
        catch (SocketTimeoutException e)
        {
            addErrorNumber(221);
            HttpClient.incrementConnectionTimeout();
        }
        catch (FileNotFoundException e)
        {
            addErrorNumber(222);
            this.result = -2;
        }
        catch (Exception e)
        {
            addErrorNumber(223);
            this.result = -1;
        }
        closeStreams();
        return false;
    }

    public static void addErrorNumber(int errorNum)
    {
        // Appends the code with a leading space only when its digits are not already somewhere in
        // the text, so repeats in a retry loop add nothing; since the test is a substring match,
        // 51 would also be skipped once 510 is present.
        synchronized (m_objectToastLock)
        {
            if (!m_errorMessage.contains("" + errorNum))
            {
                m_errorMessage = m_errorMessage + " " + errorNum;
            }
        }
    }
    
    public static void addNativeLib(String libName)
    {				
        // Builds a new array one slot larger, copies the old names over, nulls the old slots and
        // appends the name. Example: ["liba.so"] plus "libb.so" becomes ["liba.so", "libb.so"].
        if (sNativeLibs == null)
        {
            sNativeLibs = new String[1];
            sNativeLibs[0] = libName;
        }
        else
        {
            String[] tempArr = new String[sNativeLibs.length + 1];
            int i = 0;
            for (i = 0; i < sNativeLibs.length; i++)
            {
                tempArr[i] = sNativeLibs[i];
                sNativeLibs[i] = null;
            }
            tempArr[i] = libName;
            sNativeLibs = tempArr;
        }
    }

    
    String fillSizeTemplate(String template)
    {
        // Integer MB of downloadBytesTotal plus one. Example: 5,000,000 bytes gives 5,000,000 /
        // 1,048,576 = 4, plus 1 = 5, so every "$" becomes "5".
        int sizeVal = (this.downloadBytesTotal / 1048576) + 1;
        return template.replace("$", "" + sizeVal);
    }

    private void showLayoutDelayed(int layoutId, boolean flag)
    {
        // Queues DelayedLayoutTask on the UI thread with the layout id and flag.
        runOnUiThread(new DelayedLayoutTask(this, layoutId, flag));
    }
    
    // writes one chunk of the current entry per call; -1 while in progress, 1 when unzipped, 0 on error
    private int downloadFile(int index)
    {
        boolean success = true;
        try
        {
            // The first call for an entry opens its output file; later calls skip this block and
            // only copy the next chunk.
            if (this.fileOutput == null)
            {
                this.currentEntry = ((PackEntry)this.downloadList.get(index));
                String relPath = this.currentEntry.getFolder();
                // Turns a backslash folder into a relative forward-slash path by removing ".\\"
                // and ".\" prefixes and converting the rest. Example: ".\data\tracks" becomes
                // "data/tracks", and the zip goes to DATA_PATH + "data/tracks/" + zip name.
                relPath = relPath.replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
                String filePath = relPath + "/" + this.currentEntry.getZipName();
                int packOffset = this.currentEntry.getOffset();
                this.currentEntryCompressedSize = this.currentEntry.getCompressedSize();
                String absPath = DATA_PATH + filePath;
                File outFile = new File(absPath);
                // A path that resolves outside DATA_PATH is reported as FileNotFoundException,
                // which the catch turns into error 505 with result -2.
                if (!isInsideDataPath(outFile))
                {
                    throw new FileNotFoundException(absPath);
                }

                // A new file's folder is created with a .nomedia marker first; an existing file is
                // deleted and recreated so it starts empty.
                if (!outFile.exists())
                {
                    createNoMedia(outFile.getParent());
                    outFile.createNewFile();
                }
                else
                {
                    outFile.delete();
                    outFile.createNewFile();
                }

                this.fileBytesLeft = this.currentEntryCompressedSize;
                this.fileOutput = new FileOutputStream(absPath);

                // When the stream is not already at this entry's offset, it is reopened there and
                // asked for the compressed sizes of this and every later listed entry. Example: A
                // at offset 0 with 100 bytes, B at 100 with 50, C at 400: after A, slLastIndex is
                // 100, so B reuses the stream; after B it is 150, so C reopens at 400 requesting
                // C's and later sizes.
                if (slLastIndex != packOffset)
                {
                    int totalSize = 0;
                    int i = index;
                    while (i < this.downloadList.size())
                    {
                        totalSize = ((PackEntry)this.downloadList.get(i)).getCompressedSize() + totalSize;
                        i++;
                    }

                    slLastIndex = packOffset;
                    openDownloadStream(packOffset, totalSize);
                }
            }

            if (this.fileBytesLeft > 0)
            {
                // Copies at most one chunk per call so the run loop can update progress and react
                // to wifi changes in between. Example: a 70,000-byte entry takes calls of 32768,
                // 32768 and 4464 bytes, each returning -1, and a fourth call finishes it.
                int bytesToRead = Math.min(this.fileBytesLeft, chunkSize);
                this.fileBytesLeft -= bytesToRead;

                byte[] buffer = new byte[bytesToRead];
                this.packStream.readFully(buffer);
                this.fileOutput.write(buffer);
                this.fileOutput.flush();
                this.fileBytesCarry += bytesToRead;

                // Whole KB go to downloadedKb and the remainder carries over. Example: a 4464-byte
                // chunk adds 4 KB and carries 368 bytes.
                int kbDelta = this.fileBytesCarry / 1024;
                this.downloadedKb += kbDelta;
                this.fileBytesCarry %= 1024;
                // Code 501 is added on each chunk, but addErrorNumber keeps only the first.
                addErrorNumber(501);
                return -1;
            }                                  
            // All bytes copied: the file is closed before unZip reads it, and slLastIndex moves
            // past the entry so a following entry at that offset reuses the stream.
            this.fileOutput.close();
            this.fileOutput = null;
            this.fileBytesLeft = 0;
            slLastIndex += this.currentEntryCompressedSize;
            // Returns 1 only when unZip succeeds; a failed extraction records 502 and returns 0.
            if (ZipFile.unZip(this.currentEntry, DATA_PATH))
            {
                return 1;
            }
            addErrorNumber(502);
            return 0;				
        }
        catch (SocketException e)
        {
            addErrorNumber(503);
            this.result = -1;
            success = false;
        }
        catch (SocketTimeoutException e)
        {
            addErrorNumber(504);
            HttpClient.incrementConnectionTimeout();
            this.result = -1;
            success = false;
        }
        catch (FileNotFoundException e)
        {
            addErrorNumber(505);
            this.result = -2;
            success = false;
        }
        catch (IOException e)
        {
            addErrorNumber(506);
            this.result = -1;
            success = false;
        }
        catch (NullPointerException e)
        {
            addErrorNumber(507);
            this.result = -2;
            success = false;
        }
        catch (Exception e)
        {
            addErrorNumber(508);
            this.result = -2;
            success = false;
        }
        // Any caught failure closes the streams and returns 0, the same value as a failed unzip;
        // processFile turns it into -4.
        if (!success)
        {
            closeStreams();
        }
        return 0;
    }
    
    private static boolean isInsideDataPath(File file) throws IOException
    {
        // Compares canonical paths, so "." and ".." segments and symlinks are resolved first. The
        // separator appended to the base keeps a sibling folder whose name starts the same way,
        // such as ".../GloftGTHF2", from matching. Example: folder "../../x" gives DATA_PATH +
        // "../../x/a.zip", which resolves above DATA_PATH and returns false.
        String base = new File(DATA_PATH).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private void resetCheckResults()
    {
        // Sets all four slots to 0 (nothing flagged) before a new check pass.
        for (int i = 0; i < this.checkResults.length; i++)
        {
            this.checkResults[i] = 0;
        }
    }
    
    private static boolean canReach(String url)
    {
        // true only when a connection can be opened; the response status is not read. Any
        // exception, including a malformed URL, gives false.
        boolean retval = false;
        try
        {
            URL obj = new URL(url);
            URLConnection conn = obj.openConnection();
            conn.connect();
            retval = true;
        }
        catch (Exception ex)
        {
            retval = false;
        }
        return retval;
    }
    
    private static void clearErrorHistory()
    {
        // The current codes become the ones the diagnostic dialog shows, and collection starts
        // empty for the new state.
        m_prevErrorMessage = m_errorMessage;
        m_errorMessage = "";
    }
    
    private static void createNoMedia(String directory)
    {
        // Creates the folder if needed and puts an empty .nomedia file in it, which tells the
        // Android media scanner to skip that folder. A null folder does nothing, and errors are
        // swallowed.
        if (directory != null)
        {
            try
            {
                File dir = new File(directory);
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
                File nomedia = new File(directory + "/.nomedia");
                if (!nomedia.exists())
                {
                    nomedia.createNewFile();
                }
            }
            catch (Exception localException)
            {}
        }
    }
    
    private int computeRequiredFiles()
    {			
        // Returns 1 when anything must be fetched and 0 when nothing is needed; it also returns 1
        // with no pack data, so that case is treated as needing a download.
        boolean requiresUpdate = false;

        if (this.packEntries == null)
        {
            return 1;
        }
        int entryCount = this.packEntries.size();
        if (entryCount <= 0)
        {
            return 1;
        }

        // Totals are rebuilt from zero on each call, so the results reflect only the current files
        // on storage.
        this.downloadList.clear();
        this.downloadBytesTotal = 0;
        this.alreadyHaveBytes = 0;
        m_iRealRequiredSize = 0;
        int i = 0;
        int largestFileSize = 0;

        while (i < entryCount)
        {
            requiresUpdate = false;
            PackEntry entry = (PackEntry)this.packEntries.get(i);
            boolean checkCrc = this.forceRecheck;

            // The dummy library entry is never fetched or loaded.
            if (entry.getName().endsWith("libnativedummy.so"))
            {
                requiresUpdate = false;
            }
            else
            {
                String filePath;
                // Libraries are checked in LIBS_PATH by name alone; other files are checked under
                // DATA_PATH in their normalized folder.
                if (entry.getName().endsWith(".so"))
                {
                    filePath = LIBS_PATH + entry.getName();
                }
                else
                {
                    String dirStr = entry.getFolder();									
                    dirStr = dirStr.replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
                    filePath = DATA_PATH + dirStr + "/" + entry.getName();
                }

                long expectedCrc = entry.getChecksum();
                File f = new File(filePath);
                // A missing file, or one whose length differs from the entry size, needs fetching
                // without a CRC check.
                requiresUpdate = !f.exists() || f.length() != entry.getSize();

                if (!requiresUpdate)
                {
                    boolean crcMismatch = false;
                    // The CRC is computed only when forceRecheck is set, as in the verify state,
                    // so normal passes cost one stat per file.
                    if ((checkCrc) && (!CRC.isValidChecksum(filePath, expectedCrc)))
                    {
                        crcMismatch = true;
                    }

                    // A present library that passes is recorded for loading at launch.
                    if ((entry.getName().endsWith(".so")) && (!crcMismatch))
                    {
                        addNativeLib(entry.getName());
                    }

                    requiresUpdate = crcMismatch;
                }
            }							

            if (requiresUpdate)
            {
                this.downloadList.add(entry);
                // Needed files add their uncompressed size to the space estimate and their
                // compressed size to the download total.
                this.downloadBytesTotal += entry.getSize();
                m_iRealRequiredSize += entry.getCompressedSize();
                if (entry.getCompressedSize() > largestFileSize)
                {
                    largestFileSize = entry.getCompressedSize();
                }
            }
            else
            {
                this.alreadyHaveBytes += entry.getCompressedSize();
            }

            // During verification the bar shows how many entries have been checked so far.
            if ((this.forceRecheck) && (this.state == 20))
            {
                this.downloadedKb = i;
                refreshProgressView();
            }
            i++;
        }

        if (this.state == 20)
        {
            this.downloadedKb = this.downloadList.size();
            refreshProgressView();
        }
        // Example: two needed entries of 3 MiB and 1 MiB uncompressed, with the largest compressed
        // at 2 MiB, give downloadBytesTotal = 6 MiB and requiredSpaceMb = 6 + 1 = 7. The largest
        // compressed size is room for one archive kept alongside its extracted files.
        this.totalRequiredBytes = (m_iRealRequiredSize + this.alreadyHaveBytes);
        this.downloadBytesTotal += largestFileSize;
        this.requiredSpaceMb = ((this.downloadBytesTotal >> 20) + 1);
        return this.downloadList.size() > 0 ? 1 : 0;
    }
    
    private int processFile(int index)
    {
        // Maps downloadFile's answer to a result: 1 becomes 0 (entry done), -1 becomes -5 (still
        // copying), and 0 becomes -4 (failed).
        int written = downloadFile(index);

        this.currentFileName = ((PackEntry)this.downloadList.get(index)).getName();
        // abort if the connection type changed since the download started
        if (((this.wifiRetryMode == 1) && (!isWifiConnected())) || ((this.wifiRetryMode == 0) && (isWifiConnected())))
        {
            this.wifiRetryMode = 1;
            releaseHttpClient();
            this.result = -4;
            return this.result;
        }
        else
        {
            if (written == 0)
            {
                this.result = -4;
            }
            else if (written == 1)
            {
                this.result = 0;
            }
            else if (written == -1)
            {
                this.result = -5;
            }
            // On failure the partial zip for this entry is deleted, if it lies inside DATA_PATH; a
            // delete error records 509.
            if (this.result == -4)
            {                
                try
                {
					PackEntry pe = (PackEntry) this.downloadList.get(index);
					String dirStr = pe.getFolder();
					dirStr = dirStr.replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
					String filePath = DATA_PATH + dirStr + "/" + pe.getZipName();		
					File f = new File(filePath);
					if (f.exists() && isInsideDataPath(f))
					{
						f.delete();
					}
                }
                catch (Exception e)
                {
                    addErrorNumber(509);
                }
            }
            return this.result;
        }
    }
    
    final void changeState(int newState)
    {		
        // The loop repeats only when state 21 is redirected to state 23; every other path shows
        // its layout, records the move and returns.
        while (true)
        {
            // These are the states whose screens let onTouchEvent show m_prevErrorMessage, so the
            // codes gathered so far are kept there.
            if ((newState == 1) || (newState == 14) || (newState == 5) || (newState == 31))
            {
                clearErrorHistory();
            }
            switch (newState)
            {
                case 1:
                    showLayout(R.layout.gi_layout_license_info);
                    break;
                case 3:
                    // The logo time starts here; state 3 in runStateMachine waits logoWaitTime
                    // from it.
                    this.launchTimeMillis = System.currentTimeMillis();
                    showLayout(R.layout.gi_layout_logo);
                    if (this.downloadUrl == "")
                    {
                        initLinkUrl();
                    }				
                    Tracking.onLaunchGame(1);
                    // queryWifiMode may wait on a server reply; here it runs on whatever thread
                    // called changeState, which in state 2 is the worker.
                    this.wifiMode = queryWifiMode();
                    new Thread(new LogoTask(this)).start();
                    break;
                case 4:
                    showLayout(R.layout.gi_layout_sd_space_info);
                    break;
                case 5:
                    showLayout(R.layout.gi_layout_download_files_no_wifi_question);
                    break;
                case 6:
                    // Wifi-only mode sends the user to the system wifi settings and marks
                    // returnedFromSettings, so onResume or state 6 can go on to the download once
                    // wifi connects. Other modes show the searching screen while handleWifiEnable
                    // turns wifi on.
                    if (this.wifiMode == 1)
                    {
                        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(wifiIntent);
                        this.returnedFromSettings = true;
                        break;
                    }
                    showLayout(R.layout.gi_layout_searching_for_wifi);
                    break;
                case 7:
                    this.waitingForWifi = true;
                    // The receiver is registered only if none is stored, so re-entering state 7
                    // does not add a second one.
                    if (this.wifiReceiver == null)
                    {
                        this.wifiStateCheckEnabled = true;
                        this.wifiReceiver = new WifiStateReceiver(this);
                        IntentFilter networkStateFilter = new IntentFilter();
                        networkStateFilter.addAction("android.net.wifi.STATE_CHANGE");
                        registerReceiver(this.wifiReceiver, networkStateFilter);
                    }
                    this.lastFocusMillis = System.currentTimeMillis();
                    showLayout(R.layout.gi_layout_waiting_for_wifi);
                    break;
                case 8:
                    showLayout(R.layout.gi_layout_confirm_waiting_for_wifi);
                    break;
                case 9:
                    showLayout(R.layout.gi_layout_download_files_question);
                    break;
                case 10:
                    showLayout(R.layout.gi_layout_confirm_3g);
                    break;
                case 11:
                    showLayout(R.layout.gi_layout_no_data_connection_found);
                    break;
                case 13:
                    showLayout(R.layout.gi_layout_success_downloaded);
                    // When the screen lacks focus, a completion notification is posted; when
                    // focused but waiting for wifi, the installer is brought forward with the same
                    // intent.
                    if (this.waitingForWifi || !this.hasWindowFocus)
                    {
                        if (!this.hasWindowFocus)
                        {
                            showProgressNotification(13, "", 0, 0);
                        }
                        else
                        {
                            Intent intent = getIntent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }
                    // A stale resource version is replaced with "140" once the download has
                    // succeeded.
                    if (isCheckPassed(3))
                    {
                        saveResourceVersion("140");
                    }
                    break;
                case 14:
                    // While the download-anytime screen is up, the error layout and notices are
                    // skipped and only the state changes.
                    if (this.currentLayout != R.layout.gi_layout_download_anytime)
                    {
                        showLayout(R.layout.gi_layout_download_files_error);						
                        new ErrorNotifyThread(this).start();
                        if (!this.waitingForWifi && this.hasWindowFocus)
                        {
                            break;
                        }
                        if (!this.hasWindowFocus)
                        {
                            showProgressNotification(14, "", 0, 0);
                            break;
                        }
                        Intent intent4 = getIntent();
                        intent4.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        intent4.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent4.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent4);
                    }
                    break;
                case 19:
                    showLayout(R.layout.gi_layout_download_anytime);
                    break;
                case 20:
                    showLayout(R.layout.gi_layout_verifying_files);
                    break;
                case 21:
                    // the update check runs once before the game is started
                    if ((!this.dataCheckDone) && (this.autoStartAllowed))
                    {
                        newState = 23;
                        continue;
                    }
                    break;
                case 24:                
                    showLayout(R.layout.gi_layout_searching_for_new_version);
                    break;
                case 27:
                    showLayout(R.layout.gi_layout_confirm_update);
                    break;
                case 28:
                    showLayout(R.layout.gi_layout_retry_update_version);
                    break;
                case 29:
                    // Shows the success screen as the end of the update check.
                    this.state = 29;
                    showLayout(R.layout.gi_layout_success_downloaded);
                    break;
                default:
                    break;
            }
            // subState -1 makes the next runStateMachine tick do the new state's first-tick setup.
            this.previousState = this.state;
            this.state = newState;
            this.subState = -1;
            return;
        }
    }    
    
    
    private boolean isResourceVersionStale()
    {
        // No data folder means a fresh install, so nothing counts as stale. Otherwise the version
        // file must read exactly "140"; a missing, empty or different value, such as the "0.0.1"
        // written before an update, counts as stale.
        boolean stale = false;
        File dataDir = new File(DATA_PATH);
        if (!dataDir.exists())
        {
            stale = false;
        }
        else
        {
            stale = true;
            String installedVersion = SUtils.ReadFile("/data/data/com.solsatra.android.GAND.GloftGTHF/prefs/gl_res_ver");
            if ((installedVersion != null) && (installedVersion.length() > 0) && (installedVersion.compareTo("140") == 0))
            {
                stale = false;
            }
        }
        return stale;
    }
    
    private void markResourceVersionCurrent()
    {
        // Writes "140" to the version file, the value isResourceVersionStale accepts.
        saveResourceVersion("140");
    }
    
    private void showLayout(int layoutId)
    {				
            // A fresh pendingViews list is made for each layout before ShowLayoutTask is queued on
            // the UI thread with the application context.
            this.pendingViews = new ArrayList();			
            this.pendingViews.clear();	
            Context context = getApplicationContext();
            
            runOnUiThread(new ShowLayoutTask(this, layoutId, context));
    }

    
    void releaseHttpClient()
    {
        // Closes the client but keeps the reference, so a later openDownloadStream closes and
        // reuses the same object; a close error records 516.
        try
        {
            if (this.httpClient != null)
            {
                this.httpClient.close();
            }
        }
        catch (Exception e)
        {
            addErrorNumber(516);
        }
    }
    
    private void closeStreams()
    {
        // Closes the pack stream, then the output file, then the client, in that order. The first
        // exception stops the rest, so a failing stream close leaves the file open.
        try
        {
            if (this.packStream != null)
            {
                this.packStream.close();
                this.packStream = null;
            }
            if (this.fileOutput != null)
            {
                this.fileOutput.close();
                this.fileOutput = null;
            }
            if (this.httpClient != null)
            {
                this.httpClient.close();
            }
        }
        catch (Exception e)
        {}
    }
    
    private static int hasSDCard()
    {
        // Returns 0 when external storage is mounted, read-only included, and 1 otherwise, fitting
        // the checkResults rule that 1 flags a problem.
        String status = Environment.getExternalStorageState();
        return "mounted".equals(status)||"mounted_ro".equals(status)?0:1 ;
    }
    
    private void initLinkUrl()
    {
        // A DATA_LINK value in the config file replaces the built URL and sets usingDataLink.
        // Otherwise the URL carries the phone model, the device name and m_portalCode as query
        // values.
        String overrideUrl = SUtils.getOverriddenSetting(CONFIG_FILE, "DATA_LINK");
        if (overrideUrl != null)
        {
            this.usingDataLink = true;
            this.downloadUrl = overrideUrl;
            return;
        }

        this.usingDataLink = false;
        String baseUrl = "https://dl.publisher.example/partners/androidmarket/d.cdn.php?model=" + SUtils.getPhoneModel() + "&device=" + SUtils.getPhoneDevice() + "&product=1213&version=1.4.0";
        this.downloadUrl = baseUrl + "&portal=" + m_portalCode;
    }
    
    private static boolean isEnoughInternalSpace()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        stat.getBlockSize();
        stat.getAvailableBlocks();
        return true;
    }

    
    private static boolean isRequiredFile(PackEntry entry, boolean checkCrc)
    {
        // Same test as one pass of computeRequiredFiles' loop, for a single entry: true when the
        // file is missing, of the wrong size or, with checkCrc, failing its CRC. It does not touch
        // the download totals, but it does record a present library in sNativeLibs.
        boolean needsUpdate = false;

        if (entry.getName().endsWith("libnativedummy.so"))
        {
            return false;
        }

        String filePath;
        if (entry.getName().endsWith(".so"))
        {
            filePath = LIBS_PATH + entry.getName();
        }
        else
        {
            String dirStr = entry.getFolder();						
            dirStr = dirStr.replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
            filePath = DATA_PATH + dirStr + "/" + entry.getName();
        }

        long expectedCrc = entry.getChecksum();
        File f = new File(filePath);						
        boolean shouldReturn = (!f.exists()) || (f.length() != entry.getSize());

        if (shouldReturn)
        {
            return true;
        }
				
        boolean crcMismatch = false;
        if ((checkCrc) && (!CRC.isValidChecksum(filePath, expectedCrc)))
        {
            crcMismatch = true;
        }

        if ((entry.getName().endsWith(".so")) && (!crcMismatch))
        {
            addNativeLib(entry.getName());
        }
				
        needsUpdate = crcMismatch;
        return needsUpdate;
    }
    
    private void runStateMachine()
    {
        // The first tick after changeState only picks the starting sub-step and returns, so each
        // state's work begins on the next tick.
        if (this.subState == -1)
        {
            if (this.state == 12)
            {
                // Coming from the download question or the mobile-data confirmation, downloadList
                // is already built, so the pack.info fetch is skipped and the Downloader starts
                // directly.
                if ((this.previousState != 9) && (this.previousState != 10))
                {
                    this.subState = 0;
                }
                else
                {
                    this.totalFileCount = this.downloadList.size();
                    this.subState = 6;
                }
            }
            else
            {
                this.subState = 0;
                try
                {
                    Thread.sleep(50L);
                }
                catch (Exception localException2)
                {}
            }
            return;
        }
        switch (this.state)
        {
        	case 0:
                changeState(2);
                break;

            case 2:
            {
                resetCheckResults();
                // SKIP_VALIDATION set to "1" in the config file goes straight to state 21 and
                // marks the update check done, so no check runs.
                String skipCheck = SUtils.getOverriddenSetting(CONFIG_FILE, "SKIP_VALIDATION");
                if ((skipCheck != null) && (skipCheck.equals("1")))
                {
                    changeState(21);
                    this.result = 0;
                    this.dataCheckDone = true;
                    this.autoStartAllowed = true;
                    break;
                }
                this.currentFileIndex = 0;
                if ((this.packEntries != null) && (this.packEntries.size() > 0))
                {
                    this.checkResults[0] = hasSDCard();
                    this.checkResults[3] = isResourceVersionStale() ? 1 : 0;
                    this.checkResults[2] = computeRequiredFiles();

                    // Free space is measured only when files are needed, because requiredSpaceMb
                    // comes from computeRequiredFiles; otherwise slot 1 stays 0.
                    if (isCheckPassed(2))
                    {
                        this.checkResults[1] = checkFreeSpace();
                    }

                    // With nothing flagged in any slot the installer finishes without showing the
                    // logo; anything flagged goes through the logo screen first.
                    if ((!isCheckPassed(0)) && (!isCheckPassed(1)) && (!isCheckPassed(2)) && (!isCheckPassed(3)))
                    {
                        changeState(21);
                        break;
                    }
                    changeState(3);
                    break;
                }
                changeState(3);
                break;
            }

            case 3:
            {    
                // Nothing happens until logoWaitTime has passed since the logo was shown.
                if (System.currentTimeMillis() - this.launchTimeMillis > this.logoWaitTime)
                {						
                    if ((this.packEntries != null) && (this.packEntries.size() > 0))
                    {          
                        // A card or space problem leads to the storage info screen; a stale
                        // version leads to the verify state. Otherwise the download needs wifi,
                        // and a reachable URL, before state 12.
                        if ((!isCheckPassed(0)) && (!isCheckPassed(1)))
                        {
                            if (isCheckPassed(3))
                            {                            
                                changeState(20);
                                break;
                            }
                            if (!isWifiConnected())
                            {
                                addErrorNumber(240);
                                changeState(5);
                                break;
                            }
                            if ((isWifiConnected()) && (!canReach(this.downloadUrl)))
                            {
                                addErrorNumber(260);
                                changeState(14);
                                break;
                            }
                            changeState(12);
                            break;
                        }
                        changeState(4);
                        break;
                    }
                    // With no pack data, the card and version checks are skipped and the download
                    // is attempted directly, still requiring wifi.
                    if (!isWifiConnected())
                    {
                        addErrorNumber(241);
                        changeState(5);
                        break;
                    }
                    if ((isWifiConnected()) && (!canReach(this.downloadUrl)))
                    {
                        addErrorNumber(261);
                        changeState(14);
                        break;
                    }
                    changeState(12);
                }
            }
                break;

            case 5:
                // The no-wifi question task starts once; subState 1 stops later ticks from
                // starting it again.
                if (this.subState == 0)
                {
                    new Thread(new NoWifiQuestionTask(this)).start();
                    this.subState = 1;
                }
                break;

            case 6:
            {				
                // In wifi-only mode this state waits for the user to return from the settings
                // screen with wifi connected.
                if ((this.wifiMode != 0) && (this.wifiMode != 2))
                {
                    if ((this.returnedFromSettings) && (isWifiConnected()))
                    {
                        changeState(12);
                        this.returnedFromSettings = false;
                    }
                    break;
                }
                // In other modes, handleWifiEnable advances one step per tick: 1 means connected
                // and the download state was already entered, -1 means the wait timed out.
                int j = handleWifiEnable();
                if (this.waitingForWifi)
                {
                    if (j > 0)
                    {
                        if (this.wifiReceiver != null)
                        {
                            unregisterReceiver(this.wifiReceiver);
                            this.wifiReceiver = null;
                        }                        
                        break;
                    }
                    if (j < 0)
                    {
                        changeState(7);
                    }
                    break;
                }
                // A first timeout asks the user to keep waiting; a timeout after that question
                // goes straight to waiting.
                if (j < 0)
                {
                    if (this.previousState == 8)
                    {
                        changeState(7);
                        break;
                    }
                    changeState(8);
                }
            }
                break;

            case 7:
                // After 30 s of focus on the waiting screen the task moves to the background while
                // the wifi receiver keeps watching.
                if ((this.hasWindowFocus) && (System.currentTimeMillis() - this.lastFocusMillis > this.wifiWaitTimeout))
                {
                    moveTaskToBack(true);
                }
                break;

            case 12:
            {
                // Starts a fresh pass with progress counters at zero, then fetches pack.info.
                if (this.subState == 0)
                {
                	this.downloadedKb = 0;
                    this.fileBytesCarry = 0;
                    this.subState = 2;					
                    break;
                }
                int upgradeNeeded;
                switch (this.subState)
                {
                    // Holds a wifi lock and makes a new client before showing the checking screen.
                    case 2:
                        acquireWifiLock();
                        this.httpClient = new HttpClient();
                        this.result = 0;
                        this.subState = 3;
                        showLayout(R.layout.gi_layout_checking_required_files);
                        break;

                    // Fetches the pack header and pack.info, then reloads the entry list and
                    // re-checks storage in subState 8; either failure ends in the error state.
                    case 3:                            
                        if (openUrlStream(this.downloadUrl))
                        {
                            if (downloadPackInfo())
                            {
                                loadPackInfo();
                                this.subState = 8;
                                break;
                            }
                            addErrorNumber(203);
                            changeState(14);
                            break;
                        }
                        addErrorNumber(204);
                        changeState(14);
                        if (this.httpClient != null)
                        {
                            this.httpClient.close();
                            this.httpClient = null;
                        }
                        break;

                    // One chunk per tick; 0 moves to the next entry and finishes after the last
                    // one, -4 fails the install, and -5 leaves the index unchanged so the same
                    // entry continues.
                    case 4:
                        upgradeNeeded = processFile(this.currentFileIndex);
                        if (upgradeNeeded == 0)
                        {
                            this.currentFileIndex += 1;
                            if (this.currentFileIndex == this.totalFileCount)
                            {
                                releaseHttpClient();
                                changeState(13);
                            }
                            break;
                        }
                        if (upgradeNeeded == -4)
                        {
                            addErrorNumber(500);
                            changeState(14);
                            if (this.httpClient != null)
                            {
                                this.httpClient.close();
                                this.httpClient = null;
                            }
                        }
                        break;

                    // Polls the Downloader. A wifi state that no longer fits wifiRetryMode marks
                    // it failed and shows the error. The size it reports drives downloadedKb, and
                    // completion or failure picks the next state.
                    case 5:
                    case 7:							
                        if (((this.wifiRetryMode == 1) && (!isWifiConnected())) || ((this.wifiRetryMode == 0) && (isWifiConnected())))
                        {
                            this.wifiRetryMode = 1;
                            m_pDownloader.failed = true;
                            addErrorNumber(246);
                            changeState(14);
                            return;
                        }
                        m_pDownloader.update();
                        m_iDownloadedSize = (int)m_pDownloader.getDownloadedSize();
                        this.downloadedKb = (m_iDownloadedSize >> 10);
                        if (m_pDownloader.completed)
                        {
                            changeState(13);
                        }
                        if (m_pDownloader.failed)
                        {
                            addErrorNumber(550);
                            changeState(14);
                        }
                        break;

                    // Updates the shared Downloader with the current list, or builds it on first
                    // use, before starting it; polling follows in subState 7.
                    case 6:
                        acquireWifiLock();
                        this.downloadBytesTotal = m_iRealRequiredSize;
                        if (m_pDownloader == null)
                        {
                            m_pDownloader = new Downloader(this.downloadUrl, sd_folder, this.downloadList, this.packSizeHeader + 4, m_iRealRequiredSize);
                        }
                        else
                        {
                            m_pDownloader.setFiles(this.downloadList);
                        }
                        m_pDownloader.start();
                        this.subState = 7;
                        break;

                    // Same routing as state 3, now on the freshly fetched pack.info: storage
                    // problems go to state 4, a stale version to the verify state 20, and needed
                    // files to the download question 9. When nothing is needed, subState 9
                    // finishes with success on the next tick.
                    case 8:
                        this.currentFileIndex = 0;
                        this.checkResults[0] = hasSDCard();
                        this.checkResults[3] = isResourceVersionStale() ? 1 : 0;
                        this.checkResults[2] = computeRequiredFiles();

                        if (isCheckPassed(2))
                        {
                            this.checkResults[1] = checkFreeSpace();
                        }							

                        if ((this.packEntries != null) && (this.packEntries.size() > 0))
                        {
                            if ((!isCheckPassed(0)) && (!isCheckPassed(1)))
                            {
                                if (isCheckPassed(3))
                                {
                                    changeState(20);
                                    break;
                                }
                                if (isCheckPassed(2))
                                {
                                    if (this.downloadList.size() <= 0)
                                    {
                                        addErrorNumber(201);
                                        changeState(14);
                                        break;
                                    }
                                    changeState(9);
                                    break;
                                }
                                this.subState = 9;
                                break;
                            }
                            changeState(4);
                            break;
                        }
                        addErrorNumber(202);
                        changeState(14);
                        break;

                    case 9:
                        changeState(13);
                        break;

                    default:
                        break;
                }
                // When an error happens while waiting for wifi in the background, the lists are
                // rebuilt, the streams are closed and the machine goes back to waiting instead of
                // staying on the error screen.
                if ((this.waitingForWifi) && (!this.hasWindowFocus) && (this.state == 14))
                {
                    this.currentFileIndex = 0;
                    computeRequiredFiles();
                    closeStreams();
                    changeState(7);
                } 

                refreshProgressView();

                // True in state 12 while the Downloader runs (subState 7), or in subState 5 while
                // in the background.
                if ((this.state == 12) && ((this.state != 12) || (this.subState == 7) || ((this.subState == 5) && (bIsPaused))))                    	
                {
                    // Example: 10 MiB already present and 5120 KB downloaded give (10240 + 5120) /
                    // 1024 = 15.00 MB received, shown against 20,971,520 / 1,048,576 = 20.00 MB. A
                    // value above the total is clamped to it.
                    float receivedSize = (float)((this.alreadyHaveBytes / 1024.0D + this.downloadedKb) / 1024.0D);
                    float totalSize = (float)(this.totalRequiredBytes / 1048576.0D);
                    if (receivedSize > totalSize)
                    {
                        receivedSize = totalSize;
                    }
                    String downloadStatusText = getString(R.string.DOWNLOADING).replace("{SIZE}", "" + this.decimalFormat.format(receivedSize)).replace("{TOTAL_SIZE}", "" + this.decimalFormat.format(totalSize));
                    if ((!bIsPaused) && (this.subState != 5))
                    {
                        runOnUiThread(new ProgressTextTask(this, downloadStatusText));
                    }
                    else if (bIsPaused)
                    {
                        // In the background the same figures go to the notification in KB. With
                        // the example above, the maximum is 20480 + 1 = 20481 and the progress is
                        // 10240 + 5120 = 15360.
                        showProgressNotification(12, downloadStatusText, this.totalRequiredBytes / 1024 + 1, this.alreadyHaveBytes / 1024 + this.downloadedKb);
                    }
                }
            }
                break;

            case 13:
                if (this.subState == 0)
                {
                    // On the first tick, a stale version is updated, the completion task starts,
                    // and this worker waits while mbStartDownloaded is still true.
                    if (isCheckPassed(3))
                    {
                    	saveResourceVersion("140");
                    }
                    new Thread(new DownloadCompleteTask(this)).start();
                    while (mbStartDownloaded)
                    {
                        try
                        {
                            Thread.sleep(100L);
                        }
                        catch (Exception localException3)
                        {}
                    }
                    this.subState = 1;
                }
                break;

            case 20:
            {
                // Runs a full pass with CRC checks. Anything that fails returns to the download
                // question, or to the storage screen when card or space is lacking; with nothing
                // to fetch the version is written and the installer finishes.
                this.forceRecheck = true;
                int requiredFiles = computeRequiredFiles();
                if (this.downloadList.size() > 0)
                {                					
                    this.forceRecheck = false;
                    saveResourceVersion("140");
                    this.checkResults[0] = hasSDCard();
                    this.checkResults[2] = requiredFiles;
                    this.checkResults[1] = checkFreeSpace();
                    if ((!isCheckPassed(0)) && (!isCheckPassed(1)))
                    {
                        changeState(9);
                        break;
                    }
                    changeState(4);
                    break;
                }
                saveResourceVersion("140");
                changeState(21);
            }
                break;

            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
                runServerCheckStep();
                break;

            default:
                break;
        }
    }
    
    private void runStateMachineStep()
    {
        // Same sub-step handling as the download state in runStateMachine, followed by the same
        // error rerouting and progress update, keyed only on subState.
        int upgradeNeeded;
        switch (this.subState)
        {
            case 2:
                acquireWifiLock();
                this.httpClient = new HttpClient();
                this.result = 0;
                this.subState = 3;
                showLayout(R.layout.gi_layout_checking_required_files);
                break;

            case 3:                    
                if (openUrlStream(this.downloadUrl))
                {
                    if (downloadPackInfo())
                    {
                        loadPackInfo();
                        this.subState = 8;
                    }
                    else
                    {                        
                    	addErrorNumber(203);
                        changeState(14);
                    }
                }
                else
                {
                	addErrorNumber(204);
                    changeState(14);
                    if (this.httpClient != null)
                    {
                        this.httpClient.close();
                        this.httpClient = null;
                    }
                }
                break;

            case 4:
            	upgradeNeeded = processFile(this.currentFileIndex);
                if (upgradeNeeded == 0)
                {
                    this.currentFileIndex += 1;
                    if (this.currentFileIndex == this.totalFileCount)
                    {
                        releaseHttpClient();
                        changeState(13);
                    }
                }
                else if (upgradeNeeded == -4)
                {
                	addErrorNumber(500);
                    changeState(14);
                    if (this.httpClient != null)
                    {
                        this.httpClient.close();
                        this.httpClient = null;
                    }
                }
                break;

            case 5:
            case 7:
                if (((this.wifiRetryMode == 1) && (!isWifiConnected())) || ((this.wifiRetryMode == 0) && (isWifiConnected())))
                {
                    this.wifiRetryMode = 1;
                    m_pDownloader.failed = true;
                    addErrorNumber(246);
                    changeState(14);
                    return;
                }
                m_pDownloader.update();
                m_iDownloadedSize = (int)m_pDownloader.getDownloadedSize();
                this.downloadedKb = (m_iDownloadedSize >> 10);
                if (m_pDownloader.completed)
                {
                    changeState(13);
                }
                if (m_pDownloader.failed)
                {
                    addErrorNumber(550);
                    changeState(14);
                }
                break;

            case 6:
                acquireWifiLock();
                this.downloadBytesTotal = m_iRealRequiredSize;
                if (m_pDownloader == null)
                {
                    m_pDownloader = new Downloader(this.downloadUrl, sd_folder, this.downloadList, this.packSizeHeader + 4, m_iRealRequiredSize);
                }
                else
                {
                    m_pDownloader.setFiles(this.downloadList);
                }
                m_pDownloader.start();
                this.subState = 7;
                break;

            case 8:
                this.currentFileIndex = 0;
                this.checkResults[0] = hasSDCard();
                this.checkResults[3] = isResourceVersionStale() ? 1 : 0;
                this.checkResults[2] = computeRequiredFiles();

                if (isCheckPassed(2))
                {
                    this.checkResults[1] = checkFreeSpace();
                }						
                if ((this.packEntries != null) && (this.packEntries.size() > 0))
                {
                    if ((!isCheckPassed(0)) && (!isCheckPassed(1)))
                    {
                        if (isCheckPassed(3))
                        {
                            changeState(20);
                            break;
                        }
                        if (isCheckPassed(2))
                        {
                            if (this.downloadList.size() <= 0)
                            {
                                addErrorNumber(201);
                                changeState(14);
                                break;
                            }
                            changeState(9);
                            break;
                        }
                        this.subState = 9;
                        break;
                    }
                    changeState(4);
                    break;
                }
                addErrorNumber(202);
                changeState(14);
                break;

            case 9:
                changeState(13);
                break;

            default:
                break;
        }

        if ((this.waitingForWifi) && (!this.hasWindowFocus) && (this.state == 14))
        {
            this.currentFileIndex = 0;
            computeRequiredFiles();
            closeStreams();
            changeState(7);
        }

        refreshProgressView();

        if ((this.state == 12) && ((this.state != 12) || (this.subState == 7) || ((this.subState == 5) && (bIsPaused))))
        {
            float receivedSize = (float)((this.alreadyHaveBytes / 1024.0D + this.downloadedKb) / 1024.0D);
            float totalSize = (float)(this.totalRequiredBytes / 1048576.0D);
            if (receivedSize > totalSize)
            {
                receivedSize = totalSize;
            }
            String downloadStatusText = getString(R.string.DOWNLOADING).replace("{SIZE}", "" + this.decimalFormat.format(receivedSize)).replace("{TOTAL_SIZE}", "" + this.decimalFormat.format(totalSize));
            if ((!bIsPaused) && (this.subState != 5))
            {
            	runOnUiThread(new ProgressTextTask(this, downloadStatusText));
            }
            else if (bIsPaused)
            {
            	showProgressNotification(12, downloadStatusText, this.totalRequiredBytes / 1024 + 1, this.alreadyHaveBytes / 1024 + this.downloadedKb);
            }
        }
    }

    
    void acquireWifiLock()
    {
        // Samples the airplane setting, then creates one full-mode lock and acquires it only when
        // not held. Wifi locks count references by default, so this keeps the count at one and a
        // single release frees it.
        this.airplaneModeOn = isAirplaneModeOn(this);
        if (this.wifiLock == null)
        {
            this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
        }
        if (!this.wifiLock.isHeld())
        {
            this.wifiLock.acquire();
        }
    }
    
    void releaseWifiLock()
    {
        // Releases the lock if held and drops it, so the next acquireWifiLock creates a new one.
        if (this.wifiLock != null)
        {
            if (this.wifiLock.isHeld())
            {
                this.wifiLock.release();
            }
            this.wifiLock = null;
        }
    }
    
    private void refreshProgressView()
    {
        // Posts a screen refresh for state 20, or for state 12 once the Downloader is running,
        // unless the activity is paused or the cancel question is up.
        if ((this.state == 12) || (this.state == 20))
        {
            if ((this.subState != 5) && ((this.state != 12) || (this.subState == 7)) && (!bIsPaused))
            {
            	runOnUiThread(new ProgressRefreshTask(this));
            }
        }
    }
    
    
    private void updateProgressView()
    {
        // Same progress text and notification update that runStateMachine does after each download
        // tick.
        if ((this.state == 12) && ((this.state != 12) || (this.subState == 7) || ((this.subState == 5) && (bIsPaused))))
        {
            float receivedSize = (float)((this.alreadyHaveBytes / 1024.0D + this.downloadedKb) / 1024.0D);
            float totalSize = (float)(this.totalRequiredBytes / 1048576.0D);
            if (receivedSize > totalSize)
            {
                receivedSize = totalSize;
            }
            String downloadStatusText = getString(R.string.DOWNLOADING).replace("{SIZE}", "" + this.decimalFormat.format(receivedSize)).replace("{TOTAL_SIZE}", "" + this.decimalFormat.format(totalSize));
            if ((!bIsPaused) && (this.subState != 5))
            {
            	runOnUiThread(new ProgressTextTask(this, downloadStatusText));
            }
            else if (bIsPaused)
            {
            	showProgressNotification(12, downloadStatusText, this.totalRequiredBytes / 1024 + 1, this.alreadyHaveBytes / 1024 + this.downloadedKb);
            }
        }
    }


    private static String ovWifiMode()
    {
        // Raw WIFI_MODE value from the config file, or null when unset.
        return SUtils.getOverriddenSetting(CONFIG_FILE, "WIFI_MODE");
    }
    
    private void runServerCheckStep()
    {
        // Handles the update-check states: 23 decides whether to check, 24 sends the request, 25
        // waits and compares versions, and 30 opens the link. States 27 to 29 wait for a button
        // and do nothing here.
        switch (this.state)
        {
            case 23:                        
            {
                // Makes sure the URL exists in case state 3 was skipped, as when state 2 finishes
                // without the logo.
                if (this.downloadUrl == "")
                {
                    initLinkUrl();
                }                
                File dataDirectory = Environment.getDataDirectory();
                StatFs stat = new StatFs(dataDirectory.getPath());
                stat.getBlockSize();
                stat.getAvailableBlocks();
                // A check is made at most once per run and only when a week has passed; otherwise
                // the installer finishes. dataCheckDone is set either way, so changeState(21) is
                // no longer redirected here.
                if ((autoStartAllowed) && (!dataCheckDone) && (!updateCheckStarted))
                {
                    if (isUpdateCheckDue())
                    {
                        sbStarted = false;                   	
                        this.device = new Device();
                        this.player = new XPlayer(this.device);
                        this.updateCheckStarted = true;
                        changeState(24);
                    }
                    else
                    {
                        changeState(21);
                    }
                }
                else
                {
                    changeState(21);
                }
                this.dataCheckDone = true;
                break;
            }
                
            case 24:
            {
                // The request body is "key=" followed by the text of the serialkey raw resource;
                // an UPDATE_LINK in the config file replaces the default address.
                String requestData = "key=" + SUtils.ReadFile(R.raw.serialkey);
                String updateLink = SUtils.getOverriddenSetting(CONFIG_FILE, "UPDATE_LINK");
    			this.player.sendRequest(updateLink != null ? updateLink : "https://secure.publisher.example/partners/android/update_check.php", requestData);
    			changeState(25);
                break;
            }

            case 25:
            {
                // polling del callback del servidor
                while (!this.player.isRequestComplete())
                {
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (Exception localException)
                    {
                    }
                }

                // La respuesta llego (o fallo): analizamos
                if (this.player.response != null)
                {
                    // A reply saying there is no live release counts as up to date.
                    if (this.player.response.contains("Error: No live release"))
                    {
                        changeState(29);
                        break;
                    }
                    String currentVersion = "";
                    String serverVersion;
                    try
                    {
                        currentVersion = SUtils.ReadFile(R.raw.infoversion);
                        serverVersion = GetCurrentVersion(this.player.response);
                    }
                    catch (Exception e)
                    {
                        // If reading either version throws, updateCheckStarted is cleared, so the
                        // tail of this method moves straight to state 21 whatever state was
                        // chosen.
                        this.updateCheckStarted = false;
                        serverVersion = "";
                    }

                    // Plain string equality: "3.1.4" against "3.1.5" differs and leads to the
                    // update question, while a null reply goes to the retry question.
                    if (currentVersion.compareTo(serverVersion) == 0)
                    {
                        changeState(29);
                        break;
                    }
                    changeState(27);
                    break;
                }
                changeState(28);
                break;
            }

            case 30:
            	try
                {					
                    // Opens the reply from its first "http" in the browser and clears
                    // autoStartAllowed, so finishing does not start the game; any failure is
                    // ignored and the installer still finishes.
                    String linkUrl = this.player.response;
                    int begin = linkUrl.indexOf("http");
                    linkUrl = linkUrl.substring(begin);
                    Intent i = new Intent("android.intent.action.VIEW", Uri.parse(linkUrl));
                    startActivity(i);
                    autoStartAllowed = false;
                }
                catch (Exception e)
                {}
            	changeState(21);
				break;
			default:
				break;
        }
        // Without a started check every pass here ends the installer, which covers the branch
        // where no check was due.
        if (!this.updateCheckStarted)
        {
        	changeState(21);
        }
    }
    
    private void restartInstall()
    {
        // Re-enters the check state, which rebuilds all four check slots.
        changeState(2);
    }
    
    
    private int queryWifiMode()
    {
        // A WIFI_MODE value in the config file wins: WIFI_ONLY or TRUE give 1, WIFI_3G or FALSE
        // give 0, and the third listed value gives 2. Any other value falls through to asking the
        // server.
        String mode = SUtils.getOverriddenSetting(CONFIG_FILE, "WIFI_MODE");
        if (mode != null)
        {
            if ((mode.equals("WIFI_ONLY")) || (mode.equals("TRUE")))
            {
                return 1;
            }
            if ((mode.equals("WIFI_3G")) || (mode.equals("FALSE")))
            {
                return 0;
            }
            if (mode.equals("WIFI_3G_ORANGE_IL"))
            {
                return 2;
            }
        }						
        this.device = new Device();
        this.player = new XPlayer(this.device);		
        String wifiModeLink = SUtils.getOverriddenSetting(CONFIG_FILE, "WIFI_MODE_LINK");
        this.player.sendWifiModeRequest(wifiModeLink != null ? wifiModeLink : XPlayer.WIFI_MODE_URL);
        // Blocks the calling thread in 50 ms sleeps until the server reply is handled. A null
        // reply, an error code or an unknown string all give 1, so the default is wifi-only.
        while (!this.player.handleWifiModeRequest())
        {
            try
            {
                Thread.sleep(50L);
            }
            catch (Exception localException)
            {}
        }
        if (XPlayer.getWHTTP().response == null)
        {
            return 1;
        }
        if (XPlayer.getLastErrorCode() == 0)
        {
            if (XPlayer.getWHTTP().response.equals("WIFI_ONLY"))
            {
                return 1;
            }
            if (XPlayer.getWHTTP().response.equals("WIFI_3G"))
            {
                return 0;
            }
            if (XPlayer.getWHTTP().response.equals("WIFI_3G_ORANGE_IL"))
            {
                return 2;
            }
        }
        return 1;
    }

    
    private static String readResourceVersion()
    {
        // Reads the version file that isResourceVersionStale compares with "140".
        return SUtils.ReadFile("/data/data/com.solsatra.android.GAND.GloftGTHF/prefs/gl_res_ver");
    }
    
    
    boolean isWifiConnected()
    {
        // Both must hold: the wifi radio is enabled and the wifi network reports connected.
        // Without a connectivity manager the answer is false.
        boolean connected = false;
        if (this.connectivityManager != null)
        {
            NetworkInfo ni = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null)
            {
                connected = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }
        }
        return (this.wifiManager.isWifiEnabled()) && (connected);
    }
    
    private static void saveResourceVersion(String version)
    {
        // Creates the prefs folder when the file is new, or deletes the old file, then writes the
        // value; errors are swallowed and leave the old state.
        try
        {
            File idFile = new File("/data/data/com.solsatra.android.GAND.GloftGTHF/prefs/gl_res_ver");
            if (!idFile.exists())
            {
                File folder = new File(idFile.getParent());
                folder.mkdirs();
            }
            else
            {
                idFile.delete();
            }
            SUtils.WriteFile("/data/data/com.solsatra.android.GAND.GloftGTHF/prefs/gl_res_ver", version);
        }
        catch (Exception localException)
        {
        }
    }
    
    private static String setSDFolder()
    {		
        // Fixed external-storage folder that onCreate copies into sd_folder.
        return "/sdcard/vendor/games/GloftGTHF/";		
    }
    
    // one step of turning wifi on and waiting for a connection; 1 when connected, -1 on timeout
    private int handleWifiEnable()
    {
        int rc = 0;
        switch (this.wifiStep)
        {
            case 0:
                if (!this.wifiManager.isWifiEnabled())
                {
                    this.wifiManager.setWifiEnabled(true);
                    this.wifiStep -= 1;
                }
                break;

            case 1:
                if (this.wifiLock == null)
                {
                    this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
                    this.wifiStep -= 1;
                }
                break;

            case 2:
                if (!this.wifiLock.isHeld())
                {
                    this.wifiLock.acquire();
                    this.wifiStep -= 1;
                }
                break;

            case 3:
                if (this.wifiManager.getConnectionInfo() == null)
                {
                    this.wifiStep -= 1;
                    this.wifiWaitCount += 1;
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (Exception localException3)
                    {
                    }
                    // Each call sleeps one second, so waits 1 to 30 continue and the 31st returns
                    // -1, about 31 seconds in all. The step stays at 3 and the count is not reset,
                    // so a later call returns -1 again after one more second.
                    if (this.wifiWaitCount <= this.wifiMaxWaitSeconds)
                    {
                        break;
                    }
                    if (this.httpClient != null)
                    {
                        this.httpClient.close();
                        this.httpClient = null;
                    }
                    rc = -1;
                }
                else
                {
                    this.wifiWaitCount = 0;
                }
                break;

            case 4:
                boolean netConnected = isWifiConnected();
                if (!netConnected)
                {
                    this.wifiStep -= 1;
                    this.wifiWaitCount += 1;
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (Exception localException4)
                    {
                    }
                    // After the same 31-second limit the sequence restarts from step 0 with the
                    // count cleared and -1 returned.
                    if (this.wifiWaitCount > this.wifiMaxWaitSeconds)
                    {
                        if (this.activeNetworkInfo == null)
                        {
                            if (this.httpClient != null)
                            {
                                this.httpClient.close();
                                this.httpClient = null;
                            }
                            rc = -1;
                        }
                        else
                        {
                            rc = -1;
                        }
                        this.wifiStep = -1;
                        this.wifiWaitCount = 0;
                    }
                }
                else
                {
                    // On connection the download state is entered for a wifi download, and wifi is
                    // marked to be turned off again before the game starts, since this sequence
                    // turned it on.
                    this.wifiWaitCount = -1;
                    this.wifiStep = 0;
                    this.wifiRetryMode = 1;
                    changeState(12);
                    this.wifiTurnOffOnExit = true;
                    rc = 1;
                }
                break;

            default:
                break;
        }
        this.wifiStep += 1;
        return rc;
    }
    
   private boolean canUseDataConnection()
    {
        // Never in wifi-only mode. Otherwise the active network must exist, must not be wifi, and
        // must reach downloadUrl.
        boolean dataOk = false;
        if (this.wifiMode == 1)
        {
            dataOk = false;
        }
        else
        {
            this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
            if ((this.activeNetworkInfo != null) && (this.activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) && (canReach(this.downloadUrl)))
            {
                dataOk = true;
            }
            else
            {
                dataOk = false;
            }
        }
        return dataOk;
    }
    
    private String buildDownloadLink()
    {
        // Builds the same address as initLinkUrl and sets usingDataLink the same way, but returns
        // it instead of storing it in downloadUrl.
        String dataUrl;
        String overrideUrl = SUtils.getOverriddenSetting(CONFIG_FILE, "DATA_LINK");
        if (overrideUrl != null)
        {
            dataUrl = overrideUrl;
            this.usingDataLink = true;
        }
        else
        {
            this.usingDataLink = false;
            String linkUrl = "https://dl.publisher.example/partners/androidmarket/d.cdn.php?model=" + SUtils.getPhoneModel() + "&device=" + SUtils.getPhoneDevice() + "&product=1213&version=1.4.0";
            dataUrl = linkUrl + "&portal=" + m_portalCode;
        }
        return dataUrl;
    }
    
    
	private int checkFreeSpace()
    {
        // Creates sd_folder if needed so StatFs has a path, then multiplies block size by free
        // blocks. Example: 4096-byte blocks x 25,600 free = 104,857,600 bytes = 100 MB, which is
        // at least 7 MB, so the result is 0. A result of 0 MB with no card flagged re-tests the
        // card, and any exception gives 1.
        try
        {
            File sdDir = new File(sd_folder + "/");
            if (!sdDir.exists())
            {
                sdDir.mkdirs();
            }
            StatFs stat = new StatFs(sd_folder);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long freeBytes = blockSize * availableBlocks;
            this.freeSpaceMb = ((int)(freeBytes / 1048576L));
            if ((this.freeSpaceMb == 0) && (!isCheckPassed(0)))
            {
                this.checkResults[0] = hasSDCard();
            }
        }
        catch (Exception e)
        {
            return 1;
        }
        return this.freeSpaceMb >= this.requiredSpaceMb ? 0 : 1;
    }
    
    private void dismissErrorDialog()
    {
        // Cancels the last diagnostic dialog, if one was ever created.
        if (this.errorDialog != null)
        {
            this.errorDialog.cancel();
        }
    }

    private String buildConfigString()
    {
        // Five fixed digits, a digit for wifiMode (0 gives 2, 1 gives 1, 2 gives 3, anything else
        // 0), then "-02" and "-1213". Example: mode 1 gives "111201-02-1213".
        String config = "";
        config += "1";
        config += "1";
        config += "1";
        config += "2";
        config += "0";
        switch (this.wifiMode)
        {
            case 0:
                config += "2";
                break;
            case 1:
                config += "1";
                break;
            case 2:
                config += "3";
                break;
            default:
                config += "0";
        }
        config += "-02";
        config += "-1213";
        return config;
    }
 
    void startWifiWatch()
    {
        // Registers the wifi receiver only when none is stored, keeping at most one registered
        // through this field, which is the one unregisterWifiReceiver can remove.
        this.waitingForWifi = true;
        if (this.wifiReceiver == null)
        {
            this.wifiStateCheckEnabled = true;
            this.wifiReceiver = new WifiStateReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(this.wifiReceiver, intentFilter);
        }
    }
    
    public final String formatLayoutString(int layoutId, String template, String value)
    {
        // Loads the string resource and replaces the placeholder, "{SIZE}" by default, with value.
        if (template == null)
        {
            template = "{SIZE}";
        }
        String text = getString(layoutId);
        return text.replace(template, value);
    }
    
    public final ArrayList getPendingViews()
    {
        return this.pendingViews;
    }
    
    public final boolean isCheckPassed(int checkIndex)
    {
        // True when the slot holds 1, which in every slot means a condition that needs handling,
        // not a passed check.
        return this.checkResults[checkIndex] == 1;
    }
    
    final void cancelNotification()
    {
        // Fetches the manager afresh, so this works even before any notification was built.
        this.notificationManager = (NotificationManager)getSystemService("notification");
        this.notificationManager.cancel(this.notificationId);
    }
    
    public final void handleButtonClick(int buttonId)
    {
        // Runs a button's action: it moves the state machine and may also toggle wifi, close the
        // client or finish the activity.
        switch (buttonId)
        {
            case R.id.bt_ly_confirm_3g_yes:
            case R.id.bt_ly_confirm_waiting_for_wifi_carrier:
                // Choosing mobile data turns wifi off, noting it should be turned on again at
                // exit, and downloads only if a non-wifi network can reach the URL; otherwise the
                // no-data screen is shown.
                if (this.wifiManager.isWifiEnabled())
                {
                    this.wifiManager.setWifiEnabled(false);
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (Exception localException4)
                    {}
                    this.wifiTurnOnOnExit = true;
                }
                if (canUseDataConnection())
                {
                    this.wifiRetryMode = 0;
                    changeState(12);
                }
                else
                {
                    changeState(11);
                }
                break;

            case R.id.bt_ly_confirm_3g_no:
            case R.id.bt_ly_download_files_question_no:
                changeState(19);
                break;

            case R.id.bt_ly_confirm_update_yes:
                // Writing "0.0.1" makes the next launch see a stale version and re-verify the
                // files before the link is opened in state 30.
                saveResourceVersion("0.0.1");
                changeState(30);
                break;

            case R.id.bt_ly_confirm_update_no:
                changeState(21);
                break;

            case R.id.bt_ly_confirm_waiting_for_wifi_retry:
            case R.id.bt_ly_download_files_no_wifi_question_yes:
            case R.id.bt_ly_no_data_connection_found_yes:
                changeState(6);
                break;

            case R.id.bt_ly_waiting_for_wifi_cancel:
                // Falls through on purpose: cancelling the wait also stops waiting for wifi, then
                // takes the shared cancel path that closes the client and postpones the install.
                this.waitingForWifi = false;
            case R.id.bt_ly_confirm_waiting_for_wifi_cancel:
            case R.id.bt_ly_download_files_error_no:
            case R.id.bt_ly_no_data_connection_found_no:
            case R.id.bt_ly_searching_for_wifi_cancel:
                if (this.httpClient != null)
                {
                    this.httpClient.close();
                    this.httpClient = null;
                }
                this.autoStartAllowed = false;
                changeState(19);
                break;

            case R.id.bt_ly_download_anytime_ok:
            case R.id.bt_ly_license_info_ok:
            case R.id.bt_ly_sd_space_ok:
                // Quits without starting the game: autoStartAllowed is cleared before state 21
                // ends the worker loop.
                this.autoStartAllowed = false;
                changeState(21);
                finish();
                break;

            case R.id.bt_ly_download_files_cancel:
                // Only during a download: saves the sub-step and switches to 5, which keeps
                // polling the Downloader while the on-screen progress pauses behind the question.
                if (this.state == 12)
                {
                    this.savedSubState = this.subState;
                    this.subState = 5;
                    showLayout(R.layout.gi_layout_download_files_cancel_question);
                }
                break;

            case R.id.bt_ly_download_files_cancel_question_yes:
                // Cancelling stops the download, closes the streams and deletes the partial zip of
                // the current entry if it lies inside DATA_PATH.
                new CancelDownloadThread(this).start();
                changeState(19);
                try
                {
                    this.autoStartAllowed = false;
                    closeStreams();
                    PackEntry pe = (PackEntry)this.downloadList.get(this.currentFileIndex);
                    String path = pe.getFolder();
                    path = path.replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
                    String rename = path + "/" + pe.getZipName();
                    rename = DATA_PATH + rename;
                    File f = new File(rename);
                    if (f.exists() && isInsideDataPath(f))
                    {
                        f.delete();
                    }
                }
                catch (Exception e)
                {}
                break;

            case R.id.bt_ly_download_files_cancel_question_no:
                if (this.state == 12)
                {
                    this.subState = this.savedSubState;
                    showLayout(R.layout.gi_layout_download_files_ads);
                }
                break;

            case R.id.bt_ly_download_files_error_yes:
                // Retry after an error starts over from pack.info with the index at 0, but asks
                // about wifi first when it is not connected.
                this.currentFileIndex = 0;
                closeStreams();
                if (!isWifiConnected())
                {
                    addErrorNumber(244);
                    changeState(5);
                }
                else
                {
                    changeState(12);
                }
                break;

            case R.id.bt_ly_download_files_no_wifi_question_no:
                // In wifi-only mode no means postpone; in other modes it switches to mobile data
                // like the 3G confirmation.
                if (this.wifiMode == 1)
                {
                    changeState(19);
                }
                else
                {
                    if (this.wifiManager.isWifiEnabled())
                    {
                        this.wifiManager.setWifiEnabled(false);
                        try
                        {
                            Thread.sleep(50L);
                        }
                        catch (Exception localException3)
                        {}
                        this.wifiTurnOnOnExit = true;
                    }
                    if (canUseDataConnection())
                    {
                        this.wifiRetryMode = 0;
                        changeState(12);
                    }
                    else
                    {
                        changeState(11);
                    }
                }
                break;

            case R.id.bt_ly_download_files_question_yes:
                // A wifi download, or one not yet chosen, needs wifi now. A mobile-data download
                // fails if wifi has come up since, because the Downloader poll would abort it
                // anyway.
                if (this.wifiRetryMode != 0)
                {
                    this.wifiRetryMode = 1;
                    if (!isWifiConnected())
                    {
                        addErrorNumber(245);
                        changeState(5);
                        break;
                    }
                }
                else if (isWifiConnected())
                {
                    this.wifiRetryMode = 1;
                    addErrorNumber(517);
                    changeState(14);
                    break;
                }
                // Waits on the calling thread until StartDownloadTask sets mbStartDownloaded, then
                // enters the download state, which starts the Downloader directly because the
                // previous state is 9.
                new Thread(new StartDownloadTask(this)).start();
                while (!mbStartDownloaded)
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (Exception localException5)
                    {}
                }
                createNoMedia(DATA_PATH);
                this.result = 0;
                changeState(12);
                showLayout(R.layout.gi_layout_download_files_ads);
                break;

            case R.id.bt_ly_retry_update_yes:
                changeState(24);
                break;

            case R.id.bt_ly_retry_update_no:
                this.result = 0;
                changeState(21);
                break;

            case R.id.bt_ly_success_downloaded_ok:				
                // Allows the game to start; changeState(21) may first run the weekly update check.
                this.autoStartAllowed = true;
                this.result = 0;
                changeState(21);
                break;

            case R.id.bt_ly_waiting_for_wifi_ok:
                moveTaskToBack(true);
                break;

            default:
                break;
        }
    }
          

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();        
        // The storage folder is fixed before anything else and saved as the SDFolder preference in
        // GTRacingPrefs.
        sd_folder = setSDFolder();
        DATA_PATH = sd_folder + "/";
        SUtils.setPreference("SDFolder", sd_folder, mPreferencesName);
        // Started with the finishGame extra, the activity closes at once without setting up
        // anything.
        if ((intent != null) && (intent.getExtras() != null) && (intent.getExtras().getBoolean("finishGame")))
        {
            finish();
            return;
        }        
        
        m_portalCode = "02";
        
        this.wifiManager = (WifiManager)getSystemService("wifi");
        mDeviceInfo = (TelephonyManager)getSystemService("phone");
        this.connectivityManager = (ConnectivityManager)getSystemService("connectivity");
        this.serverConfig = new ServerConfig(); 
        this.serverConfig.init(this);
                
        // A stale version deletes pack.info so the list is fetched again; a fresh install with no
        // data folder writes "140" so it is not treated as stale later.
        if (isResourceVersionStale())
        { 
            File f = new File("/data/data/com.solsatra.android.GAND.GloftGTHF/pack.info");
            if (f.exists())
            {
                f.delete();
            }
            this.packEntries = null;
        }    
        else
        {
            File appDir = new File(DATA_PATH);
            if (!appDir.exists())
            {
            	saveResourceVersion("140");
            }            
        }        
        loadPackInfo();                
        this.result = 0;
        // run() sets this back to true when the worker starts, so the false here covers only the
        // time before onStart.
        this.autoStartAllowed = false;        
        
        Tracking.init(mDeviceInfo);
        // Listens for airplane mode changes for the life of the activity; onDestroy unregisters
        // it.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.AIRPLANE_MODE");
        this.airplaneReceiver = new AirplaneModeReceiver(this);
        registerReceiver(this.airplaneReceiver, intentFilter);
        
        m_sInstance = this;        
    }
    

    @Override
    protected void onDestroy()
    {
        super.onDestroy();        
        // Releases the client, the wifi lock and both receivers, clears the shared instance, and
        // kills the process unless the game was started, so a closed installer leaves no worker
        // thread running.
        if (this.httpClient != null)
        {
            this.httpClient.close();
            this.httpClient = null;
        }
        if (this.wifiLock != null)
        {
            if (this.wifiLock.isHeld())
            {
                this.wifiLock.release();
            }
            this.wifiLock = null;
        }
        if (this.airplaneReceiver != null)
        {
            unregisterReceiver(this.airplaneReceiver);
            this.airplaneReceiver = null;
        }        
        unregisterWifiReceiver();
        m_sInstance = null;
        this.assets = null;        
               
        if (!sbStarted)
        {
            if (android.os.Build.VERSION.SDK_INT > 7)
            {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else
            {
                System.exit(0);
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false for volume and camera keys so the system still handles them, and true for
        // every other key.
        return (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP) && (keyCode != KeyEvent.KEYCODE_CAMERA);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The first back release takes the visible dialog's cancel or no action; repeated events
        // are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
        	cancelCurrentLayoutAction();
            return true;
        }
        
        return (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP) && (keyCode != KeyEvent.KEYCODE_CAMERA);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();        
        
        // Switches the worker to background mode, where only the download and verify states
        // advance.
        bIsPaused = true;
        
        dismissErrorDialog();        
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        bIsPaused = false;
                
        // Returning from wifi settings in wifi-only mode starts the download if wifi is now
        // connected; the flag is cleared either way.
        if ((this.wifiMode == 1) && (this.returnedFromSettings))
        {
            if (isWifiConnected())
            {
                changeState(12);
            }
            this.returnedFromSettings = false;
        }
        
        cancelNotification();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();                               
        
        // The worker thread starts only once per activity instance, even though onStart runs again
        // after each stop.
        if (!this.started)
        {
            this.started = true;
            this.assets = getAssets();
            new Thread(this).start();
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();                
    }
    
    
    // long presses on the logo corners show installer diagnostics
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Corner presses count only on the download question, or on the license, no-wifi, error
        // and error-info screens when earlier error codes exist; everywhere else touches go to the
        // default handling.
        boolean showing = ((m_prevErrorMessage != "") && ((this.state == 1) || (this.state == 14) || (this.state == 5) || (this.state == 31))) || (this.state == 9);
        if (!showing)
        {
            return false;
        }
        // The corner size is the larger of the logo's bottom edge and right edge, measured once
        // when the logo is first found.
        if ((this.logoTouchLeft == 0) && (this.logoTouchBottom == 0))
        {
            ImageView iv = (ImageView)findViewById(R.id.LogoImage);
            if (iv != null)
            {
                int height = iv.getHeight() + iv.getTop();
                int width = iv.getWidth() + iv.getLeft();
                this.logoTouchLeft = (this.logoTouchBottom = Math.max(height, width));
            }
        }				
        // On the download question the gesture has two parts: press in the left corner, drag into
        // the right corner, and release there more than m_delayTime later. It then shows the
        // configuration and install path.
        if (this.state == 9)
        {
        	final int action = ev.getAction();            
            Display display = getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            display.getHeight();
            float tx = ev.getX();
            float ty = ev.getY();
            // A press in the left corner arms the gesture and closes any open dialog; lifting
            // there disarms it.
            if ((tx < this.logoTouchLeft) && (ty < this.logoTouchBottom))
            {
            	switch (action)
                {
	            	case MotionEvent.ACTION_DOWN:
	                    this.touchArmed = true;
	                    this.touchSecondStage = false;
	                    dismissErrorDialog();
	                    break;
	                case MotionEvent.ACTION_UP:
	                    this.touchArmed = false;
	                    break;
	                default:
	                    break;
                }
            }
            else if ((tx > screenWidth - this.logoTouchLeft) && (tx < screenWidth) && (ty < this.logoTouchBottom))
            {
                switch (action)
                {
                case MotionEvent.ACTION_DOWN:
                    this.touchSecondStage = false;
                    this.touchArmed = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // The time runs from the first move into the right corner, so the finger must
                    // stay there more than one second before lifting.
                    if ((this.touchSecondStage) && (System.currentTimeMillis() - this.touchStartMillis > m_delayTime))
                    {
                        this.touchArmed = false;
                        this.touchSecondStage = false;
                        
                        this.errorDialog = new AlertDialog.Builder(this).setNeutralButton("Close", null).create();
                        String message = "Configuration: " + buildConfigString();
                        message += "\nInstallation Path: " + DATA_PATH;
                        this.errorDialog.setMessage(message);
                        this.errorDialog.setTitle("Installer version 3.3.1461");
                        this.errorDialog.show();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
					if (this.touchArmed)
					{
					    this.touchStartMillis = System.currentTimeMillis();
					    this.touchSecondStage = true;
					    this.touchArmed = false;
					}
					break;
                default:
                    break;
                }
            }
            else
            {
                // Pressing or lifting anywhere else resets both stages.
                switch (action)
                {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                	this.touchArmed = false;
	                	this.touchSecondStage = false;
	                	break;
	                default:
	                    break;
                }
            }
            return true;
        }
        // On the other screens a press held in the left corner for more than m_delayTime shows the
        // device, the game, the configuration and the saved error codes.
        if ((ev.getX() < this.logoTouchLeft) && (ev.getY() < this.logoTouchBottom))
        {
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    this.touchStartMillis = System.currentTimeMillis();
                    this.touchArmed = true;
                    dismissErrorDialog();
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if ((this.touchArmed) && (System.currentTimeMillis() - this.touchStartMillis > m_delayTime))
                    {
                        this.touchArmed = false;															
                        this.errorDialog = new AlertDialog.Builder(this).setNeutralButton("Close", null).create();
                        String message = "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + "\nGame: " + getString(R.string.app_name) + " " + "1.4.0";
                        message += "\nConfiguration: " + buildConfigString();
                        message += "\nError:" + m_prevErrorMessage;
                        this.errorDialog.setMessage(message);
                        this.errorDialog.setTitle("Installer version 3.3.1461");
                        this.errorDialog.show();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        
        return false;
    }

    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        this.hasWindowFocus = hasFocus;
        // The loss time is also recorded; state 7 measures its 30-second limit from the latest
        // focus change.
        s_isPauseGame = !hasFocus;	
        this.lastFocusMillis = System.currentTimeMillis();
    }
    
    @Override
    public void run()
    {    	
        // Gives the worker thread its own message queue, which Android requires of any thread that
        // creates a Handler.
        Looper.prepare();        
        
        this.state = 0;
        this.subState = 0;
        this.result = 0;
        this.autoStartAllowed = true;
        mbStartDownloaded = false;
        
        this.decimalFormat = new DecimalFormat("#,##0.00");
        long time;

        // Steps the machine until the finished state or a started game; each pass runs at most one
        // step.
        while ((this.state != 21) && (!sbStarted))
        {
            this.stepDone = false;
            time = System.currentTimeMillis();						
            if (bIsPaused)
            {   				
                // while in background only the download and verification keep running
                if (((this.state != 12) && (this.state != 20)) || ((this.state == 12) && (this.subState != 7) && (this.subState != 5) && (this.subState != 4)))
                {
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (Exception localException8)
                    {}
                    continue;												
                }
                if ((this.state == 12) && (this.subState == 7))
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch (Exception localException9)
                    {}
                }
            }
            runStateMachine();
            // While the Downloader runs, the pause is 50 ms divided by the step's time. Example: a
            // 10 ms step sleeps 5 ms, a step of 51 ms or more gets 0, and a step too fast to
            // measure sleeps the full 50 ms. Other states sleep 20 ms.
            if ((this.state == 12) && (this.subState == 7))
            {
                if (System.currentTimeMillis() - time == 0L)
                {
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch (Exception localException10)
                    {}
                }
                else
                {
                    try
                    {
                        Thread.sleep(50L / (System.currentTimeMillis() - time));
                    }
                    catch (Exception localException11)
                    {}
                }
            }
            else
            {
                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception localException12)
                {}
            }
            this.stepDone = true;
        }
        
        // all checks passed: load the native libraries and start the game
        if ((this.result == 0) && (this.autoStartAllowed))
        {
            try
            {
                if ((sNativeLibs != null) && (sNativeLibs.length > 0))
                {
                    // Libraries load in the order computeRequiredFiles found them.
                    for (int j = 0; j < sNativeLibs.length; j++)
                    {
                        System.load(LIBS_PATH + sNativeLibs[j]);
                    }
                }
            }
            catch (Exception localException13)
            {}

            // Undoes this run's change to the wifi radio before leaving, as recorded by
            // wifiTurnOffOnExit or wifiTurnOnOnExit.
            if (this.wifiTurnOffOnExit)
            {
                this.wifiManager.setWifiEnabled(false);
            }
            else if (this.wifiTurnOnOnExit)
            {
                this.wifiManager.setWifiEnabled(true);
            }
            createNoMedia(DATA_PATH);	
            
            Tracking.onLaunchGame(2);
            
            // Set before finish() so onDestroy leaves the process alive for the game.
            sbStarted = true; 
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.solsatra.android.GAND.GloftGTHF.GTRacing");            
            // Waits until the installer window has focus again before starting the game activity.
            while(s_isPauseGame){
            	try
                {
                    Thread.sleep(100L);
                }
                catch (Exception localException3)
                {
                }
            }

            startActivity(intent);
        }
        // Finishes in every case; without a started game, onDestroy then ends the process.
        finish();
    }
}
