/*
 * Writes a blob's bytes and properties files straight into the default file blob store, at the
 * location the host's BlobIdLocationResolver gives a fresh id. It then posts ingest requests that
 * name that blob. ADDED makes the blob readable at its blob-name path in raw-hosted, an unknown
 * repository gives 404, an npm repository gives 400, and DELETED removes the asset again.
 */
package com.telralix.nexus.replication.rest;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import com.telralix.nexus.replication.TestHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.BlobIdLocationResolver;
import org.sonatype.nexus.blobstore.api.BlobId;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IngestBlobApiResourceTest
{
  private static final String INGEST = "/service/rest/beta/ingestresource/ingestblob";

  @TempDir
  Path work;

  /**
   * Builds the JSON by concatenation, so the values passed in must not contain quotes or
   * backslashes.
   */
  private static String body(final String repository, final String blobId, final String eventType) {
    return "{\"repositoryName\":\"" + repository + "\",\"blobIdString\":\"" + blobId
        + "\",\"blobStoreId\":\"default\",\"eventType\":\"" + eventType + "\"}";
  }

  @Test
  void ingestsABlobAndRejectsUnknownRepositoriesAndFormatsWithoutIngester() throws Exception {
    try (TestHost host = TestHost.start(work)) {
      String id = UUID.randomUUID().toString();
      // The resolver's location is relative to the store directory under the work folder; the
      // ".bytes" and ".properties" suffixes are appended to it below.
      String location = work.resolve("blobs/default")
          .resolve(host.lookup(BlobIdLocationResolver.class).getLocation(new BlobId(id))).toString();
      Files.createDirectories(Paths.get(location).getParent());
      Files.writeString(Paths.get(location + ".bytes"), "copied");
      // The blob-name becomes the asset path in raw-hosted, which is where the next GET reads it.
      Files.writeString(Paths.get(location + ".properties"),
          "BlobStore.blob-name=x/y.txt\nBucket.repo-name=raw-hosted\n");

      HttpResponse<String> added = host.call("POST", INGEST, body("raw-hosted", id, "ADDED"));
      assertEquals(204, added.statusCode(), added.body());
      assertEquals("copied", host.call("GET", "/repository/raw-hosted/x/y.txt", null).body());

      HttpResponse<String> unknown = host.call("POST", INGEST, body("nowhere", id, "ADDED"));
      assertEquals(404, unknown.statusCode());
      assertTrue(unknown.body().contains("Unable to find repository"), unknown.body());

      assertEquals(201, host.call("POST", "/service/rest/host/repositories",
          "{\"name\":\"npm-hosted\",\"recipe\":\"npm-hosted\"}").statusCode());
      // The same blob id is reused, so the 400 comes from the npm format, which has no ingester,
      // and not from the blob.
      HttpResponse<String> npm = host.call("POST", INGEST, body("npm-hosted", id, "ADDED"));
      assertEquals(400, npm.statusCode());
      assertTrue(npm.body().contains("Format not supported"), npm.body());

      // DELETED with the same id removes the asset that ADDED created, so its path answers 404
      // afterwards.
      HttpResponse<String> deleted = host.call("POST", INGEST, body("raw-hosted", id, "DELETED"));
      assertEquals(204, deleted.statusCode(), deleted.body());
      assertEquals(404, host.call("GET", "/repository/raw-hosted/x/y.txt", null).statusCode());
    }
  }
}
