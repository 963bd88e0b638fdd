/*
 * Checks the listing files a source with the datastore disabled writes for two connections, c1 for
 * all content and c2 limited by regex to txt files. It covers listing each blob once per listing
 * and keeping queued entries across a restart. It also covers recording updates and deletes as
 * UPDATED and DELETED lines.
 */
package com.telralix.nexus.replication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.replication.ReplicationConnectionApiTest.addRawRepository;
import static com.telralix.nexus.replication.SourceSide.awaitListing;
import static com.telralix.nexus.replication.SourceSide.connect;
import static com.telralix.nexus.replication.SourceSide.lines;
import static com.telralix.nexus.replication.SourceSide.listing;
import static com.telralix.nexus.replication.SourceSide.location;
import static com.telralix.nexus.replication.SourceSide.put;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FileListingTest
{
  @TempDir
  Path source;

  @TempDir
  Path target;

  /**
   * Each blob yields two lines, one for its bytes file and one for its properties file.
   */
  private static List<String> listed(final String type, final String location) {
    return List.of(type + " " + location + ".bytes", type + " " + location + ".properties");
  }

  private static List<String> added(final String location) {
    return listed("ADDED", location);
  }

  @Test
  void orientSourceListsQueuedBlobsOncePerListingAndAcrossRestart() throws Exception {
    try (TestHost targetHost = TestHost.start(target)) {
      addRawRepository(targetHost, "raw-two");
      Path c1 = listing(source, "c1", "raw-hosted");
      Path c2 = listing(source, "c2", "raw-two");
      List<String> first;
      String cBin;
      TestHost sourceHost = TestHost.start(source, "nexus.datastore.enabled", "false");
      try {
        String c1Id = connect(sourceHost, "c1", targetHost.url(), "raw-hosted", false);
        connect(sourceHost, "c2", targetHost.url(), "raw-two", false, ".*\\.txt");

        put(sourceHost, "c.bin", "c");
        first = awaitListing(c1);
        assertEquals(added(cBin = location(source, "c.bin")), first);

        put(sourceHost, "a.txt", "a");
        assertEquals(added(location(source, "a.txt")), awaitListing(c2));
        // c.bin fails c2's regex, so only a.txt reaches c2. For c1, a.txt is still held in the
        // queue, size one, and is not appended to the listing that already exists.
        assertEquals(1, sourceHost.lookup(ReplicationQueueManager.class).size(c1Id));
      }
      finally {
        sourceHost.close();
      }
      // Closing the source leaves c1's listing unchanged. After the restart, deleting the file
      // lets the queued a.txt be written out.
      assertEquals(first, lines(c1));

      sourceHost = TestHost.start(source, "nexus.datastore.enabled", "false");
      try {
        Files.delete(c1);
        assertEquals(added(location(source, "a.txt")), awaitListing(c1));

        // Overwriting a.txt and deleting c.bin are listed in that order as UPDATED then DELETED,
        // with the deleted lines using c.bin's original location.
        put(sourceHost, "a.txt", "a2");
        assertEquals(204, sourceHost.call("DELETE", "/repository/raw-hosted/c.bin", null).statusCode());
        Files.delete(c1);
        List<String> third = new ArrayList<>(listed("UPDATED", location(source, "a.txt")));
        third.addAll(listed("DELETED", cBin));
        assertEquals(third, awaitListing(c1));
      }
      finally {
        sourceHost.close();
      }
    }
  }
}
