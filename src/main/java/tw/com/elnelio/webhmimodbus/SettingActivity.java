/*
 * Edits the "appsetting" preferences that MainActivity reads: orientation, internal (demo) or
 * external content, zoom scale, HTTP port and auto-run. loadPreferences fills the views on create;
 * savePreferences checks and writes them. onAcceptClick returns RESULT_OK so MainActivity
 * reapplies the settings, while leaving with Back after a change first asks whether to save. The
 * URL field is read-only and only previews the device address with the chosen port.
 */
package tw.com.elnelio.webhmimodbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import tw.com.elnelio.log.NetworkUtils;

public class SettingActivity extends Activity {

    private EditText urlText;
    private EditText scaleText;
    private EditText portText;
    private RadioButton horizontalRadio;
    private RadioButton verticalRadio;
    private RadioButton internalRadio;
    private RadioButton externalRadio;
    private CheckBox autoRunCheckBox;

    /**
     * Set by any click on the bound views and read only by onBackPressed to decide whether to ask
     * before leaving.
     */
    private boolean changed = false;

    /**
     * Masks out the screen size bits; large and extra-large screens return true, small and normal
     * ones false.
     */
    public static boolean isLargeScreen(Context ctx) {
        int screenSize = ctx.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Marks the form as changed, then refreshes the URL preview from the port field; a non-numeric
     * port leaves the preview as it was but still counts as a change.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changed = true;
            int port;
            try {
                port = Integer.parseInt(portText.getText().toString());
            } catch (NumberFormatException ex) {
                return;
            }
            updateUrl(port);
        }
    };

    private void updateUrl(int port) {
        String ip = NetworkUtils.getHostAddress(true);
        String url = "http://" + ip + ":" + port;
        urlText.setText(url);
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Yes saves through onAcceptClick, which closes only if the values pass validation and
     * otherwise stays open with a toast; No closes with RESULT_CANCELED so MainActivity keeps its
     * settings.
     */
    private void confirmSave() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit)
                .setMessage(R.string.saveChang)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAcceptClick(null);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        setResult(RESULT_CANCELED, data);
                        finish();
                    }
                }).show();
    }

    private void bindViews() {
        urlText = findViewById(R.id.etUrl);
        scaleText = findViewById(R.id.etScale);
        portText = findViewById(R.id.etHttpPort);
        horizontalRadio = findViewById(R.id.rbHorizontal);
        verticalRadio = findViewById(R.id.rbVertical);
        internalRadio = findViewById(R.id.rbInternal);
        externalRadio = findViewById(R.id.rbExternal);
        autoRunCheckBox = findViewById(R.id.chkAutoRun);

        // The URL is only a derived preview, so it cannot be edited.
        urlText.setEnabled(false);
        horizontalRadio.setOnClickListener(clickListener);
        autoRunCheckBox.setOnClickListener(clickListener);
        externalRadio.setOnClickListener(clickListener);
        internalRadio.setOnClickListener(clickListener);
        verticalRadio.setOnClickListener(clickListener);
        horizontalRadio.setOnClickListener(clickListener);
        scaleText.setOnClickListener(clickListener);
        portText.setOnClickListener(clickListener);
    }

    /**
     * Uses the same keys and defaults as MainActivity.loadSettings, so a first run shows
     * landscape, internal content, scale 100 and port 8080.
     */
    private void loadPreferences() {
        SharedPreferences sp = getSharedPreferences("appsetting", MODE_PRIVATE);
        boolean horizontal = sp.getBoolean("orientation", true);
        int scale = sp.getInt("scale", 100);
        boolean demo = sp.getBoolean("DEMO", true);
        int httpPort = sp.getInt("HttpPort", 8080);
        boolean autoRun = sp.getBoolean("AutoRun", false);

        // The preview is built from the stored port directly, since portText is only filled
        // further down.
        updateUrl(httpPort);

        if (horizontal) {
            horizontalRadio.setChecked(true);
        } else {
            verticalRadio.setChecked(true);
        }
        if (demo) {
            internalRadio.setChecked(true);
        } else {
            externalRadio.setChecked(true);
        }
        autoRunCheckBox.setChecked(autoRun);
        scaleText.setText(String.valueOf(scale));
        portText.setText(String.valueOf(httpPort));
    }

    /**
     * Writes nothing and returns false unless scale is 50 to 500 and the port is 1 to 65534; e.g.
     * "70000" fails the range check and "abc" fails parsing, both with the same toast.
     */
    private boolean savePreferences() {
        SharedPreferences sp = getSharedPreferences("appsetting", MODE_PRIVATE);
        boolean orientation = horizontalRadio.isChecked();
        // The internal radio button stores demo mode as true.
        boolean demo = internalRadio.isChecked();
        boolean autorun = autoRunCheckBox.isChecked();
        int scale;
        int httpPort;
        try {
            scale = Integer.parseInt(scaleText.getText().toString());
            if (scale < 50 || scale > 500) {
                showToast(R.string.msg_RequireNumber);
                return false;
            }
            httpPort = Integer.parseInt(portText.getText().toString());
            if (httpPort <= 0 || httpPort >= 0xffff) {
                showToast(R.string.msg_RequireNumber);
                return false;
            }
        } catch (NumberFormatException ex) {
            showToast(R.string.msg_RequireNumber);
            return false;
        }

        // apply writes to disk in the background but updates the shared in-memory preferences at
        // once, so MainActivity reads the new values as soon as it gets the result.
        sp.edit().putBoolean("orientation", orientation)
                .putBoolean("DEMO", demo)
                .putInt("scale", scale)
                .putInt("HttpPort", httpPort)
                .putBoolean("AutoRun", autorun)
                .apply();
        return true;
    }

    /**
     * Takes a View so it can serve as a click handler; the argument is ignored, which is why
     * confirmSave can pass null.
     */
    public void onAcceptClick(View v) {
        if (savePreferences()) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (changed) {
            confirmSave();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Small and normal screens are locked to portrait; large screens keep the default
        // orientation.
        if (!isLargeScreen(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_setting);
        // Views must be bound before loadPreferences writes into them.
        bindViews();
        loadPreferences();
    }

}
