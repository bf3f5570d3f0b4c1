/*
 * Replacement for AWS KMS, which can't be reached here: Encrypt and Decrypt, done in this JVM. Each
 * key id gets a random AES-256 key on first use, held in memory only, so what it wraps can be
 * unwrapped only by the same JVM. Data is sealed with AES-GCM, the encryption context being the
 * associated data; the ciphertext blob names its key id, as KMS blobs do.
 */
package kafka.tier.store.encryption;

import com.amazonaws.services.kms.AbstractAWSKMS;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.DecryptResult;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.amazonaws.services.kms.model.EncryptResult;
import com.amazonaws.services.kms.model.InvalidCiphertextException;
import com.amazonaws.services.kms.model.NotFoundException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class LocalKms extends AbstractAWSKMS {
    public static final LocalKms INSTANCE = new LocalKms();
    private static final int IV_BYTES = 12;

    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private LocalKms() {
    }

    @Override
    public EncryptResult encrypt(EncryptRequest request) {
        // Any key id gets a key on first use, whereas AWS KMS fails an Encrypt for a key it does
        // not hold with NotFoundException; AWS KMS's 4096-byte limit on plaintext is not applied
        // either.
        SecretKey key = keys.computeIfAbsent(request.getKeyId(), id -> newKey());
        byte[] keyId = request.getKeyId().getBytes(StandardCharsets.UTF_8);
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, key, iv, request.getEncryptionContext(), request.getPlaintext());
        ByteBuffer blob = ByteBuffer.allocate(Short.BYTES + keyId.length + IV_BYTES + sealed.length)
            .putShort((short) keyId.length).put(keyId).put(iv).put(sealed);
        // The result carries the key id as requested, where AWS KMS returns the key's ARN.
        return new EncryptResult().withKeyId(request.getKeyId()).withCiphertextBlob(blob.flip());
    }

    @Override
    public DecryptResult decrypt(DecryptRequest request) {
        ByteBuffer blob = request.getCiphertextBlob().duplicate();
        try {
            byte[] keyId = new byte[blob.getShort()];
            byte[] iv = new byte[IV_BYTES];
            blob.get(keyId).get(iv);
            String id = new String(keyId, StandardCharsets.UTF_8);
            SecretKey key = keys.get(id);
            if (key == null) {
                throw new NotFoundException("Key " + id + " is not held by this local key service");
            }
            byte[] plaintext = crypt(Cipher.DECRYPT_MODE, key, iv, request.getEncryptionContext(), blob);
            return new DecryptResult().withKeyId(id).withPlaintext(ByteBuffer.wrap(plaintext));
        } catch (RuntimeException e) {
            if (e instanceof NotFoundException) {
                throw e;
            }
            throw new InvalidCiphertextException("Ciphertext or encryption context is not valid");
        }
    }

    private SecretKey newKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, random);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] iv, Map<String, String> context, ByteBuffer input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(new TreeMap<>(context).toString().getBytes(StandardCharsets.UTF_8));
            byte[] output = new byte[cipher.getOutputSize(input.remaining())];
            cipher.doFinal(input.duplicate(), ByteBuffer.wrap(output));
            return output;
        } catch (GeneralSecurityException e) {
            throw new InvalidCiphertextException(e.getMessage());
        }
    }
}
