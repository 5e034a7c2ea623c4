/*
 * Checks SettingActivity against preferences seeded in setUp: the form shows the stored values, a
 * valid save writes them and returns RESULT_OK, and out-of-range input leaves the preferences
 * untouched. Going back after a change asks first, and discarding returns RESULT_CANCELED.
 */
package tw.com.elnelio.webhmimodbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.elnelio.log.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SharedPreferences sp;
    private SettingActivity activity;

    @Before
    public void setUp() {
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("appsetting", Context.MODE_PRIVATE);
        // Seeded values map to the form as orientation false to vertical and DEMO false to
        // external; the save test shows true maps to horizontal and internal.
        sp.edit().putBoolean("orientation", false).putBoolean("DEMO", false).putInt("scale", 150)
                .putInt("HttpPort", 8123).putBoolean("AutoRun", true).commit();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private EditText text(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void showsTheStoredSettingsAndTheUrlPreview() {
        // The URL preview is read-only and joins this device's host address with the stored port.
        assertEquals("http://" + NetworkUtils.getHostAddress(true) + ":8123", text(R.id.etUrl).getText().toString());
        assertFalse(text(R.id.etUrl).isEnabled());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbVertical)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbExternal)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.chkAutoRun)).isChecked());
        assertEquals("150", text(R.id.etScale).getText().toString());
        assertEquals("8123", text(R.id.etHttpPort).getText().toString());
    }

    @Test
    public void saveStoresValidValuesAndReturnsOk() {
        activity.findViewById(R.id.rbHorizontal).performClick();
        activity.findViewById(R.id.rbInternal).performClick();
        text(R.id.etScale).setText("200");
        text(R.id.etHttpPort).setText("9090");
        // Clicking the port field refreshes the preview, here to end with :9090.
        text(R.id.etHttpPort).performClick();
        assertTrue(text(R.id.etUrl).getText().toString().endsWith(":9090"));
        // The view argument is not needed, so null is passed.
        activity.onAcceptClick(null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(sp.getBoolean("orientation", false));
        assertTrue(sp.getBoolean("DEMO", false));
        assertEquals(200, sp.getInt("scale", 0));
        assertEquals(9090, sp.getInt("HttpPort", 0));
    }

    @Test
    public void saveRefusesABadPortOrScale() {
        // Each pair is scale then port: 65535 and 0 are just outside 1 to 65534, "abc" is not a
        // number, and 49 and 501 are just outside 50 to 500.
        String[][] cases = {{"100", "65535"}, {"100", "0"}, {"100", "abc"}, {"49", "9090"}, {"501", "9090"}};
        for (String[] c : cases) {
            text(R.id.etScale).setText(c[0]);
            text(R.id.etHttpPort).setText(c[1]);
            // Reset per case so each message checked comes from this case's refusal.
            ShadowToast.reset();
            activity.onAcceptClick(null);
            assertEquals("Scale must be 50 to 500 and the port 1 to 65534.", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
            // The stored 150 and 8123 must survive every refused save.
            assertEquals(150, sp.getInt("scale", 0));
            assertEquals(8123, sp.getInt("HttpPort", 0));
        }
    }

    @Test
    public void backAfterAChangeAsksWhetherToSave() {
        activity.findViewById(R.id.rbHorizontal).performClick();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button's finish is posted, so the looper must run before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The default of true means this passes only if false is still stored, so the change was
        // discarded.
        assertFalse(sp.getBoolean("orientation", true));
    }
}
