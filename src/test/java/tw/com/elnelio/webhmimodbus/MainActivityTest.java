/*
 * Drives MainActivity under Robolectric and checks, over real HTTP on the loopback address, that
 * it serves pages, loads the start URL in its WebView and reacts to menu, back key, settings
 * result, lifecycle and page-load events. Each test gets a free port written into the "appsetting"
 * preferences before the activity is built, so the activity's server binds there. The helper get
 * reads the live server. The shadows of the WebView, toasts, dialogs and notifications are used to
 * check everything else.
 */
package tw.com.elnelio.webhmimodbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Port chosen in setUp for this test's server; tests use it both to form the expected WebView
     * URL and to make requests.
     */
    private int port;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * Binding port 0 lets the OS pick an unused port. The socket is closed before returning, so
     * the port is only known to be free at the moment of the check.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Returns the status code and body joined by one space, e.g. "200 <!DOCTYPE html>...", so one
     * startsWith can check both.
     */
    static String get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Codes of 400 and up carry their body on the error stream, so a 404 page is still read
        // rather than thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return c.getResponseCode() + " " + out.toString("UTF-8");
        }
    }

    /**
     * commit rather than apply, so the value is on disk before the activity or a settings result
     * reads it.
     */
    private void setPort(int newPort) {
        RuntimeEnvironment.getApplication().getSharedPreferences("appsetting", Context.MODE_PRIVATE)
                .edit().putInt("HttpPort", newPort).commit();
    }

    @Before
    public void setUp() throws IOException {
        // The port must be stored before setup() runs the activity's create and resume, since the
        // server starts there.
        port = freePort();
        setPort(port);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        // pauseResumeAndDestroy destroys the activity itself; driving the lifecycle again would
        // fail.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Builds a fresh context menu on each call, so items never carry state between selections. The
     * count of 5 guards against a menu layout change silently shifting which items the tests hit.
     */
    private MenuItem menuItem(int id) {
        Menu menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu((ContextMenuBuilder) menu, webView, null);
        assertEquals(5, menu.size());
        return menu.findItem(id);
    }

    private void clickLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // The click's work is posted to the main looper; idling runs it before the caller asserts
        // on isFinishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void startServesTheDemoPageAndLoadsTheStartUrl() throws IOException {
        assertEquals("http://0.0.0.0:" + port, shadowOf(webView).getLastLoadedUrl());
        assertTrue(get(port, "/").startsWith("200 <!DOCTYPE html>"));
        assertTrue(get(port, "/cgibin/systeminfo.php").startsWith("200 HMI Pages / V5\n"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("Long press the page for the menu.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void startLoadsTheChinesePageForAChineseLanguage() throws IOException {
        // With a Chinese locale, the start URL gains /indexzh.html.
        assertEquals("http://0.0.0.0:" + port + "/indexzh.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(get(port, "/indexzh.html").contains("設定值"));
    }

    @Test
    public void contextMenuItems() {
        ShadowWebView shadow = shadowOf(webView);
        // Loading another page first makes the later URL check prove that home reloads the start
        // URL.
        webView.loadUrl("http://0.0.0.0:" + port + "/other.html");
        assertTrue(activity.onContextItemSelected(menuItem(R.id.home)));
        assertEquals("http://0.0.0.0:" + port, shadow.getLastLoadedUrl());
        // History is only checked after the page finishes, so both client callbacks are fired by
        // hand as the shadow WebView does not load pages.
        shadow.getWebViewClient().onPageStarted(webView, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertTrue(shadow.wasClearHistoryCalled());

        // previous calls goBack only when canGoBack is true, so the shadow is told there is
        // history.
        shadow.setCanGoBack(true);
        activity.onContextItemSelected(menuItem(R.id.previous));
        assertEquals(1, shadow.getGoBackInvocations());

        activity.onContextItemSelected(menuItem(R.id.setting));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());

        activity.onContextItemSelected(menuItem(R.id.about));
        assertEquals("HMI Pages / V5", ShadowToast.getTextOfLatestToast());

        activity.onContextItemSelected(menuItem(R.id.exit));
        // The negative button must leave the activity running; only the positive one finishes it.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onContextItemSelected(menuItem(R.id.exit));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryElseAsksToExit() {
        ShadowWebView shadow = shadowOf(webView);
        shadow.setCanGoBack(true);
        // With history, back is consumed by goBack and no exit dialog is created.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadow.setCanGoBack(false);
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState(); // a full press, down then up
        // The shared DispatcherState tracks the down event so the up event counts as a completed
        // back press.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        assertFalse(activity.isFinishing()); // only the dialog's OK finishes
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedSettingsAreReappliedWithTheServerOnTheNewPort() throws IOException {
        int newPort = freePort();
        // The new port is written before the result arrives, matching what a saved settings screen
        // leaves behind.
        setPort(newPort);
        activity.onContextItemSelected(menuItem(R.id.setting));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals("http://0.0.0.0:" + newPort, shadowOf(webView).getLastLoadedUrl());
        assertTrue(get(newPort, "/index.html").startsWith("200 "));
        // After the restart the old port must no longer answer.
        assertRefused(port);
    }

    @Test
    public void pauseResumeAndDestroy() throws IOException {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the start toast so the check after resume proves resume shows it again.
        ShadowToast.reset();
        controller.pause();
        // Pausing posts exactly one notification and turns JavaScript off; resume turns it back
        // on.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertFalse(webView.getSettings().getJavaScriptEnabled());

        controller.resume();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(get(port, "/index.html").startsWith("200 "));
        assertEquals("Long press the page for the menu.", ShadowToast.getTextOfLatestToast());

        // Destroy must clear the notification and stop the server.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertRefused(port);
    }

    @Test
    public void progressDialogFollowsThePageLoad() {
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageStarted(webView, "http://0.0.0.0:" + port, null);
        assertTrue(activity.progressDialog.isShowing());
        shadow.getWebViewClient().onPageFinished(webView, "http://0.0.0.0:" + port);
        assertFalse(activity.progressDialog.isShowing());

        shadow.getWebViewClient().onPageStarted(webView, "http://0.0.0.0:" + port + "/x", null);
        assertTrue(activity.progressDialog.isShowing());
        // Null request and error are passed, and the dialog still closes.
        shadow.getWebViewClient().onReceivedError(webView, null, null);
        assertFalse(activity.progressDialog.isShowing());
    }

    /**
     * Any IOException counts as refused; a normal or error response fails the test.
     */
    private static void assertRefused(int port) {
        try {
            get(port, "/index.html");
            fail("server still answers on " + port);
        } catch (IOException expected) {
            // connection refused
        }
    }
}
