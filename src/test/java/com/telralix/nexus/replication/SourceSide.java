/*
 * Test helpers for the source side of replication: await polls a condition for up to 15 seconds,
 * connect creates a replication connection through the REST API of a TestHost, and put stores
 * raw-hosted content. The remaining methods find and read files under the default blob store of
 * the work directory. connect builds its JSON from ReplicationConnectionApiTest's template and
 * mapper, so it follows that class's connection format. headers and location both go through
 * propertiesOf, which loads each .properties file under the store's content directory, so the blob
 * must already be written when either is called.
 */
package com.telralix.nexus.replication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.node.ObjectNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Helpers for the source-side tests: connections over REST, blob store files, polling.
 */
final class SourceSide
{
  private SourceSide() {
  }

  /**
   * The condition is checked first, so one that already holds returns without sleeping. After each
   * failed check the deadline is asserted and the thread sleeps 100 ms, so a test fails about 15
   * seconds after the call.
   */
  static void await(final BooleanSupplier condition, final String what) throws InterruptedException {
    long end = System.currentTimeMillis() + 15_000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
      Thread.sleep(100);
    }
  }

  /**
   * The lines of a file listing once it is there and written.
   */
  static List<String> awaitListing(final Path listing) throws InterruptedException {
    // A file that merely exists is not enough, because it may be created before any line is
    // written; lines() also reads a missing file as empty. The file is read once more for the
    // result.
    await(() -> Files.exists(listing) && !lines(listing).isEmpty(), listing.getFileName().toString());
    return lines(listing);
  }

  static String connect(final TestHost source, final String name, final String targetUrl, final String targetRepo,
                        final boolean includeExistingContent, final String... contentRegexes) throws Exception
  {
    // Starts from the JSON of ReplicationConnectionApiTest.connection for a raw-hosted source and
    // parses it into an ObjectNode, so fields can be added before the POST.
    ObjectNode body = (ObjectNode) ReplicationConnectionApiTest.json.readTree(ReplicationConnectionApiTest
        .connection(name, "raw-hosted", targetUrl, targetRepo, "secret"));
    body.put("includeExistingContent", includeExistingContent);
    // With no regexes the field is left out of the body rather than sent as an empty array.
    if (contentRegexes.length > 0) {
      body.putArray("contentRegexes").addAll(
          Stream.of(contentRegexes).map(ReplicationConnectionApiTest.json.getNodeFactory()::textNode).toList());
    }
    HttpResponse<String> created = source.call("POST", ReplicationConnectionApiTest.CONNECTIONS, body.toString());
    // The response body is the assertion message, so a rejected request shows the server's reason;
    // the new connection's id is read from the same response.
    assertEquals(200, created.statusCode(), created.body());
    return ReplicationConnectionApiTest.read(created).get("id").asText();
  }

  static void put(final TestHost host, final String path, final String content) throws Exception {
    // The path is appended without a leading slash, e.g. "docs/a.txt" goes to
    // /repository/raw-hosted/docs/a.txt, and only 201 passes.
    assertEquals(201, host.call("PUT", "/repository/raw-hosted/" + path, content).statusCode());
  }

  static Path blobStore(final Path work) {
    return work.resolve("blobs/default");
  }

  static Path listing(final Path work, final String connection, final String targetRepo) {
    // The name joins connection and target repository, e.g. connection "c1" with target
    // "raw-hosted" gives replication/c1-raw-hosted-filelisting.txt.
    return blobStore(work).resolve("replication/" + connection + "-" + targetRepo + "-filelisting.txt");
  }

  /**
   * A missing file reads as an empty list so pollers can call this before the file exists; other
   * I/O errors are rethrown unchecked so it can run inside await's condition.
   */
  static List<String> lines(final Path file) {
    try {
      return Files.readAllLines(file);
    }
    catch (java.nio.file.NoSuchFileException e) {
      return List.of();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The headers of the blob stored for a path of raw-hosted.
   */
  static Properties headers(final Path work, final String path) throws IOException {
    return load(propertiesOf(work, path));
  }

  /**
   * The blob store location of the blob stored last for a path of raw-hosted, without extension.
   */
  static String location(final Path work, final String path) throws IOException {
    // Made relative to the blob store root and stripped of the ".properties" suffix, e.g.
    // content/x/y.properties becomes content/x/y.
    String file = blobStore(work).relativize(propertiesOf(work, path)).toString();
    return file.substring(0, file.length() - ".properties".length());
  }

  static Path propertiesOf(final Path work, final String path) throws IOException {
    // The walk stream holds open directory handles, which the try block closes.
    try (Stream<Path> files = Files.walk(blobStore(work).resolve("content"))) {
      // When several blobs match, the one with the latest file modification time wins, which is
      // why location speaks of the blob stored last; no match fails the test with an
      // AssertionError.
      return files.filter(file -> file.toString().endsWith(".properties"))
          .filter(file -> {
            Properties headers = load(file);
            // A leading slash on the stored blob name is removed before comparing with path; a
            // missing blob name becomes empty and never matches a non-empty path.
            return "raw-hosted".equals(headers.getProperty("Bucket.repo-name"))
                && headers.getProperty("BlobStore.blob-name", "").replaceFirst("^/", "").equals(path);
          })
          .max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified()))
          .orElseThrow(() -> new AssertionError("no blob for " + path));
    }
  }

  /**
   * I/O errors are rethrown unchecked so this can be called from propertiesOf's stream filter.
   */
  static Properties load(final Path file) {
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(file)) {
      properties.load(in);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return properties;
  }

  /**
   * Missing parent directories are created first, and an existing file is replaced.
   */
  static void write(final Path file, final String text) throws IOException {
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }
}
