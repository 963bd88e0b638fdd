// Stand-in for the host: this node's id, from "host.node.id" or else made once and kept in <work>/node-id.
package host.services;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import host.HostConfig;
import org.sonatype.nexus.common.node.NodeAccess;

@Named
@Singleton
public class HostNodeAccess
    implements NodeAccess
{
  private final String id;

  @Inject
  public HostNodeAccess(final HostConfig config) {
    String configured = config.get("host.node.id", "");
    this.id = configured.isEmpty() ? keptId(config.getWorkDirectory().toPath().resolve("node-id")) : configured;
  }

  @Override
  public String getId() {
    return id;
  }

  private static String keptId(final Path file) {
    try {
      if (Files.isRegularFile(file)) {
        return Files.readString(file, StandardCharsets.UTF_8).trim();
      }
      String id = UUID.randomUUID().toString().toUpperCase();
      Files.createDirectories(file.getParent());
      Files.writeString(file, id, StandardCharsets.UTF_8);
      return id;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
