/*
 * Seals strings for storage. With secure storage on, an AES key held in the Android keystore
 * encrypts each value under AES-GCM, and the IV is stored next to the ciphertext. With it off, or
 * when encryption throws, the value is only Base64-wrapped. seal and unseal share the marker
 * prefixes, so unseal picks its branch from the prefix alone and reads either format whatever the
 * current setting.
 */
package com.privebex.sdk.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 字符串密封辅助。启用安全存储时用 AndroidKeyStore 中的 AES/GCM 密钥加密，
 * 否则只做 Base64 包装。格式：
 *
 * <ul>
 *   <li>secure: {@code enc1:<iv-b64>:<ct-b64>}
 *   <li>plain: {@code plain:<value-b64>}
 * </ul>
 */
public final class CryptoBox {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "chsdk_secure_box";
    private static final String MARKER_ENCRYPTED = "enc1:";
    private static final String MARKER_PLAIN = "plain:";

    /** 为 true 时 {@link #seal} 使用 Keystore 加密。 */
    private final boolean secureStoreEnabled;

    public CryptoBox(boolean secureStoreEnabled) {
        this.secureStoreEnabled = secureStoreEnabled;
    }

    /**
     * Loads the keystore on every call and reuses the secret entry stored under the alias. Only
     * when no such entry exists does it generate a new AES key, limited to GCM with no padding and
     * usable for both encrypt and decrypt.
     */
    private static SecretKey getOrCreateSecretKey() throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        KeyStore.Entry existing = keyStore.getEntry(KEY_ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * 按开关密封 {@code plaintext}；加密失败时退回 plain 格式。
     */
    public String seal(String plaintext) {
        if (plaintext == null) {
            return null;
        }
        if (!secureStoreEnabled) {
            return MARKER_PLAIN + Base64Codec.encode(plaintext.getBytes());
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            // The cipher chooses the IV during init, so it must be read back here and stored
            // beside the ciphertext, or unseal could not rebuild the GCM parameters.
            byte[] iv = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes("UTF-8"));
            return MARKER_ENCRYPTED + Base64Codec.encode(iv) + ":" + Base64Codec.encode(ciphertext);
        } catch (Exception ignored) {
            SdkLogger.w("keystore seal failed, falling back to private storage wrapper");
            // Any keystore or cipher failure falls back to the plain format, so a caller in secure
            // mode can still receive a plain: value.
            return MARKER_PLAIN + Base64Codec.encode(plaintext.getBytes());
        }
    }

    /** 读取两种格式；无标记的值原样返回，解密失败返回 null。 */
    public String unseal(String sealed) {
        if (sealed == null) {
            return null;
        }
        try {
            if (sealed.startsWith(MARKER_ENCRYPTED)) {
                // Splits at the first colon after the marker into IV and ciphertext; a value with
                // no further colon yields one part and returns null.
                String[] parts = sealed.substring(MARKER_ENCRYPTED.length()).split(":", 2);
                if (parts.length != 2) {
                    return null;
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128 is the GCM tag length in bits. doFinal verifies the tag, so an altered IV or
                // ciphertext throws and ends in the null return below.
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        getOrCreateSecretKey(),
                        new GCMParameterSpec(128, Base64Codec.decode(parts[0])));
                byte[] plaintext = cipher.doFinal(Base64Codec.decode(parts[1]));
                return new String(plaintext, "UTF-8");
            }
            if (sealed.startsWith(MARKER_PLAIN)) {
                return new String(Base64Codec.decode(sealed.substring(MARKER_PLAIN.length())), "UTF-8");
            }
            // Unmarked input is returned unchanged rather than treated as an error.
            return sealed;
        } catch (Exception ignored) {
            SdkLogger.w("keystore unseal failed");
            return null;
        }
    }
}
