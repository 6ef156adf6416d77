/*
 * Wraps the platform's default TLS socket factory and, on every socket it creates, narrows the
 * enabled protocols to TLS 1.2 and 1.3 where the socket supports them; cipher suites and
 * connection setup go straight to the wrapped factory.
 */
package com.zoho.zanalytics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** The platform's socket factory with TLS 1.2 (and 1.3 where supported) switched on for every socket. */
class TLSSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    /**
     * Passing null key managers, trust managers and random source makes SSLContext use the
     * platform defaults.
     */
    TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Keeps the supported protocols that are exactly TLSv1.2 or TLSv1.3, in the socket's own
     * order, and enables only those; e.g. supported {TLSv1, TLSv1.1, TLSv1.2} gives enabled
     * {TLSv1.2}. A socket that is not an SSLSocket is returned unchanged.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            java.util.List<String> wanted = new java.util.ArrayList<>();
            for (String protocol : ((SSLSocket) socket).getSupportedProtocols()) {
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
                    wanted.add(protocol);
                }
            }
            ((SSLSocket) socket).setEnabledProtocols(wanted.toArray(new String[0]));
        }
        return socket;
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    /**
     * Every factory method, the unconnected one included, goes through enableTls, so no socket
     * leaves this class with the wider default set.
     */
    @Override public Socket createSocket() throws IOException { return enableTls(delegate.createSocket()); }
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return enableTls(delegate.createSocket(s, host, port, autoClose)); }
    @Override public Socket createSocket(String host, int port) throws IOException { return enableTls(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return enableTls(delegate.createSocket(host, port, localHost, localPort)); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return enableTls(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return enableTls(delegate.createSocket(address, port, localAddress, localPort)); }
}
