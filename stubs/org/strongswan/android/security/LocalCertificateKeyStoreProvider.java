/*
 * Stand-in for strongSwan's security provider of locally imported certificates (the IKEv2 engine
 * cannot be had here). The stand-in engine uses no certificates, so the provider offers none.
 */
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "Local certificates (none in the stand-in)");
    }
}
