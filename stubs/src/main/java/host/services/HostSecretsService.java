// Stand-in for the host: secrets, whose token is a value encrypted by the password helper or else the plain secret.
package host.services;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.PasswordHelper;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class HostSecretsService
    implements SecretsService
{
  private final PasswordHelper passwordHelper;

  @Inject
  public HostSecretsService(final PasswordHelper passwordHelper) {
    this.passwordHelper = checkNotNull(passwordHelper);
  }

  @Override
  public Secret from(final String token) {
    checkNotNull(token);
    return () -> passwordHelper.tryDecrypt(token).toCharArray();
  }
}
