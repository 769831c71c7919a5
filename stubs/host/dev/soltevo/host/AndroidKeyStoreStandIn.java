/*
 * Stand-in for the device's hardware-backed keystore, the "AndroidKeyStore" provider, which neither
 * Robolectric nor any registry has. It offers only what DeviceEnv.attest calls: a KeyStore over
 * chains kept in memory for the process, and an EC KeyPairGenerator that takes a
 * KeyGenParameterSpec, makes a fresh key pair on its curve and stores under its alias the chain
 * [leaf, root]. The leaf certifies the new public key and carries the spec's attestation challenge
 * as an octet string in the attestation extension; a root that signs itself signs the leaf.
 */
package dev.soltevo.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final String NAME = "AndroidKeyStore";
    /**
     * On a device this extension holds a KeyDescription sequence with the challenge as one of its
     * fields; here the leaf carries only the challenge as an octet string.
     */
    private static final ASN1ObjectIdentifier ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final X500Name ROOT_NAME = new X500Name("CN=Keystore stand-in root");
    private static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();
    private static KeyPair sRootKey;
    private static X509Certificate sRoot;

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "stand-in for the device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Registers the provider afresh, so each run's class loader serves it. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private static synchronized X509Certificate root() throws GeneralSecurityException, OperatorCreationException {
        if (sRoot == null) {
            sRootKey = newKeyPair(new ECGenParameterSpec("secp256r1"));
            sRoot = sign(new JcaX509v3CertificateBuilder(ROOT_NAME, BigInteger.ONE, new Date(),
                    new Date(System.currentTimeMillis() + 3650L * 86_400_000L), ROOT_NAME, sRootKey.getPublic()));
        }
        return sRoot;
    }

    private static KeyPair newKeyPair(AlgorithmParameterSpec curve) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(curve);
        return generator.generateKeyPair();
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder)
            throws GeneralSecurityException, OperatorCreationException {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(sRootKey.getPrivate())));
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                X509Certificate root = root();
                // The pair is an ordinary software key whose private part can be read out, unlike
                // the device keystore, whose private keys stay inside it; only the spec's curve is
                // used, and its purposes and other settings are ignored.
                KeyPair pair = newKeyPair(mSpec.getAlgorithmParameterSpec());
                X509v3CertificateBuilder leaf = new JcaX509v3CertificateBuilder(ROOT_NAME,
                        BigInteger.valueOf(System.nanoTime()), new Date(), root.getNotAfter(),
                        new X500Name("CN=" + mSpec.getKeystoreAlias()), pair.getPublic());
                leaf.addExtension(ATTESTATION, false, new DEROctetString(mSpec.getAttestationChallenge()));
                // The chain has two certificates, while a device chain usually has intermediates
                // between the leaf and the root.
                CHAINS.put(mSpec.getKeystoreAlias(), new Certificate[] { sign(leaf), root });
                return pair;
            } catch (GeneralSecurityException | OperatorCreationException | IOException error) {
                throw new ProviderException(error);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return CHAINS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            CHAINS.remove(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain.clone();
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
