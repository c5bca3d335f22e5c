// Stand-in for the device's "AndroidKeyStore" JCA provider (absent under Robolectric): a KeyStore of
// secret keys by alias and an AES KeyGenerator taking a KeyGenParameterSpec. Keys live for the process.
package edulink.stub;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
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

public final class FakeAndroidKeyStore extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider once per JVM. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new FakeAndroidKeyStore());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the current time on every call, unlike the device keystore, which reports when the
         * entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) {}
        @Override public void engineLoad(InputStream in, char[] password) {}
    }

    /** Reads alias and key size from android.security.keystore.KeyGenParameterSpec by reflection, so
     *  it serves a spec from any class loader (Robolectric sandboxes). */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keySize, SecureRandom r) { engineInit(r); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int s = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (s > 0) size = s;
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required", e);
            }
            if (size != 128 && size != 192 && size != 256) throw new InvalidAlgorithmParameterException("key size " + size);
            random = r != null ? r : new SecureRandom();
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[size / 8];
            random.nextBytes(b);
            // A plain SecretKeySpec keeps its raw bytes, so getEncoded returns them. Keys from the
            // device's AndroidKeyStore keep their material inside the keystore and return null
            // there.
            SecretKey k = new SecretKeySpec(b, "AES");
            KEYS.put(alias, k);
            return k;
        }
    }
}
