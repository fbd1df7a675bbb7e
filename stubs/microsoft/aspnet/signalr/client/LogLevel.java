// Stand-in for the SignalR java client's LogLevel (the client is not served anywhere): the type
// only, as nothing here logs through a Logger.
package microsoft.aspnet.signalr.client;

/**
 * No constants here, where the client's LogLevel has Critical, Information and Verbose.
 */
public enum LogLevel {
}
