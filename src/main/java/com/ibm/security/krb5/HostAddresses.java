/*
 * Lists the addresses a ticket is bound to, either given by the caller or collected from the local
 * interfaces. They are written as a DER sequence of (address type, address) pairs.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The network addresses a ticket is valid from (RFC 4120 HostAddresses).
 */
public class HostAddresses {

    /**
     * Address type codes as RFC 4120 numbers them: 2 for IPv4, 24 for IPv6.
     */
    private static final int ADDRTYPE_INET = 2;
    private static final int ADDRTYPE_INET6 = 24;

    private final List<InetAddress> addresses;

    public HostAddresses(List<InetAddress> addresses) {
        this.addresses = addresses;
    }

    /** The addresses of this host's network interfaces, loopback left out. */
    public static HostAddresses getLocalAddresses() throws IOException {
        List<InetAddress> addresses = new ArrayList<>();
        // Interfaces come in the order the platform lists them. Each non-loopback interface adds
        // all of its addresses, IPv4 and IPv6 alike.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isLoopback()) {
                addresses.addAll(Collections.list(ni.getInetAddresses()));
            }
        }
        return new HostAddresses(addresses);
    }

    public byte[] asn1Encode() {
        DerOutputStream list = new DerOutputStream();
        for (InetAddress address : addresses) {
            list.putSequence(new DerOutputStream()
                    .putTagged(0, new DerOutputStream().putInteger(
                            address instanceof Inet6Address ? ADDRTYPE_INET6 : ADDRTYPE_INET))
                    .putTagged(1, new DerOutputStream().putOctetString(address.getAddress())));
        }
        return new DerOutputStream().putSequence(list).toByteArray();
    }
}
