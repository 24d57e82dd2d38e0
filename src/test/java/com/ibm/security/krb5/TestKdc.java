/*
 * Starts one Kerby KDC for a test class and records it, together with alice's keytab, in static
 * fields. It then writes and installs a krb5.conf for the library under test.
 */
package com.ibm.security.krb5;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * A real KDC (Apache Kerby) on a free localhost port, realm EXAMPLE.COM, with
 * alice (password "secret", des3-cbc-sha1-kd key, also in a keytab), and a
 * krb5.conf naming first a KDC that is down, then this one. One per JVM:
 * Kerby's settings are shared, and krb5.conf is read once.
 */
final class TestKdc {

    /**
     * Overwritten by each start; the test classes stop the KDC through this field.
     */
    static SimpleKdcServer kdc;
    static File keyTab;

    static void start(boolean preauthRequired) throws Exception {
        File dir = Files.createTempDirectory("kdc").toFile();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcHost("localhost");
        // TCP only; the krb5.conf written below names TCP ports.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(freePort());
        // Only des3-cbc-sha1 keys are issued, so alice's key and keytab use that type.
        kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, "des3-cbc-sha1");
        kdc.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, preauthRequired);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice@EXAMPLE.COM", "secret");
        keyTab = new File(dir, "alice.keytab");
        kdc.exportPrincipal("alice@EXAMPLE.COM", keyTab);
        File conf = new File(dir, "test-krb5.conf");
        // The first kdc line gets a fresh free port that nothing is bound to, so a client must
        // fail over to the second line, the running KDC.
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = EXAMPLE.COM\n allow_weak_crypto = true\n"
                + "[realms]\n EXAMPLE.COM = {\n  kdc = localhost:" + freePort() + "\n"
                + "  kdc = localhost:" + kdc.getKdcSetting().getKdcTcpPort() + "\n }\n");
        System.setProperty("java.security.krb5.conf", conf.getPath()); // after init(), which sets its own
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose. The socket closes on return, leaving the port unbound for the
        // caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
