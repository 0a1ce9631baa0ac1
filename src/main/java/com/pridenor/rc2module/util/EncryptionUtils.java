/*
 * Encrypts a password with AES-CBC under a key derived by PBKDF2 from the password and a random
 * salt, and stores the result under "PASSWORD" in shared preferences. decrypt reverses a stored
 * string. The stored form is three Base64 pieces joined by "]": the key bytes, the IV and the
 * ciphertext, so decrypt needs nothing but that string. Encryption runs in an AsyncTask, so the
 * preference is written some time after encrypt returns.
 */
package com.pridenor.rc2module.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.pridenor.rc2module.RC2Module;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    public static String decrypt(String cipherText) {
        // A string without "]" is not in the stored format and gives "", while a failed decryption
        // gives null, so callers can see two different failure values.
        if (!cipherText.contains("]")) {
            return "";
        }
        String[] parts = cipherText.split("]");
        // Decoding runs outside the try, so fewer than three parts or bad Base64 throw to the
        // caller instead of returning null.
        byte[] keyBytes = Base64.decode(parts[0], Base64.DEFAULT);
        byte[] ivBytes = Base64.decode(parts[1], Base64.DEFAULT);
        byte[] encryptedBytes = Base64.decode(parts[2], Base64.DEFAULT);
        try {
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            byte[] originalBytes = cipher.doFinal(encryptedBytes);
            return new String(originalBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void encrypt(String password) {
        // Returns at once; onPostExecute stores the result later on the main thread.
        new EncryptTask().execute(password);
    }

    private static class EncryptTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Applied on the worker thread before any salt or IV is drawn.
            PRNGFixes.apply();
            String password = params[0];
            return encrypt(password);
        }

        @Override
        protected void onPostExecute(String encryptedPassword) {
            SharedPreferences.Editor prefsEdit = RC2Module.getSharedPreferences().edit();
            // A failed encryption stores null; apply writes the preference asynchronously.
            prefsEdit.putString("PASSWORD", encryptedPassword);
            prefsEdit.apply();
        }

        private String encrypt(String password) {
            try {
                // Generate a 256-bit key
                byte[] salt = SecureRandom.getSeed(8);

                final int rounds = 3000;
                final int keySize = 256;

                byte[] keyBytes;
                SecretKeyFactory keyFactory;
                // The "And8bit" variant is requested from KitKat on, so password characters are
                // treated as 8-bit on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
                } else {
                    keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                }
                // 3000 iterations and a 256-bit length yield 32 key bytes, which makes the cipher
                // AES-256.
                KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds, keySize);
                keyBytes = keyFactory.generateSecret(spec).getEncoded();

                SecretKey key = new SecretKeySpec(keyBytes, "AES");
                byte[] iv = generateIv();

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

                byte[] encrypted = cipher.doFinal(password.getBytes("UTF-8"));

                String keyString = Base64.encodeToString(keyBytes, Base64.DEFAULT);
                String ivString = Base64.encodeToString(iv, Base64.DEFAULT);
                String encryptedString = Base64.encodeToString(encrypted, Base64.DEFAULT);
                // Base64.DEFAULT may insert line breaks but never "]", so decrypt's split recovers
                // exactly these three pieces.
                String cipherText = keyString + "]" + ivString + "]" + encryptedString;
                return cipherText;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        private byte[] generateIv() throws NoSuchAlgorithmException {
            SecureRandom randomSecureRandom = SecureRandom.getInstance("SHA1PRNG");

            // 16 bytes equals the AES block size, which CBC requires for its IV.
            int ivSize = 16;
            byte[] iv = new byte[ivSize];
            randomSecureRandom.nextBytes(iv);
            return iv;
        }

    }

}
