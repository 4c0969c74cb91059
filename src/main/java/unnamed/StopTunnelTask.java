package unnamed;

import java.io.Closeable;
import java.net.ServerSocket;
import java.util.ArrayList;

import renz.javacodez.vpn.InjectorService;

public class StopTunnelTask implements Runnable {
    public ServerSocket listener;
    public ArrayList<Closeable> sockets;

    // Takes what is open now, so that a tunnel started after the stop stays open
    public StopTunnelTask(InjectorService service) {
        listener = service.listener;
        synchronized (service.sockets) {
            sockets = new ArrayList<Closeable>(service.sockets);
            service.sockets.clear();
        }
    }

    @Override
    public void run() {
        InjectorService.close(listener);
        for (Closeable socket : sockets) {
            InjectorService.close(socket);
        }
    }
}
