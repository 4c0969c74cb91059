// Stand-ins for the outside hosts on 127.0.0.1 (stubs/hosts maps the names): the panel (port 80), the
// message host (443), an HTTP proxy (3128) and the VPN server end, plain (2222) and TLS (2443), which
// echoes. Data: config.json, message.json and accounts ("username expiry" lines; a username is bound
// to the first device_id seen).
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class Servers {
    public static File data;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final Map<String, String> devices = new HashMap<>();

    // Starts the servers once; a later call points them at other data
    public static synchronized void start(File dir) throws Exception {
        if (data == null) {
            HttpServer panel = HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 0);
            HttpsServer message = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 0);
            message.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            panel.createContext("/api/app", Servers::answer);
            panel.createContext("/api/android/device", Servers::answer);
            message.createContext("/raw/PASTE_ID", Servers::answer);
            panel.start();
            message.start();
            serve(new ServerSocket(3128, 50, LOOPBACK), true);
            serve(new ServerSocket(2222, 50, LOOPBACK), false);
            serve(SSLServerSocketFactory.getDefault().createServerSocket(2443, 50, LOOPBACK), false);
        }
        data = dir;
    }

    static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = (path.endsWith("device") ? device(exchange.getRequestURI().getRawQuery())
                    : read(path.endsWith("app") ? "config.json" : "message.json")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (IOException e) {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    static String read(String name) throws IOException {
        return Files.readString(new File(data, name).toPath());
    }

    static String device(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String param : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        String username = params.get("username");
        for (String line : read("accounts").split("\n")) {
            String[] account = line.split(" ");
            if (account[0].equals(username)) {
                synchronized (devices) {
                    devices.putIfAbsent(username, params.get("device_id"));
                    boolean match = devices.get(username).equals(params.get("device_id"));
                    return "{\"device_match\":\"" + match + "\",\"expiry\":\"" + account[1] + "\"}";
                }
            }
        }
        return "{\"device_match\":\"none\"}";
    }

    static void serve(ServerSocket server, boolean proxy) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> {
                        if (proxy) {
                            proxy(client);
                        } else {
                            pipe(client, client);
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    // Reads a request head and relays to the host:port it names
    static void proxy(Socket client) {
        try {
            StringBuilder head = new StringBuilder();
            for (int read; !head.toString().endsWith("\r\n\r\n") && (read = client.getInputStream().read()) != -1; ) {
                head.append((char) read);
            }
            // Whatever the request method, the first host:port found anywhere in the head is
            // treated as the target and the connection is turned into a tunnel, and a head that
            // names no port gets 400. A standard HTTP proxy tunnels only for CONNECT, forwards
            // other methods such as GET to their URL, and uses port 80 when an http URL names
            // none.
            Matcher target = Pattern.compile("([\\w.-]+):(\\d+)").matcher(head);
            if (!target.find()) {
                client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
                client.close();
                return;
            }
            Socket remote = new Socket(target.group(1), Integer.parseInt(target.group(2)));
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> pipe(remote, client)).start();
            pipe(client, remote);
        } catch (IOException e) {
            try (client) {
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes());
            } catch (IOException ignored) {
            }
        }
    }

    // Copies from one socket to the other until either closes, then closes both
    static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }
}
