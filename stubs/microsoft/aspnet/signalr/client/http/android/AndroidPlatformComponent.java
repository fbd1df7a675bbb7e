// Stand-in for the SignalR java client's Android platform module (not served anywhere).
package microsoft.aspnet.signalr.client.http.android;

import microsoft.aspnet.signalr.client.PlatformComponent;

/**
 * Empty here, where the client's Android component supplies the HTTP connections used on Android.
 */
public class AndroidPlatformComponent implements PlatformComponent {
}
