/*
 * Installs, once per process and only below API level 21, a default HTTPS socket factory that
 * wraps the previous default and adds TLSv1.2 and TLSv1.1 to each created socket's enabled
 * protocols. The wrapper affects only HttpsURLConnection instances created after install runs.
 */
package com.pelriria.xztv;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS helper for devices below API 21.
 *
 * Wraps the default HTTPS socket factory so that TLSv1.2 and TLSv1.1 are
 * appended to the enabled protocols of every socket it creates.
 */
public final class Tls12 {
    private Tls12() {}

    /**
     * Set before the API check, so later calls return at once on every device.
     */
    private static boolean installed;

    public static synchronized void install() {
        if (installed) return;
        installed = true;
        // From API 21 on, the default factory is left untouched.
        if (Build.VERSION.SDK_INT >= 21) return;

        // Any failure while getting or setting the default factory is swallowed, leaving the
        // previous default in place.
        try {
            final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
                // Appends only protocols that are not already enabled, keeping the existing order.
                // If the socket rejects the new list, the error is swallowed and the socket keeps
                // its original protocols. Non-SSL sockets pass through unchanged.
                private Socket enable(Socket socket) {
                    if (socket instanceof SSLSocket) {
                        SSLSocket sslSocket = (SSLSocket) socket;
                        try {
                            List<String> protocols = new ArrayList<String>(
                                    Arrays.asList(sslSocket.getEnabledProtocols()));
                            if (!protocols.contains("TLSv1.2")) protocols.add("TLSv1.2");
                            if (!protocols.contains("TLSv1.1")) protocols.add("TLSv1.1");
                            sslSocket.setEnabledProtocols(
                                    protocols.toArray(new String[protocols.size()]));
                        } catch (Throwable ignored) {}
                    }
                    return socket;
                }
                // Cipher suites come from the wrapped factory unchanged.
                @Override public String[] getDefaultCipherSuites() {
                    return base.getDefaultCipherSuites();
                }
                @Override public String[] getSupportedCipherSuites() {
                    return base.getSupportedCipherSuites();
                }
                // Every createSocket variant delegates to the wrapped factory and then runs enable
                // on the result.
                @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                    return enable(base.createSocket(s, host, port, autoClose));
                }
                @Override public Socket createSocket(String host, int port) throws IOException {
                    return enable(base.createSocket(host, port));
                }
                @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                    return enable(base.createSocket(host, port, localHost, localPort));
                }
                @Override public Socket createSocket(InetAddress host, int port) throws IOException {
                    return enable(base.createSocket(host, port));
                }
                @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                    return enable(base.createSocket(address, port, localAddress, localPort));
                }
            });
        } catch (Throwable ignored) {}
    }
}
