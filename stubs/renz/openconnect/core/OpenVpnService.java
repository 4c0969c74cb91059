// Stand-in for the VPN engine's service (a TUN device and the VPN protocol can't run here): it connects
// to the profile's server address and port (the injector's local endpoint), sends a hello through it,
// counts the bytes each way and moves through the states Main shows; stopVpn closes and goes to 5.
package renz.openconnect.core;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ProfileManager;
import unnamed.StatusNotifier;
import unnamed.VpnProfile;

public class OpenVpnService extends Service implements Runnable {
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    public static final int RETRIES = 5;
    public final String[] stateNames = {"Idle", "Connecting", "Authenticating", "Getting config", "Connected", "Disconnected", "Reconnecting"};
    public StatusNotifier statusNotifier;
    public Activity externalListener;
    public final List<VpnConnectionHelper> helpers = new ArrayList<>();
    public volatile long txBytes, rxBytes;
    private volatile int state = 5;
    private volatile boolean stopped;
    private VpnProfile profile;
    private Socket socket;
    private Thread worker;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        statusNotifier = new StatusNotifier(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile started = ProfileManager.profiles.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (started != null) {
            profile = started;
            stopped = false;
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this);
                worker.start();
            }
        }
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return state;
    }

    public static String formatBytes(long bytes, boolean perSecond) {
        String unit = perSecond ? "B/s" : "B";
        if (bytes < 1024) {
            return bytes + " " + unit;
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %c%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), unit);
    }

    public void stopVpn() {
        stopped = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        setState(5);
    }

    @Override
    public void run() {
        for (int retries = RETRIES; !stopped; retries--) {
            setState(retries == RETRIES ? 1 : 6);
            try {
                socket = new Socket(profile.getServerAddress(), profile.getServerPort());
                setState(2);
                byte[] hello = ("HELLO " + profile.name + "\n").getBytes();
                socket.getOutputStream().write(hello);
                txBytes += hello.length;
                setState(3);
                byte[] buffer = new byte[8192];
                for (int read; (read = socket.getInputStream().read(buffer)) > 0; ) {
                    rxBytes += read;
                    setState(4);
                }
                break;
            } catch (IOException e) {
                if (stopped || retries == 0) {
                    break;
                }
                String text = "Reconnecting, " + retries + " retries left";
                handler.post(() -> helpers.forEach(helper -> helper.onRequestReconnect(text)));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        stopVpn();
    }

    private void setState(int newState) {
        state = newState;
        handler.post(() -> {
            statusNotifier.show(stateNames[state]);
            helpers.forEach(VpnConnectionHelper::update);
        });
    }
}
