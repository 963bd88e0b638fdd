// Stand-in for the host: the JSON mapper the host uses for repository configurations.
package host;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

@Named("repository-configuration")
@Singleton
public class RepositoryConfigurationObjectMapper
    implements Provider<ObjectMapper>
{
  private final ObjectMapper objectMapper =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  @Override
  public ObjectMapper get() {
    return objectMapper;
  }
}
