// Stand-in for the SignalR java client's PlatformComponent (the client is not served anywhere):
// the type only.
package microsoft.aspnet.signalr.client;

/**
 * Declares neither of the client interface's methods, createHttpConnection(Logger) and
 * getOSName().
 */
public interface PlatformComponent {
}
