/*
 * Tests of what the server panel drives: a newer server list downloaded from the menu, the update
 * check on its own, the attention dialog shown on start, and the answers of the device check.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bdgold.max.vpn.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PanelTest extends Hosted {
    @Test
    public void newerServerListIsDownloadedAndShown() throws Exception {
        File config = new File(data, "config.json");
        // With config.json moved aside, Main starts with only "Auto Select" and version "1.0";
        // renaming it back lets the menu's update check fetch the list.
        config.renameTo(new File(data, "config.off"));
        Main main = start();
        assertEquals(Arrays.asList("Auto Select"), MainScreenTest.names(main.serverSpinner));
        assertEquals("1.0", main.configVersionView.getText().toString());

        new File(data, "config.off").renameTo(config);
        shadowOf(main).clickMenuItem(R.id.menu_checkupdate);
        assertEquals("Checking Updates..", ShadowToast.getTextOfLatestToast());
        assertTrue(until(() -> "Update Success!".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Arrays.asList("Auto Select", "Loopback"), MainScreenTest.names(main.serverSpinner));
        assertEquals("2", main.configVersionView.getText().toString());
    }

    // The update check on its own: the same version and a failed download leave servers.json alone
    @Test
    public void sameVersionOrFailedDownloadChangesNothing() throws Exception {
        // Records callbacks in order: the first address answers with the same version "2" and
        // gives "none 2", the second fails and gives nothing, and servers.json is never written.
        List<String> calls = new ArrayList<>();
        ServerUpdateChecker.Callbacks callbacks = new ServerUpdateChecker.Callbacks() {
            public void showUpdateDialog(String newVersion) {
                calls.add("update " + newVersion);
            }

            public void showNoUpdate(String current) {
                calls.add("none " + current);
            }
        };
        for (String url : new String[]{"http://vpnpanel.example/api/app", "http://vpnpanel.example/api/nothing"}) {
            ServerUpdateChecker checker = new ServerUpdateChecker(app);
            checker.version = "2";
            checker.callbacks = callbacks;
            checker.execute(new String[]{url});
            assertTrue(until(() -> checker.getStatus() == AsyncTask.Status.FINISHED));
        }
        assertEquals(Arrays.asList("none 2"), calls);
        assertFalse(new File(app.getFilesDir(), "servers.json").exists());
    }

    @Test
    public void attentionMessageShowsAndItsOkClosesTheScreen() throws Exception {
        Main main = start();
        // The dialog appears only after the looper runs, so the test waits for it before checking
        // its message and pressing OK.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome: the panel stand-in answers on this machine.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(main::isFinishing));
    }

    public String deviceCheck(Main main, String username) throws Exception {
        // Stores the username, runs the check, and waits for either a snackbar or expiry text,
        // returning whichever appears.
        main.settings.editor.putString("USERNAME", username).apply();
        main.verifyDevice();
        until(() -> main.findViewById(com.google.android.material.R.id.snackbar_text) != null
                || main.expireDateView.getText().length() > 0);
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        return snackbar != null ? snackbar.getText().toString() : main.expireDateView.getText().toString();
    }

    @Test
    public void deviceCheckAnswers() throws Exception {
        // Each line gives a username and its expiry; the request that follows binds taken to
        // another device id first, so the check from this device then reports it as used
        // elsewhere.
        Files.write(new File(data, "accounts").toPath(), "bound 2099-01-01\nforever none\ntaken 2099-01-01\n".getBytes());
        try (InputStream in = new URL("http://vpnpanel.example/api/android/device?username=taken&device_id=other").openStream()) {
            in.readAllBytes();
        }
        assertTrue(deviceCheck(start(), "bound").matches("\\d+ Days Left"));
        assertEquals("none", deviceCheck(start(), "forever"));
        Main main = start();
        assertEquals("This pin is used in another device", deviceCheck(main, "taken"));
        // After the taken answer the VPN reports state 5, the same state the exit test waits for.
        assertEquals(5, vpn.getConnectionState());
        assertEquals("Authentication failed", deviceCheck(start(), "nobody"));
    }
}
