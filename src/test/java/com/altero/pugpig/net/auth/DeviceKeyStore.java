/*
 * Registers a JCA provider named "AndroidKeyStore" whose KeyGenerator.AES and KeyStore services
 * resolve to the two nested classes, so code that asks for that provider runs on a plain JVM.
 * Generator makes random AES keys and files each one under the alias in its KeyGenParameterSpec.
 * Store reads, lists and deletes entries in that same static map, so a key generated through one
 * service is visible through the other. Nothing is persisted, because engineStore and engineLoad
 * do nothing.
 */
package com.altero.pugpig.net.auth;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The device's "AndroidKeyStore" (a JVM has none): AES keys made by its KeyGenerator, kept in memory under their alias. */
public final class DeviceKeyStore extends Provider {

    /**
     * Alias-to-key map shared by every Generator and Store instance; because it is static, entries
     * outlive any single KeyStore object and stay until they are removed.
     */
    static final Map<String, Key> keys = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super("AndroidKeyStore", 1.0, "device key store for tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /**
     * Adds the provider only when none named AndroidKeyStore is registered, so several tests can
     * call this and still leave a single registration.
     */
    static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        /**
         * This is the only accepted init; any other AlgorithmParameterSpec fails the cast.
         * engineGenerateKey reads spec, so this init must come first.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }

        @Override protected SecretKey engineGenerateKey() {
            // The spec's key size is in bits, so a size of 256 gives a 32-byte array.
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Filing the key under the spec's alias is what lets Store.engineGetKey return it
            // later; a second key with the same alias replaces the first.
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Keys live only in the map, so storing and loading change nothing and loading needs no
         * stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
