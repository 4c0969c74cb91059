/*
 * End-to-end tests on top of Hosted: each one connects through Main as a user would, pushes bytes
 * through the local endpoint, and checks what comes back, the screen's states, payload
 * substitution, a refused proxy, and the checks made before connecting.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import app.bdgold.max.vpn.R;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import renz.openconnect.core.OpenVpnService;

public class ConnectTest extends Hosted {
    // Sends through the local endpoint and returns what comes back
    public String echo(String text, int length) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", InjectorService.PORT)) {
            socket.getOutputStream().write(text.getBytes());
            return new String(socket.getInputStream().readNBytes(length));
        }
    }

    @Test
    public void eachNetworkCarriesBytesToTheServerAndBack() throws Exception {
        JSONObject config = config();
        for (String list : new String[]{"Networks", "SSLNetworks"}) {
            for (int i = 0; i < 2; i++) {
                Main main = connect(config.getJSONArray(list).getJSONObject(i));
                assertEquals("ping", echo("ping", 4));
                main.disconnectButton.performClick();
                assertTrue(until(() -> injector.listener.isClosed()));
            }
        }
    }

    @Test
    public void connectedScreenShowsStateAndBytes() throws Exception {
        // Type 0 with no payload or SNI makes a plain direct connection.
        Main main = connect(new JSONObject("{'Name': 'Direct', 'TunnelType': 0}"));
        assertTrue(until(() -> "Connected".equals(main.disconnectButton.getText().toString())));
        assertFalse(main.usernameField.isEnabled());
        assertEquals(View.GONE, main.connectButton.getVisibility());
        // Waits until the received-byte count is above zero and the view shows a rate, then that
        // count formatted.
        assertTrue(until(() -> vpn.rxBytes > 0 && main.bytesRecvView.getText().toString()
                .matches("\\d+ B/s - " + OpenVpnService.formatBytes(vpn.rxBytes, false))));

        // This connection is left open across the disconnect to check that stopping also ends
        // connections that already exist, so read returns -1.
        Socket tunnel = new Socket("127.0.0.1", InjectorService.PORT);
        tunnel.getOutputStream().write(1);
        assertEquals(1, tunnel.getInputStream().read());
        main.disconnectButton.performClick();
        // Checked right after the click, with no waiting, so the click must clear the flag itself.
        assertFalse(InjectorService.running);
        assertTrue(until(() -> injector.listener.isClosed()));
        assertEquals(-1, tunnel.getInputStream().read());
        assertEquals("Disconnected", main.disconnectButton.getText().toString());
        assertTrue(main.usernameField.isEnabled());
        assertEquals(View.VISIBLE, main.connectButton.getVisibility());
    }

    @Test
    public void retryShowsItsTextUntilConnected() throws Exception {
        // Asking for the VPN screen before any tunnel exists shows the retry text; a later connect
        // that reaches state 4 hides it.
        Main main = start();
        main.startVpnActivity();
        TextView retries = main.findViewById(R.id.reconnect_retries_view);
        assertTrue(until(() -> retries.getVisibility() == View.VISIBLE));
        assertEquals("Reconnecting, 5 retries left", retries.getText().toString());
        connect(new JSONObject("{'Name': 'Direct', 'TunnelType': 0}"));
        assertTrue(until(() -> vpn.getConnectionState() == 4));
        assertTrue(until(() -> retries.getVisibility() == View.GONE));
    }

    @Test
    public void payloadPlaceholdersAndQueryGoFirst() throws Exception {
        connect(new JSONObject("{'Name': 'Query', 'TunnelType': 0, 'FrontQuery': 'front.', 'BackQuery': '',"
                + " 'Payload': 'GET [host_port] [port][crlf]Host: [host][crlf][crlf]'}"));
        String payload = "GET front.127.0.0.1:2222 2222\r\nHost: front.127.0.0.1\r\n\r\n";
        assertEquals(payload + "ping", echo("ping", payload.length() + 4));
    }

    @Test
    public void refusedProxyClosesTheTunnel() throws Exception {
        connect(new JSONObject("{'Name': 'Bad', 'TunnelType': 2, 'Payload': 'GET / HTTP/1.1[crlf][crlf]',"
                + " 'ProxySettings': {'Squid': 'Default', 'Port': '3128'}}"));
        try (Socket socket = new Socket("127.0.0.1", InjectorService.PORT)) {
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void connectNeedsLoginAndNetwork() throws Exception {
        Main main = start();
        main.connectButton.performClick();
        assertEquals("Username or Password is empty!", ShadowToast.getTextOfLatestToast());
        main.usernameField.setText("demo");
        main.passwordField.setText("pin");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.connectButton.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
