/*
 * Encrypts a string in hybrid fashion. A fresh 128-bit AES key encrypts the package name, package
 * signature and data joined by "##", and that AES key is itself RSA-encrypted with an embedded
 * public key. Callers take the single instance from getInstance, then call encryptData with three
 * arguments. getEncryptedData fills the instance fields in order: the random key stored in
 * mSecretKey must exist before the AES step reads it, and both Base64 results are checked before
 * finalResult joins them.
 */
package com.zebra.datasecurity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryptManager {
    private SecretKey mSecretKey = null;
    private String mEncryptedData = "";
    private String mEncryptedKey = "";
    private String mPackageName = "";
    private String mPackageSignature = "";
    /**
     * Joins the fields of both the plaintext and the final result; '#' is not in the standard
     * Base64 alphabet, so the "##" in the result cannot occur inside either encoded part.
     */
    private static final String SEPERATOR = "##";

    private static EncryptManager mInstance = null;

    public String encryptData(String data, String packageName, String packageSignature) {
        return getEncryptedData(data, packageName, packageSignature);
    }

    private EncryptManager() {

    }

    public static EncryptManager getInstance() {
        if (mInstance == null) {
            // Registration happens once, with the first construction; perfomRSAKeyEncryption asks
            // for provider "BC" by name and would otherwise throw NoSuchProviderException.
            Security.addProvider(new BouncyCastleProvider());
            mInstance = new EncryptManager();
        }
        return mInstance;
    }

    private String getEncryptedData(String data, String packageName, String packageSignature) {

        try {

            mPackageName = packageName;
            mPackageSignature = packageSignature;

            // 1. Generate a random key and encrypt it with the public key
            mEncryptedKey = encryptKey(getRandomKey(), getPublicKey());
            // 2. Encrypt message with the random key
            mEncryptedData = encryptData(getDataToEncrypt(data));
            // 3. Check if encrypted data is valid
            if (!isValidData())
                throw new Exception("Could not encrypt data.");

        } catch (Exception e) {
            // Any failure, including a null argument making concat throw, ends here as a null
            // return rather than an exception.
            System.err.println("Error encrypting data \n Error Message" + e.getMessage());
            return null;
        }

        return finalResult();

    }

    private String getDataToEncrypt(String data) {
        // For example, package "a", signature "s" and data "x" give the plaintext "a##s##x".
        return mPackageName.concat(SEPERATOR).concat(mPackageSignature).concat(SEPERATOR).concat(data);
    }

    private boolean isValidData() {
        if (mEncryptedData == null || mEncryptedKey == null || mPackageName == null || mPackageSignature == null) {
            return false;
        } else if (mEncryptedData.isEmpty() || mEncryptedKey.isEmpty() || mPackageName.isEmpty() || mPackageSignature.isEmpty()) {
            return false;
        }
        return true;
    }

    private String finalResult() {
        // The layout is the Base64 AES ciphertext, then "##", then the Base64 RSA-wrapped key, so
        // the key part must be unwrapped before the data part can be read.
        return mEncryptedData.concat(SEPERATOR).concat(mEncryptedKey);
    }

    private SecretKey getRandomKey() {
        SecureRandom rand = new SecureRandom();
        KeyGenerator generator = null;
        try {
            generator = KeyGenerator.getInstance("AES");
            generator.init(128, rand);
            mSecretKey = generator.generateKey();
            return mSecretKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when AES is unavailable; the null then makes encryptKey throw on
        // getEncoded, which getEncryptedData catches.
        return null;
    }

    public String encryptKey(SecretKey secretKey, PublicKey publicKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException {
        byte[] encryptedSecretKey = perfomRSAKeyEncryption(secretKey.getEncoded(), publicKey);
        return Base64.getEncoder().encodeToString( encryptedSecretKey );
    }

    private byte[] perfomRSAKeyEncryption(byte[] secretKey, PublicKey publicKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchProviderException {

        Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        return cipher.doFinal(secretKey);
    }

    /**
     * Uses whatever key mSecretKey currently holds, so outside getEncryptedData it needs an
     * earlier getRandomKey call.
     */
    public String encryptData(String data)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
        byte[] encryptedbytes = perfomAESDataEncryption(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString( encryptedbytes );
    }

    private byte[] perfomAESDataEncryption(byte[] message)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException {

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, mSecretKey);

        // Each chunk of up to 245 bytes is finished with its own doFinal, so the output is a
        // concatenation of separately encrypted chunks. For a 500-byte message, position moves 0,
        // 245, 490 with limits 245, 245 and 10, and the loop ends at 500.
        int position = 0;
        int limit = 245;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (position < message.length) {
            if(message.length - position < limit){
                limit = message.length - position;
            }

            byte[] data = cipher.doFinal(message, position, limit);
            byteArrayOutputStream.write(data);

            position += limit;
        }

        return byteArrayOutputStream.toByteArray();
    }

    private PublicKey getPublicKey(){

        // Base64 of an X.509 SubjectPublicKeyInfo encoding, the form X509EncodedKeySpec below
        // expects.
        String base64PublicKeyString = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwE1qxpfNZVGq3wfPp3AqSeSpCPi3NUC1cCBuh5nkPvC3TfYHiozsy3gBYyUoYWIoAYlgypehqLIQfdHTrLpsVbS1BW6mnv76WvYwmaGrGfHzi50ETA8bFDwkrboG3jcHnvDJPH904BdU5eMrsq1o+BDmTmF/OAm1rJPohb8mukWhjZ+o6OW6iNhO28IDRb26pKuTu6sckHn8I1I51bl44qaxq55A4wVR4mHEZL0EK/q2hY0Iqcak2dA8w8N0nJrWzbIbp5FeT/WyGO2pure7UxKEZfE5pkewPfcHSGpR+0sbdCMaw6KrDpC5jusry4PjFw92sS/Huywv6/pv7WVPmwIDAQAB";

        try {
            return KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode( base64PublicKeyString.getBytes() )));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Callers get null rather than an exception when the embedded string cannot be parsed.
        return null;
    }
}
