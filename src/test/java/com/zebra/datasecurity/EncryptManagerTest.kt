/*
 * Checks EncryptManager by undoing both of its layers. The Base64 data is decrypted with the
 * manager's own AES key, and encryptKey is round-tripped with a freshly generated RSA key pair.
 */
package com.zebra.datasecurity

import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class EncryptManagerTest {
    @Test
    fun encryptsPackageSignatureAndDataWithTheGeneratedKey() {
        val manager = EncryptManager.getInstance()
        val data = "é".repeat(150) // 300 bytes in UTF-8, so the plain text spans two 245-byte chunks
        val (encryptedData, encryptedKey) = manager.encryptData(data, "com.example.app", "SIG").split("##")
        assertEquals(256, Base64.getDecoder().decode(encryptedKey).size)

        // The key is private, so reflection reads mSecretKey in order to decrypt what encryptData
        // produced.
        val field = EncryptManager::class.java.getDeclaredField("mSecretKey").apply { isAccessible = true }
        val cipher = Cipher.getInstance("AES").apply { init(Cipher.DECRYPT_MODE, field.get(manager) as SecretKey) }
        // Each 256-byte slice is one separately padded chunk, so the 322-byte plain text here
        // yields slices of 256 and 80 bytes.
        val plain = Base64.getDecoder().decode(encryptedData).asList().chunked(256)
            .flatMap { cipher.doFinal(it.toByteArray()).asList() }.toByteArray()
        assertEquals("com.example.app##SIG##$data", String(plain, Charsets.UTF_8))
    }

    @Test
    fun encryptKeyEncryptsTheKeyForTheGivenPublicKey() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val key = KeyGenerator.getInstance("AES").apply { init(128) }.generateKey()
        val encrypted = EncryptManager.getInstance().encryptKey(key, pair.public)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, pair.private) }
        // Decrypting with the matching private key must give back the raw AES key bytes.
        assertContentEquals(key.encoded, cipher.doFinal(Base64.getDecoder().decode(encrypted)))
    }
}
