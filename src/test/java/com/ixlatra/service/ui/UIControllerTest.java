/*
 * Starts two service processes in temp folders, both with the same private key in their identity.
 * One has no data password; the other has securityKeyType PrivatePassword, a public key locked
 * with "data password", and a login key. A desktop client connects to each, asks for the
 * application status, and takes the UpdateLicenseMessage that comes back. The test compares the
 * key type, the custom key and the locked public key in each license.
 */
package com.ixlatra.service.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.desktop.Services;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.event.IEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The license a client gets from the service carries the key of this computer's archives, which
 * the restore opens the backup's file names with; under a private data password no key goes, only
 * the public key that the data password opens.
 */
class UIControllerTest {

    @TempDir
    Path dir;

    @Test
    void theLicenseCarriesTheArchiveKeyUnlessADataPasswordLocksIt() throws Exception {
        final PrivateKey key = new PrivateKey();
        // The public key is locked with the string "data password", which opens it again at the
        // last check.
        final PublicKey locked = PublicKey.create(key, "data password");
        final ServiceProcess account = new ServiceProcess(dir.resolve("account"),
                "guid=4242000000000000043\nprivateKey=" + key.encode() + "\n", null);
        final ServiceProcess dataPassword = new ServiceProcess(dir.resolve("dataPassword"),
                "guid=4242000000000000044\nprivateKey=" + key.encode() + "\nsecurityKeyType=PrivatePassword\npublicKey="
                        + new String(locked.array(), StandardCharsets.UTF_8) + "\n", new PrivateKey().encode());
        try {
            final UpdateLicenseMessage open = license(account);
            assertEquals(SecurityKeyType.AccountPassword, open.getSecurityKeyType());
            // Without a data password the license carries the archive key itself, equal to the one
            // in the identity.
            assertEquals(key, open.getCustomKey());

            final UpdateLicenseMessage asked = license(dataPassword);
            assertEquals(SecurityKeyType.PrivatePassword, asked.getSecurityKeyType());
            assertNull(asked.getCustomKey());
            // Opening the public key with the data password gives back the same private key that
            // the identity holds.
            assertEquals(key, asked.getPublicKey().getPrivateKey("data password"));
        } finally {
            // Both processes are stopped in finally, so a failed check does not leave a service
            // JVM running.
            account.stop();
            dataPassword.stop();
        }
    }

    /** The license the desktop's first status query brings. */
    private static UpdateLicenseMessage license(ServiceProcess service) throws Exception {
        final BlockingQueue<IEvent> messages = new LinkedBlockingQueue<IEvent>();
        final Services services = service.connect(messages, UpdateLicenseMessage.class);
        try {
            // This request is what makes the service send the license; a poll that times out
            // returns null, which fails the instanceof check.
            services.getApplicationStatus();
            final IEvent license = messages.poll(15, TimeUnit.SECONDS);
            assertTrue(license instanceof UpdateLicenseMessage, "license: " + license);
            return (UpdateLicenseMessage) license;
        } finally {
            // The client is stopped whether or not a license came, so the next connect starts with
            // a new client.
            services.stop();
        }
    }
}
