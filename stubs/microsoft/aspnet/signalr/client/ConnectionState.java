// Stand-in for the SignalR java client's ConnectionState (the client is not served anywhere).
package microsoft.aspnet.signalr.client;

/**
 * Has no Reconnecting state, unlike the SignalR client's ConnectionState.
 */
public enum ConnectionState {
    Connecting,
    Connected,
    Disconnected
}
