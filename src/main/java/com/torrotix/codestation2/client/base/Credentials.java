package com.torrotix.codestation2.client.base;

import com.torrotix.codestation2.client.exception.EncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds a username and a password kept in encrypted form. The plaintext is recovered only through
 * getPassword.
 */
public final class Credentials {
    /**
     * These values define the stored format. Changing any of them leaves existing encrypted
     * strings undecryptable.
     */
    private static final int ITERATION_COUNT = 999;
    private static final int PBE_SALT_LENGTH = 8;
    private static final int PBE_PWD_LENGTH = 32;
    private static final String PBE_ALG = "PBEWithMD5AndDES";
    private static final String PBE_HEADER = PBE_ALG + "{";
    private static final String PBE_FOOTER = "}";

    /**
     * Determines if a given String has already been encrypted.
     * @param value The string to check for encryption
     * @return boolean indicating if the string is already encrypted
     */
    public static boolean isEncrypted(String value) {
        // Recognised purely by the "PBEWithMD5AndDES{" prefix and "}" suffix.
        return (value != null && value.startsWith(PBE_HEADER) && value.endsWith(PBE_FOOTER));
    }

    /**
     * Encrypts a value using a pseudo randomly generated key. This method is guaranteed
     * to have the following relationship with the <tt>decrypt(String)</tt> method:
     * <ul>
     * <li><tt>value == decrypt(encrypt(value))</tt></li>
     * <ul>
     * where each occurrence of <i>value</i> represents the same value.
     * Note that encrypt(null) = null.
     *
     * @param value The value to encrypt, or null if no value is to be encrypted
     * @return The encrypted value
     *
     * @throws EncryptionException if {@link GeneralSecurityException}s or
     *         {@link UnsupportedEncodingException} occur
     */
    public static String encrypt(String value) {
        try {
            final String result;
            // Already-wrapped values pass through unchanged, so encrypting twice yields the same
            // string.
            if (value == null || isEncrypted(value)) {
                result = value;
            } else {
                final byte[] data = value.getBytes("UTF-8");
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                final byte[] salt = new byte[PBE_SALT_LENGTH];
                sr.nextBytes(salt);

                final byte[] passByte = new byte[PBE_PWD_LENGTH];
                sr.nextBytes(passByte);

                // Map the random bytes into the ASCII range
                for (int i = 0; i < passByte.length; i++) {
                    // The bytes are signed, so the remainder ranges from -25 to 25 and results
                    // fall in 72..122. For example, -3 maps to 94 and 30 maps to 101. All of these
                    // are ASCII, so the US-ASCII decode below loses nothing.
                    passByte[i] = (byte) ((passByte[i] % 26) + 97);
                }
                final char[] password = (new String(passByte, "US-ASCII")).toCharArray();
                final PBEKeySpec keyspec = new PBEKeySpec(password, salt, ITERATION_COUNT);
                final SecretKeyFactory skf = SecretKeyFactory.getInstance(PBE_ALG);
                final SecretKey key = skf.generateSecret(keyspec);
                final Cipher cipher = Cipher.getInstance(PBE_ALG);
                final PBEParameterSpec paramspec = new PBEParameterSpec(salt, ITERATION_COUNT);

                cipher.init(Cipher.ENCRYPT_MODE, key, paramspec);
                // interleave salt and the first password bytes, then append the remaining password bytes
                for (int i = 0; i < salt.length; i++) {
                    baos.write(salt[i]);
                    baos.write(passByte[i]);
                }
                baos.write(passByte, salt.length, (passByte.length - salt.length));
                
                try {
                    baos.write(cipher.doFinal(data));
                } catch (IOException impossible) {
                    throw new AssertionError("encrypt " + impossible);
                }

                keyspec.clearPassword();
                result = PBE_HEADER + new String(Base64.encodeBase64(baos.toByteArray()), "US-ASCII") + PBE_FOOTER;
            }
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Decrypts a value produced by {@link #encrypt(String)}. Values that are not
     * encrypted are returned unchanged.
     *
     * @param cryptValue The value to decrypt, or null if no value is to be decrypted
     * @return The decrypted value
     *
     * @throws EncryptionException if {@link GeneralSecurityException}s or
     *         {@link UnsupportedEncodingException} occur
     */
    public static String decrypt(String cryptValue) {
        try {
            final String result;
            if (cryptValue == null || !isEncrypted(cryptValue)) {
                result = cryptValue;
            } else {
                final String strippedCrypt = cryptValue.substring(PBE_HEADER.length(), cryptValue.length() - PBE_FOOTER.length());
                final byte[] data = Base64.decodeBase64(strippedCrypt.getBytes("US-ASCII"));
                // Anything shorter than the 40-byte salt and password header is rejected before
                // parsing.
                if (data.length < PBE_SALT_LENGTH + PBE_PWD_LENGTH) {
                    throw new IllegalArgumentException("Invalid Encrypted String");
                }
                final byte[] passByte = new byte[PBE_PWD_LENGTH];
                final byte[] salt = new byte[PBE_SALT_LENGTH];

                // Data bytes 16..39 fill password positions 8..31. The loop below takes the salt
                // from even offsets and the password from odd offsets in 0..15.
                System.arraycopy(data,(PBE_SALT_LENGTH*2), passByte, PBE_SALT_LENGTH, (PBE_PWD_LENGTH - PBE_SALT_LENGTH));
    
                // copy pwd and salt into new arrays
                for (int i = 0; i < PBE_SALT_LENGTH; i++) {
                    salt[i] = data[i * 2];
                    passByte[i] = data[i * 2 + 1];
                }
    
                final char[] password = (new String(passByte, "US-ASCII")).toCharArray();
                final PBEKeySpec keyspec = new PBEKeySpec(password, salt, ITERATION_COUNT);
                final SecretKeyFactory skf = SecretKeyFactory.getInstance(PBE_ALG);
                final SecretKey key = skf.generateSecret(keyspec);
                final PBEParameterSpec paramspec = new PBEParameterSpec(salt, ITERATION_COUNT);
                final Cipher cipher = Cipher.getInstance(PBE_ALG);

                cipher.init(Cipher.DECRYPT_MODE, key, paramspec);
                
                // Ciphertext begins right after the 40-byte header.
                final byte[] output = cipher.doFinal(data, PBE_SALT_LENGTH + PBE_PWD_LENGTH, 
                    data.length - PBE_SALT_LENGTH - PBE_PWD_LENGTH);
                
                keyspec.clearPassword();
                result = new String(output, "UTF-8");
            }
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }

    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        if (username == null) throw new NullPointerException("username");
        // password may be null

        this.username = username;
        // Stored encrypted, and getPassword decrypts on each call. A null password stays null.
        this.password = encrypt(password);
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        String decryptPwd = decrypt(this.password);
        return decryptPwd;
    }

    /**
     * Retrieves the ciphertext password that is stored.
     *
     * @return String containing the ciphertext, or null when the password is null
     */
    public String getEncryptedPassword() {
        return password;
    }
}
