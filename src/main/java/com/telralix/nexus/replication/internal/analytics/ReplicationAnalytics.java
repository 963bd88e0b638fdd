/*
 * Publishes anonymized usage metrics about replication through metric gauge annotations. Figures
 * derived from connections are recomputed from the connection manager and cached for six hours.
 * Replicated blob totals and peak inbound and outbound queue sizes build up in atomic counters fed
 * by event bus subscribers and are read live. Source repository names appear only as labels from
 * anonymizeFunction, which is chosen once at construction. reset clears the counters.
 */
package com.telralix.nexus.replication.internal.analytics;

import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.annotation.Gauge;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.replication.ReplicationConnectionManager;
import com.telralix.nexus.replication.db.model.ReplicationConnection;
import com.telralix.nexus.replication.events.ReplicationQueueBlobReplicatedEvent;
import com.telralix.nexus.replication.events.ReplicationQueueSizeChangeEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.io.Hex;
import org.sonatype.nexus.crypto.CryptoHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

@Named
@Singleton
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
public class ReplicationAnalytics
    extends ComponentSupport
    implements AnalyticsMarker, EventAware
{
  /**
   * Turns a name into a hex label: the first 20 hex characters, or 10 bytes, of the digest, or the
   * hex of String.hashCode when no digest exists, so "a" becomes 61.
   */
  @VisibleForTesting
  final Function<String, String> anonymizeFunction;

  private final ReplicationConnectionManager replicationConnectionManager;

  private final RepositoryManager repositoryManager;

  /**
   * Running total of blob counts from replicated events, set back to zero only by reset.
   */
  private final AtomicLong replicatedBlobCount = new AtomicLong();

  /**
   * Peak reported queue sizes, one per direction, kept until reset.
   */
  private final AtomicLong maxInboundQueueSize = new AtomicLong();

  private final AtomicLong maxOutboundQueueSize = new AtomicLong();

  @Inject
  public ReplicationAnalytics(
      final ReplicationConnectionManager replicationConnectionManager,
      final RepositoryManager repositoryManager,
      final CryptoHelper cryptoHelper)
  {
    this.replicationConnectionManager = Objects.requireNonNull(replicationConnectionManager);
    this.repositoryManager = Objects.requireNonNull(repositoryManager);

    MessageDigest messageDigest = findMessageDigest(cryptoHelper);
    if (messageDigest != null) {
      // We use a substring of the hex encoded digest to get a reasonable looking hashed value
      anonymizeFunction = input -> Hex.encode(messageDigest.digest(input.getBytes(StandardCharsets.UTF_8)))
          .substring(0, 20);
    }
    else {
      // If all algorithms are unavailable, just fall back to the hashcode - gonna be ugly
      anonymizeFunction = input -> String.format("%x", input.hashCode());
    }
  }

  /**
   * Tries Blake2b, then SHA3, then SHA256, and returns null if all three throw
   * NoSuchAlgorithmException. fallbackDigest is set before each fallback attempt, so the finally
   * block logs the algorithm actually used, or hashcode() when none work, and logs nothing when
   * Blake2b succeeds.
   */
  private MessageDigest findMessageDigest(final CryptoHelper cryptoHelper) {
    String fallbackDigest = null;
    try {
      // Preferred algorithm
      return cryptoHelper.createDigest("Blake2b");
    }
    catch (NoSuchAlgorithmException e) {
      try {
        fallbackDigest = "SHA3";
        // First fallback algorithm
        return cryptoHelper.createDigest("SHA3");
      }
      catch (NoSuchAlgorithmException e1) {
        try {
          fallbackDigest = "SHA256";
          // Final fallback algorithm
          return cryptoHelper.createDigest("SHA256");
        }
        catch (NoSuchAlgorithmException e2) {
          fallbackDigest = "hashcode()";
          return null;
        }
      }
    }
    finally {
      if (fallbackDigest != null) {
        log.debug("Unable to find a suitable digest algorithm for analytics anonymization - falling back to {}.",
            fallbackDigest);
      }
    }
  }

  @CachedGauge(name = "nexus.analytics.replication_connection_count", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public Integer replicationConnectionCount() {
    return replicationConnectionManager.list().size();
  }

  @CachedGauge(name = "nexus.analytics.replication_connection_targets", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public List<Map<String, Long>> replicationConnectionTargets() {
    Collection<ReplicationConnection> replicationConnections = replicationConnectionManager.list();

    // The cache lasts only for this call, so each distinct source name is hashed once per
    // computation rather than once per connection.
    Map<String, String> anonymizeCache = new HashMap<>();

    // Connections are grouped and counted by anonymized source, and each pair becomes its own
    // one-entry map. For sources a, a, b the result is a map of a's label to 2 and a map of b's
    // label to 1, in no guaranteed order.
    return replicationConnections.stream()
        .map(c -> anonymizeCache.computeIfAbsent(c.getSourceRepositoryName(), anonymizeFunction))
        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
        .entrySet().stream()
        .map(e -> Collections.singletonMap(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  /**
   * Clears only the event-fed counters; the connection-based gauges are recomputed from the
   * manager anyway.
   */
  public void reset() {
    replicatedBlobCount.set(0);
    maxOutboundQueueSize.set(0);
    maxInboundQueueSize.set(0);
  }

  /**
   * Events may be delivered concurrently, so the total is updated with an atomic addAndGet.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final ReplicationQueueBlobReplicatedEvent event) {
    replicatedBlobCount.addAndGet(event.getBlobCount());
  }

  @Gauge(name = "nexus.analytics.replication_replicated_blob_count", absolute = true)
  public Long replicationBlobCount() {
    return replicatedBlobCount.get();
  }

  @CachedGauge(name = "nexus.analytics.replication_formats", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public Set<String> replicationFormats() {
    // Source names the repository manager does not resolve give null and are dropped, and the set
    // keeps each format once however many connections use it.
    return replicationConnectionManager.list().stream()
        .map(ReplicationConnection::getSourceRepositoryName)
        .map(repositoryManager::get)
        .filter(Objects::nonNull)
        .map(r -> r.getFormat().getValue())
        .collect(Collectors.toSet());
  }

  @CachedGauge(name = "nexus.analytics.replication_connection_trusted_count", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public Long replicationTrustedConnectionCount() {
    return replicationConnectionManager.list().stream()
        .filter(ReplicationConnection::isUseTrustStore)
        .count();
  }

  @CachedGauge(name = "nexus.analytics.replication_connection_filtered_count", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public Long replicationFilteredConnectionTargetCount() {
    // CollectionUtils.isNotEmpty treats a null collection as empty, so only connections with at
    // least one content regex are counted.
    return replicationConnectionManager.list().stream()
        .filter(c -> CollectionUtils.isNotEmpty(c.getContentRegexes()))
        .count();
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(final ReplicationQueueSizeChangeEvent event) {
    // updateAndGet retries the max until it holds, so concurrent events can only raise the peak; a
    // stored 5 and a reported 3 leave 5.
    if (event.isOutbound()) {
      maxOutboundQueueSize.updateAndGet(l -> Math.max(l, event.getQueueSize()));
    }
    else {
      maxInboundQueueSize.updateAndGet(l -> Math.max(l, event.getQueueSize()));
    }
  }

  @Gauge(name = "nexus.analytics.replication_outbound_queue_size_max", absolute = true)
  public Long replicationOutboundQueueSizeMax() {
    return maxOutboundQueueSize.get();
  }

  @Gauge(name = "nexus.analytics.replication_inbound_queue_size_max", absolute = true)
  public Long replicationInboundQueueSizeMax() {
    return maxInboundQueueSize.get();
  }
}
