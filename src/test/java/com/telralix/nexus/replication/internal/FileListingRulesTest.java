/*
 * Tests FileListingFilter and FileListingWatcher on a TestHost, with connections created directly
 * through ReplicationConnectionManager. The filter test checks that a connection without regexes,
 * null or empty, passes any asset path and that with regexes one must match the whole path. The
 * watcher test checks that the consumer of a watched connection is called once after its listing
 * file is deleted, while removed, orphaned and unknown connections never call theirs.
 */
package com.telralix.nexus.replication.internal;

import com.telralix.nexus.replication.FileListingWatcher;
import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.TestHost;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.repository.replication.BlobEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileListingRulesTest
{
  @TempDir
  Path work;

  private static String connection(final TestHost host, final String name, final String sourceRepository,
                                   final List<String> contentRegexes) throws Exception
  {
    // Returns the random id that events and the watcher refer to; the listing name the watcher
    // test expects is built from the name and the destination repository.
    ReplicationConnectionManager manager = host.lookup(ReplicationConnectionManager.class);
    ReplicationConnection connection = manager.newReplicationConnection();
    connection.setId(UUID.randomUUID().toString());
    connection.setName(name);
    connection.setSourceRepositoryName(sourceRepository);
    connection.setDestinationInstanceUrl("http://127.0.0.1:1/");
    connection.setDestinationInstanceUsername("admin");
    connection.setDestinationInstancePassword("secret");
    connection.setDestinationRepositoryName("raw-hosted");
    // Tests pass both null and an empty list here to check that neither filters anything.
    connection.setContentRegexes(contentRegexes);
    manager.create(connection);
    return connection.getId();
  }

  private static BlobEvent event(final String connectionId, final String path) {
    // The event carries only a connection id and asset path, which is all the filter is given.
    return new BlobEvent().withReplicationConnectionId(connectionId).withAssetPath(path);
  }

  @Test
  void filterPassesEverythingWithoutRegexesAndWholePathMatchesWithThem() throws Exception {
    try (TestHost host = TestHost.start(work)) {
      String plain = connection(host, "plain", "raw-hosted", null);
      String empty = connection(host, "empty", "raw-hosted", List.of());
      String regexed = connection(host, "regexed", "raw-hosted", List.of(".*\\.txt", "docs/.*"));
      FileListingFilter filter = host.lookup(FileListingFilter.class);

      assertTrue(filter.test(event(plain, "any/thing.bin")));
      assertTrue(filter.test(event(empty, "any/thing.bin")));
      // ".*\\.txt" matches "a/b.txt" as a whole and "docs/.*" matches "docs/c.bin".
      assertTrue(filter.test(event(regexed, "a/b.txt")));
      assertTrue(filter.test(event(regexed, "docs/c.bin")));
      assertTrue(filter.test(event(regexed, "a/b.txt")));
      // "a/b.txt.bin" fails because ".*\\.txt" would match only a prefix; "x/docs/c.bin" fails
      // because "docs/.*" must start at the path's start.
      assertFalse(filter.test(event(regexed, "a/b.txt.bin")));
      assertFalse(filter.test(event(regexed, "x/docs/c.bin")));
      // An unknown connection id is rejected, not passed.
      assertFalse(filter.test(event("no-such-connection", "a/b.txt")));
    }
  }

  @Test
  void watcherCallsTheConsumerOnceWhenTheListingIsGone() throws Exception {
    // A 100 ms watch period makes a deletion show up quickly.
    try (TestHost host = TestHost.start(work, "nexus.replication.filewatch.period", "100",
        "nexus.replication.filewatch.unit", "MILLISECONDS"))
    {
      String watched = connection(host, "watched", "raw-hosted", null);
      String removed = connection(host, "removed", "raw-hosted", null);
      // The source repository does not exist; this connection and the unknown id get no listing
      // file.
      String orphan = connection(host, "orphan", "no-such-repo", null);
      Path watchedListing = work.resolve("blobs/default/replication/watched-raw-hosted-filelisting.txt");
      Path removedListing = work.resolve("blobs/default/replication/removed-raw-hosted-filelisting.txt");
      Files.createDirectories(watchedListing.getParent());
      // Empty files are enough, since the test only deletes them.
      Files.writeString(watchedListing, "");
      Files.writeString(removedListing, "");

      FileListingWatcher watcher = host.lookup(FileListingWatcher.class);
      AtomicInteger watchedCalls = new AtomicInteger();
      AtomicInteger otherCalls = new AtomicInteger();
      watcher.addReplicationConnection(watched, path -> watchedCalls.incrementAndGet());
      watcher.addReplicationConnection(removed, path -> otherCalls.incrementAndGet());
      watcher.addReplicationConnection(orphan, path -> otherCalls.incrementAndGet());
      watcher.addReplicationConnection("no-such-connection", path -> otherCalls.incrementAndGet());
      // Several watch periods pass while both files exist, so any consumer call here would be a
      // false trigger.
      Thread.sleep(500);
      assertEquals(0, watchedCalls.get());

      // Removed from the watcher before its file is deleted, so that deletion must not call its
      // consumer.
      watcher.removeReplicationConnection(removed);
      Files.delete(removedListing);
      Files.delete(watchedListing);
      long end = System.currentTimeMillis() + 15_000;
      while (watchedCalls.get() == 0 && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      // A further wait after the first call lets a repeated call appear before checking for
      // exactly one.
      Thread.sleep(500);
      assertEquals(1, watchedCalls.get());
      assertEquals(0, otherCalls.get());
    }
  }
}
