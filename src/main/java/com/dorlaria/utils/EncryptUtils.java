package com.dorlaria.utils;

import android.util.Base64;

import com.dorlaria.app.VPClient;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of values the app keeps on the device (the saved password): AES-128/CBC with a key derived
 * from a fixed app key and the package name. The output is Base64 of a random IV followed by the cipher text.
 */
public class EncryptUtils {
    private static final String APP_KEY = "dorlaria.vplus.local";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static volatile EncryptUtils instance;
    private final SecureRandom random = new SecureRandom();

    public static EncryptUtils getInstance() {
        if (instance == null) {
            synchronized (EncryptUtils.class) {
                if (instance == null) {
                    instance = new EncryptUtils();
                }
            }
        }
        return instance;
    }

    /** Encrypts {@code plain}; null or "" gives "". */
    public String encrypt(String plain) throws Exception {
        if (StringUtils.isNullOrEmpty(plain)) {
            return "";
        }
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Decrypts what {@link #encrypt} made; null or "" gives "". Throws when the text was not made here. */
    public String decrypt(String encoded) throws Exception {
        if (StringUtils.isNullOrEmpty(encoded)) {
            return "";
        }
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("not an encrypted value");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, UTF8);
    }

    private SecretKeySpec key() throws Exception {
        String packageName = VPClient.getInstance().getApplicationContext().getPackageName();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((APP_KEY + ":" + packageName).getBytes(UTF8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
