/*
 * Checks that a connection created with existing content included lists every asset already in the
 * source, in both storage modes. One target host is shared by both runs. Each mode starts its own
 * source host, writes two blobs and connects. It then waits for the listing file and expects an
 * ADDED line for the bytes and properties file of each blob.
 */
package com.telralix.nexus.replication;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.replication.ReplicationConnectionApiTest.addRawRepository;
import static com.telralix.nexus.replication.SourceSide.awaitListing;
import static com.telralix.nexus.replication.SourceSide.connect;
import static com.telralix.nexus.replication.SourceSide.listing;
import static com.telralix.nexus.replication.SourceSide.location;
import static com.telralix.nexus.replication.SourceSide.put;
import static org.junit.jupiter.api.Assertions.assertEquals;

class BackfillQueueTest
{
  @TempDir
  Path datastoreSource;

  @TempDir
  Path orientSource;

  @TempDir
  Path target;

  @Test
  void connectionIncludingExistingContentListsEveryAssetInBothModes() throws Exception {
    try (TestHost targetHost = TestHost.start(target)) {
      addRawRepository(targetHost, "raw-two");
      for (Path source : new Path[]{datastoreSource, orientSource}) {
        // The flag is true only for the datastore source directory. That mode targets raw-hosted,
        // and the other mode targets the added raw-two repository.
        String datastore = String.valueOf(source == datastoreSource);
        try (TestHost sourceHost = TestHost.start(source, "nexus.datastore.enabled", datastore)) {
          put(sourceHost, "one.txt", "1");
          put(sourceHost, "dir/two.txt", "2");
          String targetRepository = source == datastoreSource ? "raw-hosted" : "raw-two";
          connect(sourceHost, "c1", targetHost.url(), targetRepository, true);
          List<String> listed = awaitListing(listing(source, "c1", targetRepository));
          String one = location(source, "one.txt");
          String two = location(source, "dir/two.txt");
          assertEquals(Set.of("ADDED " + one + ".bytes", "ADDED " + one + ".properties", "ADDED " + two + ".bytes",
              "ADDED " + two + ".properties"), Set.copyOf(listed), "datastore mode " + datastore);
        }
      }
    }
  }
}
