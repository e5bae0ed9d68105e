/*
 * Static helpers for hex encoding, AES encryption and decryption in ECB mode, MD5 hashing and
 * byte-order reversal of hex numbers. VPPeripheral uses bytesToHex and decryptData to read reader
 * advertisements. Keys and ciphertext come in as hex strings, results go out as uppercase hex, and
 * failures come back as null.
 */
package com.galrevex.sdk;

import android.util.SparseArray;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class VPUtils {

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Masks each byte to 0..255 and writes its high then low nibble in uppercase, so {0x0A, -1}
     * becomes 0AFF and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Encodes only the keys, not the byte values, each cut to its low 8 bits: keys 185 and 0x1234
     * give B934.
     */
    public static String bytesToHexRecord(SparseArray<byte[]> bytes) {
        char[] hexChars = new char[bytes.size() * 2];
        for ( int j = 0; j < bytes.size(); j++ ) {
            int v = bytes.keyAt(j) & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The hex key must decode to 16, 24 or 32 bytes. With NoPadding the data must be whole 16-byte
     * blocks (32 hex characters each). Any exception is printed and null is returned.
     */
    public static String decryptData(String k, String data) {
        CustomLog.printOutJson("decryptData data " + data);

        try {
            SecretKeySpec key = new SecretKeySpec(hexStringToByteArray(k), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte _data[] = hexStringToByteArray(data);
            byte decrypted[] = cipher.doFinal(_data);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02X", decrypted[i] & 0xff));

            }
            return bytesToHex(decrypted);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
    /**
     * PKCS5Padding strips the padding bytes, so the result is shorter than the ciphertext; input
     * with invalid padding throws inside and yields null.
     */
    public static String decryptDataRevised(String k, String data) {

        try {
            SecretKeySpec key = new SecretKeySpec(hexStringToByteArray(k), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte _data[] = hexStringToByteArray(data);
            byte decrypted[] = cipher.doFinal(_data);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02X", decrypted[i] & 0xff));

            }
            return bytesToHex(decrypted);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Takes raw key and data bytes and returns raw ciphertext; data must be a multiple of 16
     * bytes, and any failure gives null.
     */
    public static byte[] encryptData(byte[] k, byte[] data) {
        try {
            SecretKeySpec key = new SecretKeySpec(k, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads two characters per byte, so an odd-length string throws at its last character; "0AFF"
     * gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Hashes header followed by data as one buffer and returns 32 uppercase hex characters.
     */
    public static String getMD5Hash(byte[] header , byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] combined = new byte[header.length + data.length];
            for (int i = 0; i < combined.length; ++i) {
                combined[i] = i < header.length ? header[i] : data[i - header.length];
            }
            digest.update(combined);
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(String.format("%02X", messageDigest[i] & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the hex string as little-endian: "3412" becomes "1234", which is 4660. An odd last
     * digit stays a part of its own, so "123" becomes "312". Results above Integer.MAX_VALUE throw
     * NumberFormatException.
     */
    public static int reverseAuditHexEventNumber(String audLog){

        CustomLog.printOutJson("eventNumber before " + audLog);

        // Convert the hex string into a list of 2-digit substrings
        ArrayList<String> hexParts = new ArrayList<>();
        for (int i = 0; i < audLog.length(); i += 2) {
            hexParts.add(audLog.substring(i, Math.min(audLog.length(), i + 2)));
        }

        // Reverse the order of parts
        StringBuilder reversedHexString = new StringBuilder();
        Collections.reverse(hexParts);
        for (String part : hexParts) {
            reversedHexString.append(part);
        }

        // Convert the reversed hexadecimal string back to decimal
        return Integer.parseInt(reversedHexString.toString(), 16);
    }
}
