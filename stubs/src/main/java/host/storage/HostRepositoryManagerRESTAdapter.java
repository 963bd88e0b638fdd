// Stand-in for the host: repository look-ups for REST resources, over the repository manager.
package host.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.NotFoundException;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.api.RepositoryManagerRESTAdapter;

/**
 * A group lists its members in the attribute {@code group.memberNames}.
 */
@Named
@Singleton
public class HostRepositoryManagerRESTAdapter
    implements RepositoryManagerRESTAdapter
{
  private final RepositoryManager repositoryManager;

  @Inject
  public HostRepositoryManagerRESTAdapter(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  public Repository getRepository(final String repositoryName) {
    Repository repository = repositoryManager.get(repositoryName);
    if (repository == null) {
      // Only existence is checked here; Nexus's adapter also checks that the current user may view
      // the repository before returning it.
      throw new NotFoundException("Unable to locate repository with name " + repositoryName);
    }
    return repository;
  }

  @Override
  public List<String> findContainingGroups(final String repositoryName) {
    List<String> groups = new ArrayList<>();
    for (Repository repository : repositoryManager.browse()) {
      Map<String, Object> group = repository.getConfiguration().getAttributes().get("group");
      Object members = group == null ? null : group.get("memberNames");
      if ("group".equals(repository.getType().getValue()) && members instanceof List
          && ((List<?>) members).contains(repositoryName)) {
        groups.add(repository.getName());
      }
    }
    return groups;
  }
}
