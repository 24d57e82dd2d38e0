/*
 * Looks up the realm's KDC list once, at construction. Each send then tries the KDCs in turn, each
 * over a fresh TCP connection, until one returns a reply.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * Sends a message to the KDCs of a realm, as krb5.conf names them
 * (kdc = host[:port], port 88 by default), over TCP (RFC 4120, 7.2.2):
 * each message is led by its length in four octets. When a KDC fails,
 * the next one is asked.
 */
public class KdcComm {

    private static final int DEFAULT_PORT = 88;
    private static final int TIMEOUT_MILLIS = 30000;

    private final List<String> kdcs;

    public KdcComm(String realm) throws KrbException {
        kdcs = Config.getInstance().getKdcs(realm);
        // An empty list fails here. This also guarantees that send has at least one KDC, so the
        // failure it rethrows is never null.
        if (kdcs.isEmpty()) {
            throw new KrbException(60, "KDC_NOT_FOUND", new Object[] { realm });
        }
    }

    public byte[] send(byte[] request) throws IOException {
        IOException failure = null;
        // Only an IOException moves on to the next KDC, and the last one seen is rethrown when all
        // fail; a port that does not parse throws NumberFormatException, which ends the loop.
        for (String kdc : kdcs) {
            try {
                return send(kdc, request);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static byte[] send(String kdc, byte[] request) throws IOException {
        // The split is at the last colon, so "host:750" gives port 750 and an entry with no colon
        // gets 88.
        int colon = kdc.lastIndexOf(':');
        String host = colon < 0 ? kdc : kdc.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(kdc.substring(colon + 1));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            // The same 30-second limit bounds the connect and each read.
            socket.setSoTimeout(TIMEOUT_MILLIS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reply length comes first as a big-endian four-octet int, the same form writeInt
            // used for the request; readFully then reads all of it or throws EOFException.
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        }
    }
}
