package com.telralix.nexus.replication;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import host.Host;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts an instance of the host stand-in in-process on a free port, with the example repositories.
 */
public final class TestHost
    implements AutoCloseable
{
  /**
   * One client is shared by every instance and every call.
   */
  private static final HttpClient client = HttpClient.newHttpClient();

  public final Host host;

  private TestHost(final Host host) {
    this.host = host;
  }

  /**
   * @param settings pairs of property keys and values that add to or replace the defaults
   */
  public static TestHost start(final Path work, final String... settings) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("host.port", "0");
    properties.setProperty("host.work", work.toString());
    properties.setProperty("nexus.replication.v1.enabled", "true");
    properties.setProperty("host.capability.replication", "enabled");
    properties.setProperty("host.blobstores", "default");
    properties.setProperty("host.repositories", "raw-hosted,maven-releases");
    properties.setProperty("host.repository.raw-hosted.recipe", "raw-hosted");
    properties.setProperty("host.repository.raw-hosted.blobStore", "default");
    properties.setProperty("host.repository.maven-releases.recipe", "maven2-hosted");
    properties.setProperty("host.repository.maven-releases.blobStore", "default");
    for (int i = 0; i < settings.length; i += 2) {
      properties.setProperty(settings[i], settings[i + 1]);
    }
    return new TestHost(Host.start(properties));
  }

  /**
   * Polls the condition every 50 ms for up to 10 seconds; fails the test when it never holds.
   */
  public static void await(final BooleanSupplier condition, final String what) throws Exception {
    // 200 checks with 50 ms apart gives about 10 seconds. A condition that already holds returns
    // without sleeping.
    for (int i = 0; i < 200; i++) {
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(50);
    }
    fail("timed out waiting for " + what);
  }

  public <T> T lookup(final Class<T> type) {
    return host.lookup(type);
  }

  public String url() {
    return host.getBaseUrl();
  }

  /**
   * Sends a request with an optional JSON (or plain) body to a path of this instance.
   */
  public HttpResponse<String> call(final String method, final String path, final String body)
      throws IOException, InterruptedException
  {
    // Content-Type is always application/json, even for plain-text bodies. A null body sends a
    // request with no body.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url() + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
    return client.send(request.build(), BodyHandlers.ofString());
  }

  @Override
  public void close() {
    host.close();
  }
}
