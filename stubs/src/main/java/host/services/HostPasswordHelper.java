// Stand-in for the host: reversible password encryption (AES-GCM) with a key kept in <work>/password.key.
package host.services;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import host.HostConfig;
import org.sonatype.nexus.security.PasswordHelper;

/**
 * An encrypted value is "{aes}" followed by the base64 of a random 12-byte IV and the AES-GCM cipher text.
 */
@Named
@Singleton
public class HostPasswordHelper
    implements PasswordHelper
{
  private static final String PREFIX = "{aes}";

  private static final int IV_LENGTH = 12;

  private final Path keyFile;

  private final SecureRandom random = new SecureRandom();

  private SecretKey key;

  @Inject
  public HostPasswordHelper(final HostConfig config) {
    this.keyFile = config.getWorkDirectory().toPath().resolve("password.key");
  }

  @Override
  @Nullable
  public String encrypt(@Nullable final String password) {
    if (password == null) {
      return null;
    }
    try {
      byte[] iv = new byte[IV_LENGTH];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
      return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
          .put(iv).put(encrypted).array());
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot encrypt", e);
    }
  }

  @Override
  @Nullable
  public String tryDecrypt(@Nullable final String encoded) {
    if (encoded == null || !encoded.startsWith(PREFIX)) {
      return encoded;
    }
    try {
      byte[] bytes = Base64.getDecoder().decode(encoded.substring(PREFIX.length()));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
      return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException | GeneralSecurityException e) {
      // not a value this helper encrypted (or another work directory's key): handed back as it is
      return encoded;
    }
  }

  private synchronized SecretKey key() throws GeneralSecurityException {
    if (key == null) {
      try {
        if (Files.isRegularFile(keyFile)) {
          key = new SecretKeySpec(Base64.getDecoder().decode(Files.readString(keyFile).trim()), "AES");
        }
        else {
          KeyGenerator generator = KeyGenerator.getInstance("AES");
          generator.init(256);
          key = generator.generateKey();
          Files.createDirectories(keyFile.getParent());
          Files.writeString(keyFile, Base64.getEncoder().encodeToString(key.getEncoded()));
        }
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return key;
  }
}
