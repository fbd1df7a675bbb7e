// Stand-in for the SignalR java client's Platform (the client is not served anywhere): keeps the
// loaded platform component. The stand-in client needs nothing from it, as it uses the JDK's
// HttpURLConnection on every platform.
package microsoft.aspnet.signalr.client;

public final class Platform {

    private static PlatformComponent componente;

    private Platform() {
    }

    public static void loadPlatformComponent(PlatformComponent component) {
        componente = component;
    }
}
