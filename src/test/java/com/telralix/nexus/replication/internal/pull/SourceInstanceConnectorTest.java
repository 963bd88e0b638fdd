/*
 * Tests two pieces of the pull side: how SourceConnection.from reads a proxy repository
 * Configuration, and how SourceInstanceConnector.buildFetchUri composes the replication fetch URI.
 * A connection is made only when the proxy's remote URL contains a "/repository/<name>" segment.
 * The base URL is the part before that segment, and credentials and connection settings come from
 * the "httpclient" attributes. The regexes travel as query values that must be URL-decoded twice
 * to get back the originals.
 */
package com.telralix.nexus.replication.internal.pull;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.encoding.EncodingUtil;
import org.sonatype.nexus.repository.config.Configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceInstanceConnectorTest
{
  /**
   * Builds a configuration whose local name is "raw-proxy"; the tests show that the source
   * repository name is taken from the remote URL instead.
   */
  private static Configuration proxy(final String remoteUrl) {
    Configuration configuration = new Configuration();
    configuration.setRepositoryName("raw-proxy");
    configuration.attributes("proxy").set("remoteUrl", remoteUrl);
    return configuration;
  }

  @Test
  void onlyRemoteUrlsNamingARepositoryMakeASourceConnection() {
    // Three cases give no connection: no proxy attributes at all, an empty remote URL, and a URL
    // without a "/repository/" segment.
    assertFalse(SourceConnection.from(new Configuration()).isPresent());
    assertFalse(SourceConnection.from(proxy("")).isPresent());
    assertFalse(SourceConnection.from(proxy("http://127.0.0.1:8081/content/raw/")).isPresent());

    Configuration configuration = proxy("http://127.0.0.1:8081/ctx/repository/raw-hosted/sub/dir");
    configuration.attributes("httpclient").child("authentication").set("username", "puller");
    configuration.attributes("httpclient").child("authentication").set("password", "secret-token");
    configuration.attributes("httpclient").child("connection").set("useTrustStore", true);
    configuration.attributes("httpclient").child("connection").set("timeout", 45L);
    SourceConnection connection = SourceConnection.from(configuration).orElseThrow();
    assertEquals("http://127.0.0.1:8081/ctx", connection.getBaseUrl());
    assertEquals("raw-hosted", connection.getRepositoryName());
    assertEquals(Optional.of("puller"), connection.getUsername());
    assertEquals(Optional.of("secret-token"), connection.getPassword());
    assertTrue(connection.isUseTrustStore());
    assertEquals(45, connection.getTimeoutSeconds());

    SourceConnection bare = SourceConnection.from(proxy("http://127.0.0.1:8081/repository/raw-hosted")).orElseThrow();
    assertEquals("raw-hosted", bare.getRepositoryName());
    assertEquals(Optional.empty(), bare.getUsername());
    // With no httpclient attributes the credentials are empty and the timeout stays null, with no
    // default filled in.
    assertNull(bare.getTimeoutSeconds());
  }

  @Test
  void fetchUriCarriesTheCursorAndRegexesThatDecodeTwiceToTheOriginals() throws Exception {
    // Only buildFetchUri is exercised, and it runs here with a null first argument and a token
    // function that returns null.
    SourceInstanceConnector connector = new SourceInstanceConnector(null, token -> null);
    SourceConnection connection = new SourceConnection("raw-hosted", "http://127.0.0.1:8081", null, null, false, null);
    // The second regex holds a space and the characters &, =, + and %, each of which would break
    // the query or change its meaning if it were encoded only once.
    List<String> regexes = List.of("dir/.*\\.jar", "a b&c=d+e%");

    URI uri = connector.buildFetchUri(connection, "2026-01-01T10:00Z", regexes);

    assertEquals("/service/rest/internal/replication/raw-hosted/fetch", uri.getPath());
    // URLEncodedUtils.parse already decodes once, so the extra urlDecode below proves that the
    // connector encodes each regex twice.
    List<NameValuePair> parameters = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8);
    assertEquals(List.of("2026-01-01T10:00Z"), values(parameters, "addedToRepository"));
    assertEquals(regexes, values(parameters, "regex").stream()
        .map(EncodingUtil::urlDecode).collect(Collectors.toList()));

    // A null cursor and a null regex list give a URI with no query at all, not an empty one.
    assertNull(connector.buildFetchUri(connection, null, null).getQuery());
  }

  /**
   * Keeps every value of a repeated parameter in order, so the regex list is compared element by
   * element.
   */
  private static List<String> values(final List<NameValuePair> parameters, final String name) {
    return parameters.stream().filter(p -> p.getName().equals(name)).map(NameValuePair::getValue)
        .collect(Collectors.toList());
  }
}
