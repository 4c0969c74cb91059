/*
 * Base for the Robolectric tests. Before each test it resets the preferences singleton, copies
 * fresh stub data, starts the loopback servers and creates the injector and VPN services,
 * registering their binders. until plays host: it idles the main looper, hands started-service
 * intents to the matching service, and launches started activities. After each test, the tunnel is
 * closed and the VPN stopped.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import loopback.Servers;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import renz.openconnect.core.OpenVpnService;
import unnamed.AppPreferences;
import unnamed.StopTunnelTask;

// The app's host: creates the services and activities the app starts or binds; idles the main looper.
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
    public Application app;
    public File data = new File("target/stub-data");
    /**
     * Keyed by class name, so until can route a started-service intent to the instance bind
     * created.
     */
    public final HashMap<String, Service> services = new HashMap<>();
    public InjectorService injector;
    public OpenVpnService vpn;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result means the app needs no further VPN consent, so connecting goes
        // ahead without a system dialog.
        ShadowVpnService.setPrepareResult(null);
        // The static singleton would otherwise survive from the previous test and keep that test's
        // preferences; clearing it makes the next getInstance build it against this test's
        // application.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        data.mkdirs();
        // Copied fresh each time, so tests that rename or write these files start from the same
        // state; listFiles returns null if stubs/data is missing, which fails here.
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Servers.start(data);
        injector = (InjectorService) bind(InjectorService.class);
        vpn = (OpenVpnService) bind(OpenVpnService.class);
    }

    public Service bind(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        // Registers the service's binder, so a bindService call from app code for this type
        // receives this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.onBind(null));
        return service;
    }

    @After
    public void stop() {
        // Closes the listener and every kept socket, then stops the VPN, and clears running so a
        // tunnel from one test does not leak into the next.
        new StopTunnelTask(injector).run();
        vpn.stopVpn();
        InjectorService.running = false;
    }

    public Main start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The result is ignored, so a Main that never binds does not fail here; tests that need
        // the service fail later instead.
        until(() -> main.injectorService != null);
        return main;
    }

    public JSONObject config() throws Exception {
        return new JSONObject(Files.readString(new File(data, "config.json").toPath()));
    }

    // Connects with the config's server and the network given, as the user would
    public Main connect(JSONObject network) throws Exception {
        JSONObject config = config();
        // Writes a server list that holds only the given network and an empty SSL list, so the
        // connect uses exactly that network.
        config.put("Networks", new JSONArray().put(network)).put("SSLNetworks", new JSONArray());
        Files.write(new File(app.getFilesDir(), "servers.json").toPath(), config.toString().getBytes());
        Main main = start();
        main.usernameField.setText("demo");
        main.passwordField.setText("pin");
        // Position 1 is the config's first server, since position 0 is the "Auto Select" entry.
        main.serverSpinner.setSelection(1);
        main.connectButton.performClick();
        // Waits until the injector has bound an open listener, so callers can connect to the local
        // endpoint at once.
        assertTrue(until(() -> injector.listener != null && !injector.listener.isClosed()));
        return main;
    }

    // Runs the host until done, for ten seconds at the most
    public boolean until(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Delivered with startId 1; an intent for a service not created by bind finds no
                // entry and fails with a null pointer.
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
