/*
 * Runs a foreground service that accepts connections on a loopback port and, for each one, opens a
 * remote connection chosen by the saved tunnel type and settings, then copies bytes both ways.
 * onStartCommand with action START reads the preferences and hands run to a new thread. run binds
 * the listener, asks the bound callback on the main thread to start the VPN screen, and accepts
 * connections while running stays true. Every socket opened passes through keep, so the sockets
 * list can later close them together. log hands text to the main-looper handler, which writes it
 * to logcat.
 */
package renz.javacodez.vpn;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unnamed.AppPreferences;
import unnamed.StatusNotifier;

public class InjectorService extends Service implements Runnable {
    /**
     * Implemented by the bound client; run calls it once, on the main thread, after the listener
     * is bound.
     */
    public interface Callback {
        void startVpnActivity();
    }

    /**
     * Returned from onBind, so a bound client reaches this service object directly and can set
     * callback.
     */
    public class ServiceBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    // The local endpoint that the VPN profile connects to
    public static final int PORT = 8989;
    /**
     * Static, so one flag covers the whole process; the accept loop checks it only between
     * connections, so clearing it does not unblock a waiting accept, while closing listener does.
     */
    public static boolean running;
    /**
     * Read once per START; connect sends types 2 and 5 through the HTTP proxy, and any other value
     * goes direct, over TLS when SNI is set.
     */
    public int tunnelType;
    public Callback callback;
    public ServerSocket listener;
    /**
     * Holds accepted clients and every plain remote socket so a stop can close them all at once;
     * keep guards it with its own lock, and the listener itself is not in it.
     */
    public final List<Closeable> sockets = new ArrayList<>();
    public SharedPreferences prefs;
    /**
     * Bound to the main looper so log can be called from any worker thread; a message with what 1
     * carries one log line.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Log.i("InjectorService", String.valueOf(msg.obj));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent with action START starts the tunnel; a null intent or any other action
        // does nothing, and START_NOT_STICKY keeps the system from recreating the service after it
        // is killed.
        if (intent != null && "START".equals(intent.getAction())) {
            prefs = AppPreferences.getInstance(this).prefs;
            // tunnelType is fixed here until the next START, whereas connect rereads host, ports
            // and payload for each new connection.
            tunnelType = prefs.getInt("TUNNEL_TYPE", 0);
            running = true;
            // Uses notification id 2, apart from the id 1 that StatusNotifier.show posts, so the
            // two do not replace each other.
            startForeground(2, new StatusNotifier(this).build("Injector running"));
            // run blocks in accept, so it needs its own thread rather than the main thread that
            // delivers this call.
            new Thread(this).start();
        }
        return START_NOT_STICKY;
    }

    // Listens on the local endpoint and tunnels each connection
    @Override
    public void run() {
        try {
            // Backlog of 50, bound to loopback so only processes on this device can connect.
            listener = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
            log("Listening on 127.0.0.1:" + PORT);
            // Posted to the main thread; if no client has bound and set callback yet, the request
            // is dropped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.startVpnActivity();
                    }
                }
            });
            while (running) {
                // Each client is recorded before its thread starts, and connect runs on that
                // thread so a slow remote does not stall accept.
                final Socket client = keep(listener.accept());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Socket remote = connect();
                            // One relay per direction, each on its own thread; when either ends it
                            // closes both sockets, which also ends the other.
                            relay(remote, client);
                            relay(client, remote);
                        } catch (IOException e) {
                            log(e.toString());
                            close(client);
                        }
                    }
                }).start();
            }
        } catch (IOException e) {
            // Reached when binding fails or when accept throws because the listener was closed,
            // which ends the loop and the thread.
            log(e.toString());
        }
    }

    // Opens the remote leg for the tunnel type and network that Main's startVpn wrote
    public Socket connect() throws IOException {
        // Missing settings default to empty strings; all are reread on every call.
        String host = prefs.getString("SSH_HOST", ""), payload = prefs.getString("HTTP_PAYLOAD", ""), sni = prefs.getString("SNI", "");
        // Ports are stored as strings and parsed here, defaulting to 22 and 443 when absent.
        int port = Integer.parseInt(prefs.getString("SSH_PORT", "22"));
        int sslPort = Integer.parseInt(prefs.getString("SSL_PORT", "443"));
        // Both proxy types send a request to the proxy first; type 5 targets the SSL port and then
        // starts TLS inside the tunnel, type 2 targets the SSH port and returns the raw socket.
        if (tunnelType == 2 || tunnelType == 5) {
            int target = tunnelType == 5 ? sslPort : port;
            Socket socket = keep(new Socket(prefs.getString("PROXY_HOST", ""), Integer.parseInt(prefs.getString("PROXY_PORT", "80"))));
            // An empty payload falls back to a plain CONNECT template: host h and target 22 give
            // "CONNECT h:22 HTTP/1.1\r\n\r\n".
            send(socket, payload.isEmpty() ? "CONNECT [host_port] HTTP/1.1[crlf][crlf]" : payload, host, target);
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time until the blank line that ends the reply header, so no byte
            // after the header is consumed; each byte becomes one char, and end of stream stops
            // the loop early.
            for (int read; !head.toString().endsWith("\r\n\r\n") && (read = socket.getInputStream().read()) != -1; ) {
                head.append((char) read);
            }
            // Anything but an HTTP/1.0 or 1.1 status of 200 throws with the first line, such as
            // "HTTP/1.1 403 Forbidden"; an empty head from a closed stream also fails here.
            if (!head.toString().matches("HTTP/1\\.[01] 200[\\s\\S]*")) {
                throw new IOException("Proxy answered: " + head.toString().split("\r\n")[0]);
            }
            // With type 5 the SNI setting names the TLS server, falling back to the host when SNI
            // is empty.
            return tunnelType == 5 ? tls(socket, sni.isEmpty() ? host : sni, target) : socket;
        } else if (!sni.isEmpty()) {
            return tls(keep(new Socket(host, sslPort)), sni, sslPort);
        }
        // Otherwise a plain connection to the SSH port, with the payload, if any, written before
        // any client bytes are relayed.
        Socket socket = keep(new Socket(host, port));
        if (!payload.isEmpty()) {
            send(socket, payload, host, port);
        }
        return socket;
    }

    /**
     * When QUERY_ENABLED is set, the host gets FrontQuery before it and BackQuery after it before
     * substitution, so every host placeholder carries them while the socket still goes to the
     * plain host; FrontQuery "front.", host h and port 2222 turn "[host_port]" into
     * "front.h:2222".
     */
    public void send(Socket socket, String payload, String host, int port) throws IOException {
        if (prefs.getBoolean("QUERY_ENABLED", false)) {
            host = prefs.getString("FrontQuery", "") + host + prefs.getString("BackQuery", "");
        }
        payload = payload.replace("[host_port]", host + ":" + port).replace("[host]", host)
                .replace("[port]", String.valueOf(port)).replace("[crlf]", "\r\n");
        log(payload);
        // Encoded with the platform default charset.
        socket.getOutputStream().write(payload.getBytes());
    }

    /**
     * Layers TLS over an already connected socket, with autoClose true so closing the result also
     * closes the socket beneath; the handshake runs here so its failure surfaces as an IOException
     * from connect rather than on the first relay read.
     */
    public static Socket tls(Socket socket, String sni, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, sni, port, true);
        ssl.startHandshake();
        return ssl;
    }

    // Copies from one side to the other until either closes, then closes both
    public void relay(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException ignored) {
                }
                close(from);
                close(to);
            }
        }).start();
    }

    /**
     * Synchronized because the accept thread and the per-client threads add to the list at the
     * same time.
     */
    public Socket keep(Socket socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
        return socket;
    }

    public void log(String line) {
        // Uses what 1, the only code the handler logs.
        handler.sendMessage(handler.obtainMessage(1, line));
    }

    /**
     * Accepts null and swallows IOException so stop code can close many sockets in a row without
     * one failure halting the rest.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
