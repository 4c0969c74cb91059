/*
 * Drives the VPN client's main screen. It fills the server and network spinners from the stored
 * JSON config, copies the chosen server and network settings into AppPreferences, and sends a
 * START action to InjectorService. The OpenVPN side is reached through a VpnConnectionHelper
 * created in each onResume, and its state reports feed updateUI, which locks or unlocks the form
 * and shows byte counts. Each connect, and the first report of state 4 after a start, sends a
 * device check to a web panel; the reply can stop both the injector and the VPN, or show the days
 * until expiry. Config updates arrive through ServerUpdateChecker callbacks that reload both
 * spinners.
 */
package renz.javacodez.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.bdgold.max.vpn.R;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import renz.openconnect.api.GrantPermissionsActivity;
import renz.openconnect.core.OpenVpnService;
import renz.openconnect.core.VpnConnectionHelper;

import unnamed.AppPreferences;
import unnamed.AttentionDialogListener;
import unnamed.ClearDataListener;
import unnamed.CrashHandler;
import unnamed.LoginActivity;
import unnamed.NetworkAdapter;
import unnamed.ProfileManager;
import unnamed.ServerAdapter;
import unnamed.StatusNotifier;
import unnamed.StopTunnelTask;
import unnamed.VpnProfile;

public class Main extends ServerActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        ServerUpdateChecker.Callbacks, RadioGroup.OnCheckedChangeListener, InjectorService.Callback, CompoundButton.OnCheckedChangeListener{
    public TextView expireDateView, configVersionView, bytesSentView, bytesRecvView;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Set when updateUI first sees state 4 and cleared by stopVpn, so the state-4 device check
     * runs once per connection rather than on every state report.
     */
    public boolean vpnStarted = false;
    public EditText usernameField, passwordField;
    public Toolbar toolbar;
    public Spinner serverSpinner, networkSpinner;
    public Button connectButton, disconnectButton;
    /**
     * Backing lists handed to the spinner adapters. They are cleared and refilled in place so each
     * adapter keeps the same list object, and notifyDataSetChanged must follow every refill.
     */
    public ArrayList<JSONObject> serverList, networkList;
    public ServerAdapter serverAdapter;
    public NetworkAdapter networkAdapter;
    public VpnConnectionHelper vpnController;
    public RequestQueue requestQueue;
    /**
     * Static, so it is shared by every instance. Each checkUpdate call sets it, and the later
     * async showUpdateDialog and showNoUpdate callbacks read it to choose between applying an
     * update at once and asking first.
     */
    public static boolean updating;
    public AppPreferences settings;
    public AppState.Clock sharedState;
    public VpnProfile profile;
    /**
     * Index into the Servers array, not into serverList, which has the extra Auto Select entry; a
     * new one is drawn on each startVpn call.
     */
    public int randomIndex;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or onDestroy;
     * stopInjector checks for this.
     */
    public InjectorService injectorService;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stores the bound service and registers this activity as its callback, so the service
            // can report back to the screen.
            injectorService = ((InjectorService.ServiceBinder) iBinder).getService();
            injectorService.callback = Main.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            injectorService = null;
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Installed before the rest of setup, so a crash during setup also reaches CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        //Initialize Preferences
        settings = AppPreferences.getInstance(this);
        //Creating Prefs Editor
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        //Initializing Layout View
        toolbar = findViewById(R.id.toolbar);
        serverSpinner = findViewById(R.id.profile);
        networkSpinner = findViewById(R.id.networks);
        usernameField = findViewById(R.id.vpn_username);
        passwordField = findViewById(R.id.vpn_password);
        connectButton = findViewById(R.id.connect);
        disconnectButton = findViewById(R.id.disconnect);
        expireDateView = findViewById(R.id.expire_date);
        configVersionView = findViewById(R.id.config_version);
        bytesSentView = findViewById(R.id.bytes_sent);
        bytesRecvView = findViewById(R.id.bytes_recv);

        // Create the Profile under the first free name for the local endpoint
        synchronized (ProfileManager.class) {
            // Tries names built from the local address with index 0, 1, 2 and so on, and takes the
            // first one ProfileManager does not already know. The class lock is held across both
            // the search and the insert, so two callers that synchronize on it cannot claim the
            // same name.
            int index = 0;
            while (true) {
                String name = ProfileManager.buildProfileName("127.0.0.1", index);
                if (ProfileManager.findByName(name) == null) {
                    String uuid = UUID.randomUUID().toString();
                    // Each profile gets its own private preferences file named after a fresh UUID.
                    // commit writes synchronously, so the address is on disk before the profile
                    // object is built from these preferences.
                    SharedPreferences profilePrefs = ProfileManager.context.getSharedPreferences("profile-" + uuid, Context.MODE_PRIVATE);
                    profilePrefs.edit().putString("server_address", "127.0.0.1").commit();
                    profile = new VpnProfile(profilePrefs, uuid, name);
                    // Registered under its UUID, which startVpnActivity later passes to
                    // GrantPermissionsActivity.
                    ProfileManager.profiles.put(uuid, profile);
                    break;
                }
                index++;
            }
        }
        // User- display toolbar
        toolbar.setElevation(0); // flat
        setSupportActionBar(toolbar);
        //ServerSpinner
        serverList = new ArrayList<>();
        serverAdapter = new ServerAdapter(this, serverList);
        serverSpinner.setAdapter(serverAdapter);
        loadServers();
        //NetworkSpinner
        networkList = new ArrayList<>();
        networkAdapter = new NetworkAdapter(this, networkList);
        networkSpinner.setAdapter(networkAdapter);
        loadNetworks();
        //Setting Username and Password and Server Version
        usernameField.setText(settings.getUsername());
        passwordField.setText(settings.getPassword());
        // This default is shown when the config is missing or has no Version key.
        String version = "1.0";
        try {
            version = getServerConfig().getString("Version");
        } catch (Exception ignored) {
        }
        configVersionView.setText(version);
        //Restore Server And Network Spinner Selected Item
        serverSpinner.setSelection(settings.prefs.getInt("SERVER_SELECTED_POSITION", 0));
        networkSpinner.setSelection(settings.prefs.getInt("NETWORK_SELECTED_POSITION", 0));
        // Connect button and OnItemClickListener
        networkSpinner.setOnItemSelectedListener(this);
        serverSpinner.setOnItemSelectedListener(this);
        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        // onResume calls checkUpdate(true) again, so a fresh start runs two checks.
        checkUpdate(true);
        AppState appState;
        // AppState is a lazily created singleton, and the class lock keeps two callers from both
        // creating it.
        synchronized (AppState.class) {
            if (AppState.instance == null) {
                AppState.instance = new AppState();
            }
            appState = AppState.instance;
        }
        synchronized (appState) {
            sharedState = appState.clock;
        }
        UpdateChecker updateChecker = new UpdateChecker(this);
        // The listener must be assigned before execute, because onPostExecute calls it directly.
        updateChecker.listener = new UpdateChecker.UpdateListener() {
            @Override
            public void onResult(boolean result, String message) {
                // A true result shows a non-cancelable dialog whose only button is handled by
                // AttentionDialogListener; a false result shows nothing.
                if (result) {
                    new androidx.appcompat.app.AlertDialog.Builder(Main.this).setTitle("Attention")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("Ok", new AttentionDialogListener(Main.this)).show();
                }
            }
        };
        try {
            //execute update check;
            updateChecker.execute(new String[]{"https://pastebin.com/raw/PASTE_ID"});
        } catch (Exception ignored) {
        }
        //bind InjectorService on Start
        bindService(new Intent(this, InjectorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Copies the selected server and network entries into AppPreferences, then starts
     * InjectorService. A missing required key (Name, ServerIPHost, OpenVPNTCPPort, OpenVPNSSLPort,
     * TunnelType) throws, and the catch turns it into a toast with nothing started.
     */
    public final void startVpn(){
        try{
            AppPreferences preferences = AppPreferences.getInstance(this);

            Random random = new Random();
            // Drawn from the Servers array length, so 3 servers give 0 to 2. An empty array makes
            // nextInt throw, and so does a null array, even when a specific server is selected.
            randomIndex = random.nextInt(getServers().length());

            JSONObject selectedServer;
            String selected = ((JSONObject)serverSpinner.getSelectedItem()).getString("Name");
            // A case-insensitive substring match, so both the synthetic Auto Select entry and any
            // server whose Name contains "auto" get a random server.
            if (selected.toLowerCase().contains("auto")){
                selectedServer = getServers().getJSONObject(randomIndex);
            } else {
                selectedServer = (JSONObject)serverSpinner.getSelectedItem();
            }

            String serverName = selectedServer.getString("Name");
            String serverIP = selectedServer.getString("ServerIPHost");
            preferences.editor.putString("SERVER_SELECTED_NAME", serverName).apply();
            preferences.editor.putString("SSH_HOST", serverIP).apply();
            String port = selectedServer.getString("OpenVPNTCPPort");
            preferences.editor.putString("SSH_PORT", port).apply();
            String sslPort = selectedServer.getString("OpenVPNSSLPort");
            preferences.setSslPort(sslPort);
            JSONObject networkType = (JSONObject)networkSpinner.getSelectedItem();
            int tunnelType = networkType.getInt("TunnelType");
            preferences.editor.putInt("TUNNEL_TYPE", tunnelType).apply();
            String networkName = networkType.getString("Name");
            preferences.editor.putString("NETWORK_SELECTED_NAME", networkName).apply();

            // When both query keys are present, a non-empty FrontQuery wins and BackQuery is
            // stored empty. BackQuery is stored only when it is non-empty and FrontQuery is empty.
            // Both empty, or either key missing, disables queries.
            if (networkType.has("FrontQuery") && networkType.has("BackQuery")){
                String front = networkType.getString("FrontQuery");
                String back = networkType.getString("BackQuery");
                if (front.isEmpty() && back.isEmpty()){
                    preferences.setQueryEnabled(false);
                } else if (!front.isEmpty()){
                    preferences.setQueryEnabled(true);
                    preferences.editor.putString("FrontQuery", front).apply();
                    preferences.editor.putString("BackQuery", "").apply();
                } else if (!back.isEmpty()){
                    preferences.setQueryEnabled(true);
                    preferences.editor.putString("BackQuery",back).apply();
                    preferences.editor.putString("FrontQuery", "").apply();
                }
            } else {
                preferences.setQueryEnabled(false);
            }

            // Proxy settings apply only to tunnel types 2 and 5; other types leave the earlier
            // PROXY_HOST and PROXY_PORT values in place.
            if (tunnelType == 2 || tunnelType == 5){
                if (networkType.has("ProxySettings")){
                    JSONObject proxySettings = networkType.getJSONObject("ProxySettings");
                    String proxyHost = proxySettings.getString("Squid");
                    String proxyPort = proxySettings.getString("Port");
                    preferences.editor.putString("PROXY_PORT", proxyPort).apply();
                    // An empty Squid value, or one containing "Default", makes the selected server
                    // itself the proxy.
                    if (proxyHost.contains("Default") || proxyHost.isEmpty()){
                        preferences.setProxyHost(serverIP);
                    } else {
                        preferences.editor.putString("PROXY_HOST", proxyHost).apply();
                    }
                } else {
                    // Without ProxySettings, the server address is used as the proxy on port 80.
                    preferences.setProxyHost(selectedServer.getString("ServerIPHost"));
                    preferences.editor.putString("PROXY_PORT", "80").apply();
                }
            }

            // The flag is stored for every tunnel type, but the SSL port override below is used
            // only for type 5. For type 5 without CustomSSLPort, the server's SSL port set above
            // is simply set again.
            boolean customSSL = networkType.has("CustomSSLPort");
            preferences.editor.putBoolean("CustomSSLPortEnable", customSSL).apply();
            if (tunnelType == 5){
                if (networkType.has("CustomSSLPort")){
                    preferences.setSslPort(networkType.getString("CustomSSLPort"));
                } else {
                    preferences.setSslPort(selectedServer.getString("OpenVPNSSLPort"));
                }
            }

            // A missing SNIHost or Payload key removes the stored value, so the previous network's
            // SNI or payload is not reused.
            if (networkType.has("SNIHost")){
                String sniHost = networkType.getString("SNIHost");
                preferences.editor.putString("SNI", sniHost).apply();
            } else {
                preferences.editor.remove("SNI").apply();
            }

            if (networkType.has("Payload")){
                String payload = networkType.getString("Payload");
                preferences.editor.putString("HTTP_PAYLOAD", payload).apply();
            } else {
                preferences.editor.remove("HTTP_PAYLOAD").apply();
            }

            // Sent as a started-service command with action START, separate from the binding made
            // in onCreate.
            Intent startInjector = new Intent(this, InjectorService.class).setAction("START");
            startService(startInjector);
        } catch (Exception e){
            showToast(e.getMessage());
        }
    }
    /**
     * Opens GrantPermissionsActivity with the UUID of the profile created in onCreate, under an
     * extra key made of the package name plus ".UUID".
     */
    public final void startVpnActivity() {
        // Profile: specify the VPN profile name to use.
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(
                getPackageName() + ".UUID",
                profile.uuid.toString()
        );

        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }
    /**
     * Does nothing while the service is unbound. Otherwise it posts two what=1 messages to the
     * service handler, zeroes the tunnel type, and runs StopTunnelTask on a new thread so the
     * tunnel shutdown stays off the UI thread. It then clears the static running flag and stops
     * the service.
     */
    public final void stopInjector(){
        InjectorService service = injectorService;
        if (service != null){
            service.handler.sendMessage(service.handler.obtainMessage(1, "<b>[STOP] Service requested</b>"));
            service.handler.sendMessage(service.handler.obtainMessage(1, "Injector Service Stopped"));
            service.tunnelType = 0;
            new Thread(new StopTunnelTask(service)).start();
            service.stopForeground(true);
            InjectorService.running = false;
            service.stopSelf();
        }
    }
    /**
     * vpnController is created in onResume, so this relies on onResume having run. Resetting
     * vpnStarted lets the next state-4 report trigger a new device check.
     */
    public final void stopVpn(){
        stopInjector();
        vpnController.service.stopVpn();
        vpnStarted = false;
    }
    /**
     * Username, password and network spinner follow enabled, but the server spinner stays enabled
     * either way; the connect and disconnect buttons are shown alternately.
     */
    public final void setFormEnabled(boolean enabled) {
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        networkSpinner.setEnabled(enabled);
        if (enabled) {
            connectButton.setVisibility(View.VISIBLE);
            disconnectButton.setVisibility(View.GONE);
        } else {
            connectButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.connect){
            // A running injector is stopped first, so the new start reads the current form and
            // selections.
            if (InjectorService.running){
                stopInjector();
            }
            try{
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                // Credentials are saved only when both are non-empty and the device has a
                // connection. The device check and the injector start are then both issued,
                // without waiting for the check's reply.
                if (!username.isEmpty() && !password.isEmpty()){
                    if (NetworkUtils.isConnected(this)){
                        settings.editor.putString("USERNAME", username).apply();
                        settings.editor.putString("PASSWORD", password).apply();
                        synchronized (sharedState) {
                            SystemClock.elapsedRealtime();
                        }
                        verifyDevice();
                        startVpn();
                    } else {
                        showToast("No internet connection");
                    }
                } else {
                    showToast("Username or Password is empty!");
                }
            }catch (Exception e){
                showToast("Start VPN Error: " + e.getMessage());
            }
        } else if(viewId == R.id.disconnect) {
            stopVpn();
        }
    }

    /**
     * Rebuilds serverList with a synthetic first entry holding only Name "Auto Select", followed
     * by each Servers entry in order, so list position n+1 is server n. When getServers returns
     * null the loop throws, leaving only the Auto Select entry and showing a toast.
     */
    public final void loadServers(){
        try{
            if (!serverList.isEmpty()){
                serverList.clear();
            }
            JSONObject autoSelect = new JSONObject();
            autoSelect.put("Name", "Auto Select");
            serverList.add(autoSelect);
            JSONArray servers = getServers();
            for (int i=0;i<servers.length();i++){
                serverList.add(servers.getJSONObject(i));
            }
            serverAdapter.notifyDataSetChanged();
        } catch (Exception e){
            showToast("Loadinh Server Error: " + e.getMessage());
        }
    }
    /**
     * Concatenates the Networks array and then the SSLNetworks array, and counts a missing or
     * unreadable array as empty, so either may be absent. With 2 Networks and 3 SSLNetworks,
     * positions 0 to 1 are Networks and 2 to 4 are SSLNetworks.
     */
    public final void loadNetworks() {
        try{
            if (!networkList.isEmpty()){
                networkList.clear();
            }
            JSONArray networks = new JSONArray();
            try {
                networks = getServerConfig().getJSONArray("Networks");
            } catch (Exception ignored){}
            for (int i=0;i<networks.length();i++){
                networkList.add(networks.getJSONObject(i));
            }
            JSONArray sslNetworks = new JSONArray();
            try {
                sslNetworks = getServerConfig().getJSONArray("SSLNetworks");
            } catch (Exception ignored){}
            for (int i=0;i<sslNetworks.length();i++){
                networkList.add(sslNetworks.getJSONObject(i));
            }
            networkAdapter.notifyDataSetChanged();
        }catch (Exception e){
            showToast("Loading Server Error: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1 continues to the permission activity; super is
        // called for every result.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try{
                startVpnActivity();
            }catch (Exception e){
                showToast("Start VPN Error: " + e.getMessage());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Sets isLogin true, then stops the injector and VPN and finishes; onLogoutClick instead sets
     * it false and opens LoginActivity.
     */
    public void onExitClick(View view) {
        prefsEditor.putBoolean("isLogin", true).apply();
        stopVpn();
        finish();
    }

    public void onLogoutClick(View view) {
        prefsEditor.putBoolean("isLogin", false).apply();
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();
    }

    @Override
    public void onResume(){
        // Any helper from an earlier resume is unbound before a new one replaces it, so only one
        // helper is bound at a time.
        if (vpnController != null){
            vpnController.unbind();
        }
        vpnController = new VpnConnectionHelper(this, true) {
            @Override
            public void onServiceBind(OpenVpnService vpnService) {
                // Register with the service's status notifier once
                synchronized (vpnService) {
                    StatusNotifier notifier = vpnService.statusNotifier;
                    if (notifier != null && vpnService.externalListener == null) {
                        vpnService.externalListener = Main.this;
                        notifier.register(Main.this);
                    }
                }
                // Render our current UI state
                updateUI(vpnService.getConnectionState(), vpnService.stateNames[vpnService.getConnectionState()]);
            }

            @Override
            public void onRequestReconnect(String causedBy) {
                showReconnect(true, causedBy);
            }
        };
        checkUpdate(true);
        super.onResume();
    }

    /**
     * States 1, 2, 3 and 6 lock the form; 4 shows Connected and hides the reconnect notice; 5
     * shows Disconnected and unlocks the form; any other state only sets the button text. Byte
     * counts come from the helper's delta and total stats, formatted with the flag true for delta
     * and false for total.
     */
    private void updateUI(int vpnState, String vpnStatus) {
        disconnectButton.setText(vpnStatus);
        switch (vpnState) {
            case 1:
            case 2:
            case 3:
            case 6:
                setFormEnabled(false);
                break;
            case 4:
                disconnectButton.setText("Connected");
                setFormEnabled(false);
                showReconnect(false, "");
                break;
            case 5:
                showReconnect(false, "");
                disconnectButton.setText("Disconnected");
                setFormEnabled(true);
                break;
        }
        // Runs the device check once per connection, since vpnStarted stays true until stopVpn
        // clears it.
        if (vpnState == 4 && !vpnStarted) {
            vpnStarted = true;
            verifyDevice();
        }
        // Render the byte count
        bytesSentView.setText(getString(R.string.oneway_bytecount,
                OpenVpnService.formatBytes(
                        vpnController.deltaStats.txBytes, true),
                OpenVpnService.formatBytes(
                        vpnController.totalStats.txBytes, false)));
        bytesRecvView.setText(getString(R.string.oneway_bytecount,
                OpenVpnService.formatBytes(
                        vpnController.deltaStats.rxBytes, true),
                OpenVpnService.formatBytes(
                        vpnController.totalStats.rxBytes, false)));
    }

    /**
     * Stores force in the static updating flag, which later decides how showUpdateDialog and
     * showNoUpdate react; every call in this class passes true. The current Version is set on the
     * checker when the config has one, and nothing runs without a network connection.
     */
    public void checkUpdate(boolean force) {
        updating = force;
        ServerUpdateChecker updateChecker = new ServerUpdateChecker(this);
        updateChecker.url = "http://vpnpanel.example/api/app?json=YOUR_APP_KEY";
        try {
            updateChecker.version = getServerConfig().getString("Version");
        } catch (JSONException ignored) {

        }
        updateChecker.callbacks = this;
        if (NetworkUtils.isConnected(this)) {
            try{
                updateChecker.execute(new String[]{updateChecker.url});
            } catch (Exception ignored) {
            }
        }
    }

    public void showUpdateDialog(String newVersion) {
        // With updating set, the version label and both spinners are reloaded from the stored
        // config at once; otherwise a non-cancelable dialog asks first.
        if (updating){
            String version = "1.0";
            try {
                version = getServerConfig().getString("Version");
            } catch (Exception ignored) {
            }
            configVersionView.setText(version);
            loadServers();
            loadNetworks();
            Toast.makeText(this, "Update Success!", Toast.LENGTH_SHORT).show();
        } else {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(Main.this);
            dialog.setTitle("Update Available");
            dialog.setMessage("New Server Update Available Version: " + newVersion + " do you want to update this?");
            dialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        loadServers();
                        loadNetworks();
                        Toast.makeText(Main.this, "Update Success!", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored){
                    }
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel deletes servers.json, so getServerConfig falls back to the bundled
                    // raw config from then on.
                    File file = new File(getFilesDir(), "servers.json");
                    file.delete();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void showNoUpdate(String current) {
        // Without updating, only a short toast is shown.
        if (!updating){
            Toast.makeText(this, "Already updated to latest version!", Toast.LENGTH_SHORT).show();
        } else {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
            dialog.setTitle("No Update");
            dialog.setMessage("Sorry there's no Update Available. Your current Server Version is " + current);
            dialog.setPositiveButton("Ok", null);
        }
    }
    /**
     * "none" is shown as is. Otherwise the part before the first space must be year-month-day
     * numbers. The month is reduced by one because Calendar months start at zero, and the date
     * keeps the current time of day. The millisecond difference is divided by 86,400,000 with
     * integer division, which truncates toward zero, so a past date gives a negative count. Text
     * not in that form throws, and verifyDevice's catch swallows the error.
     */
    public void showExpiry(String expiry){
        if (expireDateView != null){
            if (expiry.equals("none")){
                expireDateView.setText("none");
            } else {
                String formatedDate = expiry;
                if (expiry.contains(" ")){
                    formatedDate = expiry.split(" ")[0];
                }
                String[] format = formatedDate.split("-");
                int year = Integer.valueOf(format[0]);
                int month = Integer.valueOf(format[1]);
                int day = Integer.valueOf(format[2]);
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month - 1, day);
                long millis1 = calendar.getTimeInMillis();
                long millis2 = Calendar.getInstance().getTimeInMillis();
                long difference = millis1 - millis2;
                long days = (difference / (1000*60*60*24));
                expireDateView.setText(String.format("%s Days Left", days));
            }
        }
    }
    /**
     * Skipped when no username is stored. Otherwise it sends the username, ANDROID_ID and device
     * model, each URL-encoded, in a GET request. A device_match of "none" or "false" stops both
     * the injector and the VPN and shows a snackbar; any other value shows the expiry. Unparseable
     * replies and request errors are ignored, leaving the VPN as it was.
     */
    public final void verifyDevice() {
        String username = settings.getUsername();
        if (!username.isEmpty()) {
            String device_model= Build.MODEL;
            String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String url = String.format("http://vpnpanel.example/api/android/device?username=%s&device_id=%s&device_model=%s",
                    Uri.encode(username), Uri.encode(device_id), Uri.encode(device_model));
            StringRequest stringRequest = new StringRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject responseJSON = new JSONObject(response);
                                if (responseJSON.getString("device_match").equals("none")) {
                                    stopVpn();
                                    Snackbar.make(connectButton, "Authentication failed", Snackbar.LENGTH_LONG).show();
                                } else if (responseJSON.getString("device_match").equals("false")) {
                                    stopVpn();
                                    Snackbar.make(connectButton, "This pin is used in another device", Snackbar.LENGTH_LONG).show();
                                } else {
                                    showExpiry(responseJSON.getString("expiry"));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Request errors are ignored
                }
            }
            );
            // The queue is created on first use and reused afterwards; onDestroy stops it.
            if (requestQueue == null){
                requestQueue = Volley.newRequestQueue(this);
            }
            requestQueue.add(stringRequest);
        }
    }
    public void showReconnect(boolean show, String retriesRemaining) {
        // The retries text is shown as given; callers that hide the notice pass an empty string.
        TextView retriesView = findViewById(R.id.reconnect_retries_view);
        retriesView.setText(retriesRemaining);
        retriesView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Each spinner's position is saved under its own key and restored in onCreate; server
        // position 0 is Auto Select.
        switch (adapterView.getId()){
            case R.id.profile:
                settings.editor.putInt("SERVER_SELECTED_POSITION", position).apply();
                break;
            case R.id.networks:
                settings.editor.putInt("NETWORK_SELECTED_POSITION", position).apply();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // vpnController is null if onResume never ran, and unbind may throw. Both cases are
        // swallowed so the rest of teardown still runs.
        try{
            vpnController.unbind();
        }catch (Exception ignored){
        }
        if (requestQueue != null){
            requestQueue.stop();
        }
        try{
            if (serviceConnection != null){
                // Clearing injectorService after unbinding keeps later stopInjector calls from
                // reaching the released service.
                unbindService(serviceConnection);
                injectorService = null;
            }
        }catch (Exception ignored){
        }
        super.onDestroy();
    }
    //Menu Selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike onExitClick, menu_exit finishes without stopping the VPN or injector. menu_clear
        // asks for confirmation and hands the OK button to ClearDataListener.
        switch (item.getItemId()){
            case R.id.menu_checkupdate:
                showToast("Checking Updates..");
                checkUpdate(true);
                break;
            case R.id.menu_clear:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Clear Data");
                builder.setMessage("Are you sure you want to Clear App Data?");
                builder.setPositiveButton("Ok", new ClearDataListener(this))
                        .setNegativeButton("Cancel", null).show();
                break;
            case R.id.menu_exit:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
