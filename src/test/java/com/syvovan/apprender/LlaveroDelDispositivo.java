/*
 * Registers a provider named AndroidKeyStore with two services, a key store and an AES key
 * generator, which share the static LLAVES map. When code asks the generator for a key with a
 * KeyGenParameterSpec, it gets a random 256-bit key stored under the spec's alias. A later
 * KeyStore lookup by that alias returns the same key object. instalar has to run before the code
 * under test asks for either service.
 */
package com.syvovan.apprender;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test host only: the device's "AndroidKeyStore", which Robolectric does not have. Its KeyGenerator makes an AES
 * key under the alias of the KeyGenParameterSpec it is given and keeps it in memory for the process, where its
 * KeyStore finds it again. The key itself is an ordinary one, so the platform's own Cipher does the work.
 */
public class LlaveroDelDispositivo extends Provider {
    /**
     * Static and shared by both services, so keys outlive each service instance; the only removal
     * is engineDeleteEntry.
     */
    static final Map<String, SecretKey> LLAVES = new HashMap<>();

    LlaveroDelDispositivo() {
        super("AndroidKeyStore", 1.0, "test host keystore");
        // The service classes are registered by name, so the JCA creates them reflectively; that
        // is why both are public static nested classes with a no-argument constructor.
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    /** Each test class loader gets its own (the provider list is the JVM's). */
    static void instalar() {
        // addProvider leaves the list unchanged when a provider with this name is already
        // installed, so the old one is removed first; the new one goes to the end of the list.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new LlaveroDelDispositivo());
    }

    public static class Generador extends KeyGeneratorSpi {
        private String alias;

        /**
         * The plain init calls keep no state; only the parameter-spec init sets the alias the next
         * key is stored under.
         */
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // The cast means any spec other than KeyGenParameterSpec throws ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override protected SecretKey engineGenerateKey() {
            // It always uses 32 random bytes, a 256-bit AES key, because the requested key size is
            // ignored.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey llave = new SecretKeySpec(bytes, "AES");
            // A key made later under the same alias replaces the earlier one in the map.
            LLAVES.put(alias, llave);
            return llave;
        }
    }

    public static class Almacen extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return LLAVES.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return LLAVES.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(LLAVES.keySet()); }
        @Override public int engineSize() { return LLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return LLAVES.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { LLAVES.remove(alias); }
        /**
         * Loading and storing do nothing, because the keys live only in LLAVES.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Keys can only enter through the generator; importing a key or a certificate throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
    }
}
