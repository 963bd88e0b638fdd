/*
 * Tests the internal UI replication endpoints. test-connection asks a target host for its
 * repositories of one format and only accepts a target whose version matches, so a third host
 * started with host.version 0.0.1 is refused. The second test covers the version compatibility
 * query, repository listing with and without a format filter, and looking up a repository's format
 * by name.
 */
package com.telralix.nexus.replication;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.replication.ReplicationConnectionApiTest.addRawRepository;
import static com.telralix.nexus.replication.ReplicationConnectionApiTest.json;
import static com.telralix.nexus.replication.ReplicationConnectionApiTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplicationUIResourceTest
{
  static final String UI = "/service/rest/internal/ui/replication";

  @TempDir
  Path source;

  @TempDir
  Path target;

  @TempDir
  Path other;

  /**
   * Body for test-connection. repositoryFormat raw limits the returned list to the target's raw
   * repositories.
   */
  static String testRequest(final String url) {
    return json.createObjectNode().put("name", "t").put("destinationInstanceUrl", url)
        .put("destinationInstanceUsername", "admin").put("destinationInstancePassword", "pw")
        .put("useTrustStore", false).put("repositoryFormat", "raw").toString();
  }

  @Test
  void testConnectionListsTargetRepositoriesOfSameVersionOnly() throws Exception {
    // The third host reports version 0.0.1, which cannot match the others.
    try (TestHost sourceHost = TestHost.start(source);
         TestHost targetHost = TestHost.start(target);
         TestHost otherVersion = TestHost.start(other, "host.version", "0.0.1"))
    {
      addRawRepository(targetHost, "raw-two");
      HttpResponse<String> tested = sourceHost.call("POST", UI + "/test-connection/", testRequest(targetHost.url()));
      assertEquals(200, tested.statusCode(), tested.body());
      JsonNode repositories = read(tested);
      // The target holds raw-hosted, the added raw-two and maven-releases. The raw filter drops
      // maven-releases, leaving two entries in the order asserted.
      assertEquals(2, repositories.size());
      assertEquals("raw-hosted", repositories.get(0).get("name").asText());
      assertEquals("raw-two", repositories.get(1).get("name").asText());

      HttpResponse<String> incompatible = sourceHost.call("POST", UI + "/test-connection/",
          testRequest(otherVersion.url()));
      assertEquals(400, incompatible.statusCode());
      assertTrue(incompatible.body().contains("does not match"), incompatible.body());
    }
  }

  @Test
  void compatibilityRepositoriesAndFormatQueries() throws Exception {
    try (TestHost host = TestHost.start(source)) {
      String version = host.lookup(org.sonatype.nexus.common.app.ApplicationVersion.class).getVersion();
      // The host's own version is compatible and answers 204, while 0.0.1 answers 400.
      assertEquals(204, host.call("GET", UI + "/validate-compatibility?version=" + version, null).statusCode());
      assertEquals(400, host.call("GET", UI + "/validate-compatibility?version=0.0.1", null).statusCode());

      JsonNode maven = read(host.call("GET", UI + "/repositories?repositoryFormat=maven2", null));
      assertEquals(1, maven.size());
      assertEquals("maven-releases", maven.get(0).get("name").asText());
      // Without a filter, both default repositories, raw-hosted and maven-releases, are returned.
      assertEquals(2, read(host.call("GET", UI + "/repositories", null)).size());
      // A format with no repositories here is answered with 403, not an empty list.
      assertEquals(403, host.call("GET", UI + "/repositories?repositoryFormat=npm", null).statusCode());

      HttpResponse<String> format = host.call("GET", UI + "/repository-format?repositoryName=maven-releases", null);
      assertEquals(200, format.statusCode());
      assertEquals("maven2", format.body());
      // An unknown repository name yields 500 rather than 404.
      assertEquals(500, host.call("GET", UI + "/repository-format?repositoryName=none", null).statusCode());
    }
  }
}
