/*
 * Starts a TestHost over a temporary work directory and puts raw files into raw-hosted through the
 * content route. It then calls the internal replication API's info and fetch endpoints. Fetch
 * takes an ISO-8601 cursor in "addedToRepository" and optional regexes, and it answers with asset
 * paths, oldest first, plus an epoch-millis "addedToRepository" that the next call turns back into
 * a cursor. creationTime reads the file blob store's properties sidecars from disk, so that the
 * returned cursor can be checked against a real blob's creation time. The second test pages with a
 * batch size of 1 and checks the refusal statuses.
 */
package com.telralix.nexus.replication.internal.transfer.http.rest;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.replication.TestHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AssetApiResourceTest
{
  private static final String API = "/service/rest/internal/replication/";

  private static final ObjectMapper json = new ObjectMapper();

  @TempDir
  Path work;

  /**
   * Fails the test with the response body as the message unless the status is 200, then parses the
   * body as JSON.
   */
  private static JsonNode get(final TestHost host, final String path) throws Exception {
    HttpResponse<String> response = host.call("GET", API + path, null);
    assertEquals(200, response.statusCode(), response.body());
    return json.readTree(response.body());
  }

  private static List<String> paths(final JsonNode fetched) {
    List<String> paths = new ArrayList<>();
    fetched.get("assetPaths").forEach(path -> paths.add(path.asText()));
    return paths;
  }

  /**
   * Turns a response's epoch-millis cursor into the ISO UTC form that fetch accepts; for example,
   * 0 becomes "1970-01-01T00:00Z", and any millisecond fraction is kept.
   */
  private static String cursor(final JsonNode fetched) {
    return Instant.ofEpochMilli(fetched.get("addedToRepository").asLong()).atOffset(ZoneOffset.UTC).toString();
  }

  private static String encode(final String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  /**
   * Returns the creationTime recorded in the properties file whose BlobStore.blob-name equals the
   * asset path, and fails if no blob matches.
   */
  private long creationTime(final String assetPath) throws Exception {
    try (Stream<Path> files = Files.walk(work.resolve("blobs/default/content"))) {
      // The stream is cast to an Iterable and iterated with a for loop, so that the IOExceptions
      // from opening and loading each file can propagate, which a forEach lambda would not allow.
      for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".properties"))::iterator) {
        Properties properties = new Properties();
        try (var in = Files.newInputStream(file)) {
          properties.load(in);
        }
        if (assetPath.equals(properties.getProperty("BlobStore.blob-name"))) {
          return Long.parseLong(properties.getProperty("creationTime"));
        }
      }
    }
    throw new AssertionError("no blob for " + assetPath);
  }

  @Test
  void infoAndFetchAnswerAddedPathsOldestFirstWithACursor() throws Exception {
    try (TestHost host = TestHost.start(work)) {
      // The cursor is set one second back so that both uploads fall after it.
      String before = OffsetDateTime.now(ZoneOffset.UTC).minusSeconds(1).toString();
      assertEquals(201, host.call("PUT", "/repository/raw-hosted/one.txt", "1").statusCode());
      // The short pause gives the two blobs distinct creation times, so the oldest-first order can
      // be seen.
      Thread.sleep(5);
      assertEquals(201, host.call("PUT", "/repository/raw-hosted/dir/two.txt", "2").statusCode());

      JsonNode info = get(host, "raw-hosted/info");
      assertEquals("raw", info.get("formatName").asText());
      assertTrue(info.get("hostedRepository").asBoolean());
      assertTrue(info.get("replicationEnabled").asBoolean());

      JsonNode fetched = get(host, "raw-hosted/fetch?addedToRepository=" + encode(before));
      assertEquals(List.of("one.txt", "dir/two.txt"), paths(fetched));
      // The returned cursor is the creation time of the newest blob listed, not the time of the
      // call.
      assertEquals(creationTime("dir/two.txt"), fetched.get("addedToRepository").asLong());

      long start = System.currentTimeMillis();
      // Feeding that cursor back finds nothing, so a blob created exactly at the cursor is not
      // returned again.
      JsonNode none = get(host, "raw-hosted/fetch?addedToRepository=" + encode(cursor(fetched)));
      assertEquals(List.of(), paths(none));
      // When nothing is found, the cursor advances to at least the time of the call instead of
      // staying put.
      assertTrue(none.get("addedToRepository").asLong() >= start);

      // The regex is encoded twice, as SourceInstanceConnector sends it; it matches only
      // "dir/two.txt".
      JsonNode matching = get(host, "raw-hosted/fetch?addedToRepository=" + encode(before)
          + "&regex=" + encode(encode("dir/.*\\.txt")));
      assertEquals(List.of("dir/two.txt"), paths(matching));
    }
  }

  @Test
  void fetchPagesByBatchSizeAndRefusesProxiesBadDatesUnknownRepositoriesAndReplicationOff() throws Exception {
    // A batch size of 1 makes each fetch answer a single path, so the cursor has to carry the
    // caller from page to page.
    try (TestHost host = TestHost.start(work, "nexus.replication.pull.batchSize", "1")) {
      String before = OffsetDateTime.now(ZoneOffset.UTC).minusSeconds(1).toString();
      assertEquals(201, host.call("PUT", "/repository/raw-hosted/one.txt", "1").statusCode());
      Thread.sleep(5);
      assertEquals(201, host.call("PUT", "/repository/raw-hosted/two.txt", "2").statusCode());
      JsonNode first = get(host, "raw-hosted/fetch?addedToRepository=" + encode(before));
      assertEquals(List.of("one.txt"), paths(first));
      assertEquals(List.of("two.txt"), paths(get(host, "raw-hosted/fetch?addedToRepository=" + encode(cursor(first)))));

      assertEquals(201, host.call("POST", "/service/rest/host/repositories",
          "{\"name\":\"raw-proxy\",\"recipe\":\"raw-proxy\",\"remoteUrl\":\"http://127.0.0.1:1/repository/r/\"}")
          .statusCode());
      // Fetch serves only hosted repositories; a proxy gets 404.
      assertEquals(404, host.call("GET", API + "raw-proxy/fetch", null).statusCode());
      // A cursor that does not parse as a date gives 400, not an empty page.
      assertEquals(400, host.call("GET", API + "raw-hosted/fetch?addedToRepository=yesterday", null).statusCode());
      assertEquals(404, host.call("GET", API + "nowhere/fetch", null).statusCode());
      assertEquals(404, host.call("GET", API + "nowhere/info", null).statusCode());

      // Once the replication capability is disabled, fetch answers 404, while info still answers
      // 200 and reports replicationEnabled as false.
      assertEquals(204, host.call("POST", "/service/rest/host/capabilities/replication/disable", null).statusCode());
      assertEquals(404, host.call("GET", API + "raw-hosted/fetch?addedToRepository=" + encode(before), null)
          .statusCode());
      assertFalse(get(host, "raw-hosted/info").get("replicationEnabled").asBoolean());
    }
  }
}
