package com.tordetro.util.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

import com.tordetro.properties.TordeTroProperties;

/**
 * AES-GCM encryption of results written on the customer's machine. The key file's path comes from
 * the setting tordetro.encryption.key.file, taken when Spring creates this component; the file holds
 * the Base64 of a 256-bit key and is created with a random key on first use.
 */
@Component
public class CryptographicUtil {

	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static volatile String keyFile;

	public CryptographicUtil(TordeTroProperties tordeTroProperties) {
		keyFile = tordeTroProperties.getEncryptionKeyFile();
	}

	/**
	 * Returns the Base64 of IV + cipher text. Throws an IllegalStateException when it fails.
	 */
	public static String encrypt(String plainText) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, loadKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] output = new byte[iv.length + cipherText.length];
			System.arraycopy(iv, 0, output, 0, iv.length);
			System.arraycopy(cipherText, 0, output, iv.length, cipherText.length);
			return Base64.getEncoder().encodeToString(output);
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
		}
	}

	private static synchronized SecretKey loadKey() throws Exception {
		if (StringUtils.isNullOrEmpty(keyFile)) {
			throw new IllegalStateException("The encryption key file is not set");
		}
		Path path = Paths.get(keyFile);
		if (!Files.exists(path)) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			Path parent = path.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Files.writeString(path, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
		}
		byte[] key = Base64.getDecoder().decode(Files.readString(path).trim());
		return new SecretKeySpec(key, "AES");
	}
}
