/*
 * Starts one target host and one source host for the whole class and drives them over REST. It
 * then reads the files they write and looks up host components. The target gets an extra raw-b
 * repository and the source an extra empty blob store. The shared connection main is created once.
 * Tests that add connections or enable targets remove them in finally blocks, so later tests still
 * see only main.
 */
package com.telralix.nexus.replication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.licensing.ext.NexusProfessionalFeature;
import com.telralix.nexus.replication.internal.ReplicationFeature;
import com.telralix.nexus.replication.internal.analytics.ReplicationAnalytics;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.common.io.Hex;
import org.sonatype.nexus.crypto.CryptoHelper;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Validators, security contribution, audit, support zip, analytics and licensing registration on a source instance
 * with one connection (raw-hosted to the target's raw-hosted) and its target.
 */
class HostIntegrationsTest
{
  private static final ObjectMapper json = new ObjectMapper();

  @TempDir
  static Path dir;

  static TestHost source;

  static TestHost target;

  @BeforeAll
  static void start() throws Exception {
    // raw-b sits in the default blob store but is no connection's target, so it is the repository
    // that may still be moved.
    target = TestHost.start(dir.resolve("target"),
        "host.repositories", "raw-hosted,maven-releases,raw-b",
        "host.repository.raw-b.recipe", "raw-hosted", "host.repository.raw-b.blobStore", "default");
    // The empty store holds no replicating repository, so promoting and converting it must
    // succeed.
    source = TestHost.start(dir.resolve("source"), "host.blobstores", "default,empty");
    createConnection("main", "raw-hosted", "raw-hosted");
  }

  @AfterAll
  static void stop() {
    if (source != null) {
      source.close();
    }
    if (target != null) {
      target.close();
    }
  }

  /**
   * Leaves the closing brace off, so callers can append fields such as contentRegexes before
   * closing the object.
   */
  private static String connection(final String name, final String from, final String to) {
    return "{\"name\":\"" + name + "\",\"sourceRepositoryName\":\"" + from + "\",\"destinationInstanceUrl\":\""
        + target.url() + "\",\"destinationRepositoryName\":\"" + to + "\",\"destinationInstanceUsername\":\"admin\","
        + "\"destinationInstancePassword\":\"admin123\"";
  }

  /**
   * Returns the id the source assigns; the audit log uses it as the event context.
   */
  private static String createConnection(final String name, final String from, final String to) throws Exception {
    HttpResponse<String> response = source.call("POST", "/service/rest/beta/replication/connection",
        connection(name, from, to) + "}");
    assertEquals(200, response.statusCode(), response.body());
    return json.readTree(response.body()).get("id").asText();
  }

  private static void deleteConnection(final String name) throws Exception {
    assertEquals(204, source.call("DELETE", "/service/rest/beta/replication/connection/" + name, null).statusCode());
  }

  /**
   * The properties argument is spliced in as raw JSON for the task's properties object.
   */
  private static HttpResponse<String> task(final TestHost host, final String typeId, final String properties)
      throws Exception
  {
    return host.call("POST", "/service/rest/host/tasks?wait=true",
        "{\"typeId\":\"" + typeId + "\",\"properties\":" + properties + "}");
  }

  private static void assertRefused(final HttpResponse<String> response, final String message) {
    assertEquals(400, response.statusCode(), response.body());
    assertTrue(response.body().contains(message), response.body());
  }

  @Test
  void blobStoreWithReplicatingRepositoriesIsNeitherConvertedNorPromoted() throws Exception {
    // Marks maven-releases as a target of a connection named only in this request. The refusals
    // must still name only raw-hosted as a source, so target repositories are not counted on the
    // source side.
    String enable = "{\"targetRepositoryName\":\"maven-releases\",\"replicationConnectionName\":\"other\","
        + "\"sourceRepositoryName\":\"elsewhere\"}";
    assertEquals(204, source.call("PUT", "/service/rest/beta/replicationtarget/repository/enable", enable).statusCode());
    try {
      HttpResponse<String> convert = source.call("POST", "/service/rest/host/blobstores/default/convert-to-group", null);
      assertRefused(convert, "cannot be converted as it has repositories configured as sources in replication "
          + "connections: raw-hosted");
      assertFalse(convert.body().contains("maven-releases"), convert.body());
      HttpResponse<String> promote = source.call("POST", "/service/rest/host/blobstores/default/promote-to-group", null);
      assertRefused(promote, "cannot be promoted as it has repositories configured as sources in replication "
          + "connections: raw-hosted");
      assertFalse(promote.body().contains("maven-releases"), promote.body());
    }
    finally {
      // Undone even when an assertion fails, so other tests keep seeing only main.
      source.call("DELETE", "/service/rest/beta/replicationtarget/repository/maven-releases/enable", null);
    }

    assertRefused(target.call("POST", "/service/rest/host/blobstores/default/convert-to-group", null),
        "cannot be converted as it has repositories configured as targets in replication connections: raw-hosted");
    assertRefused(target.call("POST", "/service/rest/host/blobstores/default/promote-to-group", null),
        "cannot be promoted as it has repositories configured as targets in replication connections: raw-hosted");

    assertEquals(204, source.call("POST", "/service/rest/host/blobstores/empty/promote-to-group", null).statusCode());
    assertEquals(204, source.call("POST", "/service/rest/host/blobstores/empty/convert-to-group", null).statusCode());
  }

  @Test
  void moveAndMemberRemovalTasksAreRefusedForReplicatingRepositories() throws Exception {
    // Moving raw-hosted is refused on the target, while raw-b in the same blob store moves, so the
    // check is made per repository.
    assertRefused(task(target, "repository.move", "{\"moveRepositoryName\":\"raw-hosted\"}"),
        "Repository raw-hosted cannot be moved because it is configured as a target of replication");
    assertEquals(200, task(target, "repository.move", "{\"moveRepositoryName\":\"raw-b\"}").statusCode());

    // The same removal is refused on both hosts, and each message names that host's role, target
    // or source.
    String removal = "{\"fromGroup\":\"group-1\",\"memberToRemove\":\"default\"}";
    assertRefused(task(target, "blobstore.group.memberRemoval", removal),
        "Blobstore default cannot be removed from group-1 because it is configured as a target of replication");
    assertRefused(task(source, "blobstore.group.memberRemoval", removal),
        "Blobstore default cannot be removed from group-1 because it is configured as a source of replication");
  }

  @Test
  void securityListsReplicationPrivilegesAndRole() throws Exception {
    JsonNode security = json.readTree(source.call("GET", "/service/rest/host/security", null).body());
    Set<String> privileges = new HashSet<>();
    for (JsonNode privilege : security.get("privileges")) {
      String id = privilege.get("id").asText();
      // Each replication privilege has the replication domain and its id suffix as action, e.g.
      // nx-replication-read has action read.
      if (id.startsWith("nx-replication-")) {
        privileges.add(id);
        assertEquals("replication", privilege.get("properties").get("domain").asText());
        assertEquals(id.substring("nx-replication-".length()), privilege.get("properties").get("actions").asText());
      }
    }
    assertEquals(Set.of("nx-replication-create", "nx-replication-read", "nx-replication-update",
        "nx-replication-delete"), privileges);

    Set<String> granted = new HashSet<>();
    for (JsonNode role : security.get("roles")) {
      if (role.get("id").asText().equals("replication-role")) {
        role.get("privileges").forEach(privilege -> granted.add(privilege.asText()));
      }
    }
    // The role holds exactly the four replication privileges plus the repository view and edit
    // admin wildcards.
    Set<String> expected = new HashSet<>(privileges);
    expected.add("nx-repository-view-*-*-*");
    expected.add("nx-repository-admin-*-*-edit");
    assertEquals(expected, granted);
  }

  @Test
  void auditLogRecordsConnectionLife() throws Exception {
    // A separate connection is used so that its id picks out only this test's audit lines.
    String id = createConnection("audited", "maven-releases", "maven-releases");
    try {
      assertEquals(200, source.call("PUT", "/service/rest/beta/replication/connection/audited",
          connection("audited", "maven-releases", "maven-releases") + ",\"contentRegexes\":[\"^a/.*\"]}")
          .statusCode());
    }
    finally {
      deleteConnection("audited");
    }

    List<JsonNode> lines = new ArrayList<>();
    for (String line : Files.readAllLines(dir.resolve("source/log/audit.log"))) {
      JsonNode node = json.readTree(line);
      if (node.get("domain").asText().equals("replication") && node.get("context").asText().equals(id)) {
        lines.add(node);
      }
    }
    // Expects created, updated and deleted in that order. The updated line carries the new regex,
    // and the deleted line carries no attributes.
    assertEquals(List.of("created", "updated", "deleted"), lines.stream().map(l -> l.get("type").asText()).toList());
    assertEquals("audited", lines.get(0).get("attributes").get("name").asText());
    assertEquals("maven-releases", lines.get(0).get("attributes").get("sourceRepositoryName").asText());
    assertEquals("^a/.*", lines.get(1).get("attributes").get("contentRegexes").get(0).asText());
    assertEquals(0, lines.get(2).get("attributes").size());
  }

  private static JsonNode supportZip() throws Exception {
    HttpResponse<String> response = source.call("POST", "/service/rest/host/supportzip", null);
    assertEquals(200, response.statusCode(), response.body());
    return json.readTree(response.body());
  }

  private static Path writeSyncLog(final String repository, final String name) throws Exception {
    // Places a sync log under the default blob store's replication directory, by repository and
    // raw format. The support zip is expected to hold it under log/replication-logs with the same
    // subpath.
    Path log = dir.resolve("source/blobs/default/replication/sync_logs/" + repository + "/raw/" + name);
    Files.createDirectories(log.getParent());
    return Files.writeString(log, "synced " + name + "\n");
  }

  @Test
  void supportZipHoldsSyncLogsOfConnectionSources() throws Exception {
    writeSyncLog("raw-hosted", "sync-1.log");
    JsonNode zip = supportZip();
    String entry = "log/replication-logs/raw-hosted/raw/sync-1.log";
    assertTrue(zip.get("entries").toString().contains(entry), zip.toString());
    try (ZipFile file = new ZipFile(zip.get("file").asText())) {
      assertEquals("synced sync-1.log\n",
          new String(file.getInputStream(file.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  void supportZipIsWrittenWithTwoConnectionsFromOneSource() throws Exception {
    writeSyncLog("raw-hosted", "sync-2.log");
    // A second connection from raw-hosted must not make the same sync log appear twice in the zip.
    createConnection("second", "raw-hosted", "raw-b");
    try {
      JsonNode entries = supportZip().get("entries");
      int count = 0;
      for (JsonNode entry : entries) {
        count += entry.asText().equals("log/replication-logs/raw-hosted/raw/sync-2.log") ? 1 : 0;
      }
      assertEquals(1, count, entries.toString());
    }
    finally {
      deleteConnection("second");
    }
  }

  @Test
  void analyticsCountsTheConnectionAndAnonymizesItsSource() throws Exception {
    JsonNode gauges = json.readTree(source.call("GET", "/service/rest/host/analytics", null).body());
    // Only main exists here. The targets gauge has one entry whose key must not contain the
    // repository name and whose value counts its connections.
    assertEquals(1, gauges.get("nexus.analytics.replication_connection_count").asInt(), gauges.toString());
    JsonNode targets = gauges.get("nexus.analytics.replication_connection_targets");
    assertEquals(1, targets.size(), targets.toString());
    Map.Entry<String, JsonNode> target = targets.get(0).fields().next();
    assertFalse(target.getKey().contains("raw-hosted"));
    assertEquals(1, target.getValue().asInt());
  }

  /**
   * A CryptoHelper that serves one requested name with the given JDK algorithm and throws
   * NoSuchAlgorithmException for every other name, forcing one step of the fallback.
   */
  private static CryptoHelper only(final String name, final String algorithm) {
    return requested -> {
      if (requested.equals(name)) {
        return MessageDigest.getInstance(algorithm);
      }
      throw new NoSuchAlgorithmException(requested);
    };
  }

  /**
   * Hex of the full digest, cut to its first 20 characters, the form the analytics key is expected
   * to take.
   */
  private static String hash(final String algorithm, final String input) throws Exception {
    return Hex.encode(MessageDigest.getInstance(algorithm).digest(input.getBytes(StandardCharsets.UTF_8)))
        .substring(0, 20);
  }

  @Test
  void anonymizationFallsBackThroughDigestsToHashCode() throws Exception {
    ReplicationConnectionManager connections = source.lookup(ReplicationConnectionManager.class);
    RepositoryManager repositories = source.lookup(RepositoryManager.class);
    // Each pair is a requested name and its JDK algorithm. With only that name available, the key
    // must be that algorithm's truncated hash, e.g. serving only SHA256 yields a SHA-256 hex
    // prefix.
    for (String[] digest : new String[][] { { "Blake2b", "SHA-512" }, { "SHA3", "SHA3-256" }, { "SHA256", "SHA-256" } }) {
      assertEquals(List.of(Map.of(hash(digest[1], "raw-hosted"), 1L)),
          new ReplicationAnalytics(connections, repositories, only(digest[0], digest[1])).replicationConnectionTargets(),
          digest[0]);
    }
    // When no requested digest is available, the key falls back to the hex of the repository
    // name's String.hashCode.
    assertEquals(List.of(Map.of(Integer.toHexString("raw-hosted".hashCode()), 1L)),
        new ReplicationAnalytics(connections, repositories, only("none", "SHA-256")).replicationConnectionTargets());
  }

  @Test
  void replicationFeatureIsRegisteredAtStart() {
    // Exactly one sub-feature of the professional feature may be a ReplicationFeature, and its id
    // must be replication.
    List<?> registered = source.lookup(NexusProfessionalFeature.class).getSubFeatures().stream()
        .filter(ReplicationFeature.class::isInstance).toList();
    assertEquals(1, registered.size());
    assertEquals("replication", ((ReplicationFeature) registered.get(0)).getId());
  }
}
