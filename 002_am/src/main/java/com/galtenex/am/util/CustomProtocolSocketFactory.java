package com.galtenex.am.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https socket factory for commons-httpclient 3.x. It builds TLS sockets from the JVM's default
 * SSL context (default key and trust stores, the JVM's enabled protocols), honours the connection
 * timeout of the HTTP connection parameters, and checks that the server certificate matches the
 * host name asked for.
 */
public class CustomProtocolSocketFactory implements SecureProtocolSocketFactory {

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        return checkHostName(getSocketFactory().createSocket(host, port, localAddress, localPort));
    }

    /**
     * A connection timeout of 0 means no timeout.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        // The timeout is read from params, so null is refused rather than taken as no timeout.
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }
        int timeout = params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // The plain socket is connected first so that the timeout covers the TCP connect; TLS is
        // then layered on it, and the handshake is not covered by this timeout.
        Socket plain = new Socket();
        try {
            // A null local address binds to the wildcard address, and port 0 picks an ephemeral
            // port.
            plain.bind(new InetSocketAddress(localAddress, localPort));
            plain.connect(new InetSocketAddress(host, port), timeout);
        } catch (SocketTimeoutException e) {
            // The socket is closed so it does not leak, and the timeout is reported as
            // httpclient's ConnectTimeoutException.
            plain.close();
            throw new ConnectTimeoutException("Connecting to " + host + ":" + port + " timed out after " + timeout + " ms");
        } catch (IOException e) {
            plain.close();
            throw e;
        }
        // autoClose true makes closing the TLS socket close the plain one too.
        return createSocket(plain, host, port, true);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return checkHostName(getSocketFactory().createSocket(host, port));
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        return checkHostName(getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    private static SSLSocketFactory getSocketFactory() throws IOException {
        try {
            return SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("No default SSL context: " + e.getMessage(), e);
        }
    }

    /**
     * Turns on the https host name check, done during the TLS handshake.
     */
    private static Socket checkHostName(Socket socket) {
        // Sockets from an SSLSocketFactory are SSLSockets, so the cast holds for every caller in
        // this class.
        SSLSocket sslSocket = (SSLSocket) socket;
        SSLParameters params = sslSocket.getSSLParameters();
        // An SSLSocket checks only the certificate chain unless endpoint identification is set. It
        // must be set before the handshake, which starts on the first read or write.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(params);
        return sslSocket;
    }
}
