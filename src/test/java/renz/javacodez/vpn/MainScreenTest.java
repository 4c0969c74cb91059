/*
 * Tests of the main screen: the lists and saved login shown on opening, the selections kept across
 * restarts, clearing data from the menu only when the user confirms, and exit, logout and login
 * moving between screens.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import app.bdgold.max.vpn.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.LoginActivity;

public class MainScreenTest extends Hosted {
    /**
     * Builds each row through the adapter with no view to reuse, so the text is what the adapter
     * sets for that position.
     */
    public static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        }
        return names;
    }

    /**
     * Places the stub config where a downloaded list would be saved; Files.copy fails if
     * servers.json already exists.
     */
    public void download() throws Exception {
        Files.copy(new File(data, "config.json").toPath(), new File(app.getFilesDir(), "servers.json").toPath());
    }

    @Test
    public void opensWithServersNetworksAndSavedLogin() throws Exception {
        download();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("USERNAME", "demo").putString("PASSWORD", "pin").apply();
        Main main = start();
        assertEquals("VPN", main.toolbar.getTitle());
        // "Auto Select" always comes first, followed by the servers from the config.
        assertEquals(Arrays.asList("Auto Select", "Loopback"), names(main.serverSpinner));
        assertEquals(Arrays.asList("Direct", "Proxy payload", "SSL SNI", "SSL proxy"), names(main.networkSpinner));
        assertEquals("demo", main.usernameField.getText().toString());
        assertEquals("pin", main.passwordField.getText().toString());
        assertEquals("2", main.configVersionView.getText().toString());
    }

    @Test
    public void keepsTheChosenServerAndNetwork() throws Exception {
        download();
        Main main = start();
        main.serverSpinner.setSelection(1);
        main.networkSpinner.setSelection(2);
        // The position is saved through the spinner listener once the looper runs, so the test
        // waits for it before a second Main reads it back.
        assertTrue(until(() -> main.settings.prefs.getInt("NETWORK_SELECTED_POSITION", 0) == 2));
        Main again = start();
        assertEquals(1, again.serverSpinner.getSelectedItemPosition());
        assertEquals(2, again.networkSpinner.getSelectedItemPosition());
    }

    @Test
    public void menuClearsDataOnlyOnOkAndExits() throws Exception {
        download();
        Main main = start();
        main.settings.editor.putString("USERNAME", "demo").apply();
        File servers = new File(app.getFilesDir(), "servers.json");
        shadowOf(main).clickMenuItem(R.id.menu_clear);
        // The negative button must leave servers.json in place; only the positive one clears the
        // data, after which a new Main shows an empty username.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertTrue(servers.exists());
        shadowOf(main).clickMenuItem(R.id.menu_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> !servers.exists()));
        assertEquals("", start().usernameField.getText().toString());
        shadowOf(main).clickMenuItem(R.id.menu_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitStopsAndLogoutLeadsToLoginAndBack() throws Exception {
        // After exit the injector must have stopped and the VPN must reach state 5; logout opens
        // LoginActivity, and its login opens Main and sets isLogin.
        Main main = connect(new JSONObject("{'Name': 'Direct', 'TunnelType': 0}"));
        assertTrue(until(() -> vpn.getConnectionState() == 4));
        main.onExitClick(null);
        assertTrue(main.isFinishing());
        assertFalse(InjectorService.running);
        assertTrue(until(() -> injector.listener.isClosed() && vpn.getConnectionState() == 5));
        Main other = start();
        other.onLogoutClick(null);
        assertTrue(other.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class).setup().get().onLoginClick(null);
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.settings.prefs.getBoolean("isLogin", false));
    }
}
