// Stand-in for the SignalR java client's Logger (the client is not served anywhere).
package microsoft.aspnet.signalr.client;

public interface Logger {

    void log(String message, LogLevel level);
}
