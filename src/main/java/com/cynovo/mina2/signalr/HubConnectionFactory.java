/*
 * Keeps one process-wide SignalR hub connection and its proxy to GestionJuegoHub for the app to
 * share. Callers call connect() with a URL and a bearer token, then read the connection or proxy
 * through the getters. disconnect() stops the connection only when one exists and is not already
 * disconnected, so calling it before connect() or twice does nothing.
 */
package com.cynovo.mina2.signalr;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

public class HubConnectionFactory {
    private static HubConnectionFactory instance;

    HubConnection hubConnection;
    HubProxy gestionJuegoHub;

    /**
     * Synchronized so that two threads calling it first at the same moment still share one
     * instance.
     */
    public static synchronized HubConnectionFactory getInstance() {
        if (instance == null) {
            instance = new HubConnectionFactory();
        }
        return instance;
    }

    private HubConnectionFactory() {
    }

    /**
     * Builds a new connection and hub proxy on every call, so handlers added with on() after a
     * reconnect are not added on top of those of the previous connection.
     */
    public SignalRFuture<Void> connect(String url, String token) {
        hubConnection = new HubConnection(url);
        gestionJuegoHub = hubConnection.createHubProxy("GestionJuegoHub");
        // The header is set before start(), so the token is in place when the connection opens.
        hubConnection.getHeaders().put("Authorization", "Bearer " + token);
        return hubConnection.start();
    }

    /**
     * Null before the first connect().
     */
    public HubConnection getHubConnection() {
        return hubConnection;
    }

    public HubProxy getGestionJuegoHub() {
        return gestionJuegoHub;
    }

    public void disconnect() {
        if (hubConnection != null && hubConnection.getState() != ConnectionState.Disconnected) {
            hubConnection.stop();
        }
    }
}
