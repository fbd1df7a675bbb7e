// Stand-in for the SignalR java client's HubConnection (the client is not served anywhere). It
// speaks the stand-in hub's own small protocol: start() opens
// GET <url>signalr/connect?hub=<hub names> with the headers set through getHeaders() (e.g.
// "Authorization: Bearer <token>"); from the 200 answer on the state is Connected and the start
// future completes; the answer stays open and carries one line per hub call,
// "<event>\t<argument>", handed to the hub proxies. The stream is read on its own daemon thread.
// The state is Disconnected before start(), after stop(), after the end of the stream and after
// a failed connect (whose future never completes).
package microsoft.aspnet.signalr.client.hubs;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubConnection {

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, HubProxy> proxies = new LinkedHashMap<>();
    private ConnectionState state = ConnectionState.Disconnected;
    private Socket tcp;
    private boolean detenida;

    public HubConnection(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    /**
     * No state check here, and a second proxy under the same name replaces the first, whose
     * handlers then hear nothing; the SignalR client refuses new proxies once the connection has
     * started and returns the existing proxy for a known name.
     */
    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy();
        proxies.put(hubName, proxy);
        return proxy;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public synchronized ConnectionState getState() {
        return state;
    }

    public synchronized SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        detenida = false;
        state = ConnectionState.Connecting;
        Thread hilo = new Thread(new Runnable() {
            @Override
            public void run() {
                leer(future);
            }
        }, "SignalR " + url);
        hilo.setDaemon(true);
        hilo.start();
        return future;
    }

    public void stop() {
        Socket socket;
        synchronized (this) {
            detenida = true;
            state = ConnectionState.Disconnected;
            socket = tcp;
        }
        // HttpURLConnection.disconnect() would wait for the reader's lock on the idle stream;
        // closing the socket wakes the reader. Before the socket exists, the reader sees detenida.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.w("SignalR", "stop", e);
        }
    }

    private void leer(SignalRFuture<Void> future) {
        HttpURLConnection conexion = null;
        try {
            StringBuilder hubs = new StringBuilder();
            for (String nombre : proxies.keySet()) {
                hubs.append(hubs.length() > 0 ? "," : "").append(URLEncoder.encode(nombre, "UTF-8"));
            }
            conexion = (HttpURLConnection) new URL(url + "signalr/connect?hub=" + hubs).openConnection();
            conexion.setConnectTimeout(15000);
            if (conexion instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conexion).setSSLSocketFactory(new Fabrica());
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conexion.setRequestProperty(header.getKey(), header.getValue());
            }
            int codigo = conexion.getResponseCode();
            synchronized (this) {
                if (detenida) {
                    return;
                }
                if (codigo != HttpURLConnection.HTTP_OK) {
                    Log.w("SignalR", "connect answered " + codigo);
                    return;
                }
                state = ConnectionState.Connected;
            }
            future.setResult(null);
            BufferedReader lector = new BufferedReader(new InputStreamReader(conexion.getInputStream(), "UTF-8"));
            String linea;
            while ((linea = lector.readLine()) != null && !isDetenida()) {
                int tab = linea.indexOf('\t');
                if (tab < 0) {
                    continue;
                }
                for (HubProxy proxy : proxies.values()) {
                    proxy.entregar(linea.substring(0, tab), linea.substring(tab + 1));
                }
            }
        } catch (IOException e) {
            if (!isDetenida()) {
                Log.w("SignalR", "connection to " + url + " failed", e);
            }
        } finally {
            // The stream's end or failure leaves the connection Disconnected with no retry,
            // whereas the SignalR client goes to Reconnecting and tries to reconnect.
            synchronized (this) {
                state = ConnectionState.Disconnected;
                tcp = null;
            }
            if (conexion != null) {
                conexion.disconnect();
            }
        }
    }

    private synchronized boolean isDetenida() {
        return detenida;
    }

    /** The default TLS sockets, keeping the TCP socket under the stream so that stop() can close it. */
    private class Fabrica extends SSLSocketFactory {
        final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();

        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            synchronized (HubConnection.this) {
                tcp = s;
            }
            return base.createSocket(s, host, port, autoClose);
        }

        public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
        public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
        public Socket createSocket(String h, int p) throws IOException { return base.createSocket(h, p); }
        public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return base.createSocket(h, p, l, lp); }
        public Socket createSocket(InetAddress h, int p) throws IOException { return base.createSocket(h, p); }
        public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return base.createSocket(h, p, l, lp); }
    }
}
