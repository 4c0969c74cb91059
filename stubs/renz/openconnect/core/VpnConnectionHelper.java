// Stand-in for the VPN engine's client helper (the engine is not part of this project): binds to
// OpenVpnService and reports each state and byte-count change to onServiceBind, retries to onRequestReconnect.
package renz.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VpnConnectionHelper implements ServiceConnection {
    public static class Stats {
        public long txBytes, rxBytes;
    }

    public Context context;
    public OpenVpnService service;
    public Stats deltaStats = new Stats(), totalStats = new Stats();

    public VpnConnectionHelper(Context context, boolean create) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), this, create ? Context.BIND_AUTO_CREATE : 0);
    }

    public abstract void onServiceBind(OpenVpnService vpnService);

    public abstract void onRequestReconnect(String causedBy);

    public void update() {
        deltaStats.txBytes = service.txBytes - totalStats.txBytes;
        deltaStats.rxBytes = service.rxBytes - totalStats.rxBytes;
        totalStats.txBytes = service.txBytes;
        totalStats.rxBytes = service.rxBytes;
        onServiceBind(service);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((OpenVpnService.LocalBinder) binder).getService();
        service.helpers.add(this);
        update();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public void unbind() {
        if (service != null) {
            service.helpers.remove(this);
        }
        context.unbindService(this);
    }
}
