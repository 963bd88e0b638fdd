/*
 * Boots one host instance in a temporary directory, stores a raw file over HTTP and reads the same
 * text back, then checks that the repository listing includes maven-releases.
 */
package com.telralix.nexus.replication;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostStartTest
{
  @TempDir
  Path work;

  @Test
  void startedInstanceStoresAndServesContent() throws Exception {
    try (TestHost host = TestHost.start(work)) {
      // A 201 status shows the PUT created a new asset rather than replacing an existing one.
      assertEquals(201, host.call("PUT", "/repository/raw-hosted/a/b.txt", "hello").statusCode());
      assertEquals("hello", host.call("GET", "/repository/raw-hosted/a/b.txt", null).body());
      assertTrue(host.call("GET", "/service/rest/host/repositories", null).body().contains("maven-releases"));
    }
  }
}
