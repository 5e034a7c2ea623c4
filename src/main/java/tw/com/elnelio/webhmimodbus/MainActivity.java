/*
 * Hosts a WebView that shows pages served from the device by an embedded WebServer, configured
 * from the "appsetting" preferences. onCreate wires the WebView client and context menu, then
 * loadSettings builds the URL, applies zoom and orientation, recreates the server and loads the
 * page. loadSettings runs again when SettingActivity returns RESULT_OK and on every resume after a
 * pause. The server gets a TextConverter, so text it transforms passes through RegisterCache.
 * RegisterCache polling starts on create and resume, stops on pause and is flushed on destroy, and
 * pausing also suspends the WebView and posts a notification.
 */
package tw.com.elnelio.webhmimodbus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

import tw.com.elnelio.log.Logger;
import tw.com.elnelio.modbus.register.RegisterCache;
import tw.com.elnelio.web.WebServer;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Stays null until startServer builds one and goes back to null if construction throws
     * IOException, so every use checks for null first.
     */
    private WebServer server = null;
    /**
     * One converter instance is handed to every WebServer that startServer creates.
     */
    private TextConverter converter = new TextConverter();
    private NotificationManager notificationManager;
    /**
     * Replaced on every page start by showProgressDialog and dismissed when the page finishes or
     * fails.
     */
    ProgressDialog progressDialog;

    /**
     * Built by loadSettings from base address, port and optional start page; the home menu item
     * reloads it.
     */
    private String url = "";
    private boolean demoMode = true;
    /**
     * Set only in onPause, so onResume reloads and restarts things only after a real pause, not on
     * the first start, where onCreate has already loaded the page.
     */
    private boolean paused = false;
    /**
     * Set by the home menu item and cleared after one page load, so Back cannot return to pages
     * visited before going home.
     */
    boolean clearHistoryOnLoad=false;
    private int httpPort=8080;

    /**
     * The dialog is shown before it gets its layout, so the custom progressdialog layout replaces
     * the content set up when it is shown. A BadTokenException, raised when the activity window
     * cannot take the dialog, is only logged, and the dialog is still configured and returned.
     */
    private ProgressDialog createProgressDialog(Context mContext) {
        ProgressDialog dialog = new ProgressDialog(mContext);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.logWarning("createProgressDialog",e.toString());
        }
        dialog.setCancelable(false);
        // A transparent window background leaves only the custom layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.progressdialog);
        return dialog;
    }

    private void loadSettings(){
        SharedPreferences sp = getSharedPreferences("appsetting", MODE_PRIVATE);
        url = sp.getString("url", "http://0.0.0.0");
        // A stored empty string falls back to the same base as a missing key.
        if (url.isEmpty()) {
            url = "http://0.0.0.0";
        }
        boolean horizontal = sp.getBoolean("orientation", true);
        int scale = sp.getInt("scale", 100);
        this.demoMode = sp.getBoolean("DEMO", true);
        this.httpPort = sp.getInt("HttpPort", 8080);
        url = url + ":" + String.valueOf(httpPort);

        // Any language code containing "zh" selects the Chinese start page, and only in demo mode.
        if (demoMode && Locale.getDefault().getLanguage().indexOf("zh") >= 0) {
            url += "/indexzh.html";
        }
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // A scale of 100 fits the page to the screen through the wide viewport; any other value,
        // e.g. 150, turns that off and starts at 150 percent instead.
        if(scale==100) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
        }
        else{
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.setInitialScale(scale);
        }
        if (horizontal) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The server is recreated before the page is requested, so a port change from the settings
        // takes effect for this load.
        startServer();
        webView.loadUrl(url);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // A failed server construction leaves server null, so the name is only set on a live
        // server.
        if (server != null) {
            server.setAppName( getResources().getString(R.string.app_name)+" / V5");
        }

    }
    /**
     * Dismisses any dialog still showing so that back-to-back page starts never stack dialogs.
     */
    final void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = createProgressDialog(this);
        progressDialog.show();
    }

    private void showRunningNotification() {

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification reopens MainActivity; FLAG_UPDATE_CURRENT reuses a matching
        // pending intent and updates its extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(this)
                .setContentTitle(getResources().getText(R.string.app_name))
                .setContentText(getResources().getText(R.string.appRunning))
                .setSmallIcon(android.R.drawable.btn_star_big_on)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .build();

        // Replaces all flags with auto-cancel alone, matching setAutoCancel above.
        n.flags = Notification.FLAG_AUTO_CANCEL;

        // A fixed id makes each pause replace the previous notification instead of adding another;
        // onDestroy removes it with cancelAll.
        notificationManager.notify(89703259, n);

    }

    /**
     * Stops any running server, asks for storage permission if missing, then builds a new server
     * and returns true only if construction succeeded. The permission request is asynchronous, so
     * the server is built without waiting for the user's answer.
     */
    private boolean startServer() {
        if (server != null) {
            server.stop();
        }

        int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }


        try {
            // Outside demo mode files come from the "www" folder of external storage and the
            // server is restricted; demo mode uses the constructor without a folder and leaves it
            // unrestricted.
            if (demoMode==false)
                server = new WebServer(httpPort, Environment.getExternalStorageDirectory() + "/www", this, demoMode, converter);
            else
                server = new WebServer(httpPort, this, true, converter);

            server.setRestricted(!demoMode);
        } catch (IOException e) {
            server = null;
        }
        return (server != null);
    }

    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit)
                .setMessage(R.string.exitApp)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK, sent after a successful save, reapplies settings; a cancelled settings
        // screen leaves the current page and server untouched.
        if (resultCode == RESULT_OK) {
            loadSettings();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home:
                // Reloads the start URL and marks history to be cleared once that load finishes.
                webView.loadUrl(url);
                this.clearHistoryOnLoad = true;
                return true;
            case R.id.previous:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                return true;
            case R.id.setting:
                Intent intent = new Intent(this, SettingActivity.class);
                // onActivityResult reapplies settings for any request code, so the value 1 is not
                // checked there.
                startActivityForResult(intent, 1);
                return true;
            case R.id.about:
                String mesg = getResources().getString(R.string.app_name)+" / V5";
                Toast.makeText(this, mesg, Toast.LENGTH_LONG).show();
                return true;
            case R.id.exit:
                confirmExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);

        webView.requestFocus();

        // Shows the progress dialog when a page starts and closes it when the page finishes or a
        // resource load fails.
        webView.setWebViewClient(new PassThroughWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                if(clearHistoryOnLoad){
                    view.clearHistory();
                    clearHistoryOnLoad=false;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressDialog();
                // Made cancelable so the user can dismiss the dialog while a slow page is still
                // loading.
                progressDialog.setCancelable(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                progressDialog.dismiss();
            }
        });
        registerForContextMenu(webView);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Runs after webView and notificationManager are set, because loadSettings and the pause
        // path use them.
        loadSettings();
        // start register polling
        RegisterCache.startPolling();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    @Override
    protected void onDestroy() {
        // Removes the running notification posted on pause.
        notificationManager.cancelAll();
        if (server != null) {
            server.stop();
        }
        // Flushes the register cache after the server has stopped serving requests.
        RegisterCache.flush();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back walks the WebView history first and only asks about exiting once there is no
            // page to go back to.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                confirmExit();
                return true;
            }
        }
        // If it wasn't the Back key, bubble up to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (webView != null) {
                // Calls WebView.onPause through reflection; any failure is caught and printed, and
                // the later steps in this block are then skipped.
                webView.getClass()
                        .getMethod("onPause")
                        .invoke(webView);
                // JavaScript is turned off while in the background and turned back on in onResume.
                webView.getSettings().setJavaScriptEnabled(false);
                paused = true;
                showRunningNotification();
                RegisterCache.stopPolling();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (paused) {
                if (webView != null) {
                    webView.getClass()
                            .getMethod("onResume")
                            .invoke(webView);
                    webView.getSettings().setJavaScriptEnabled(true);
                    // Reloads the current page, then loadSettings recreates the server and loads
                    // the start URL again.
                    webView.reload();
                    loadSettings();
                    RegisterCache.startPolling();
                }
                paused = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Demo mode shows the long-press hint on every resume, first start included.
        if (demoMode) {
            String msg = getResources().getString(R.string.LongPress);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the default decision for link clicks, so links open inside this WebView rather than in
     * another app.
     */
    class PassThroughWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
