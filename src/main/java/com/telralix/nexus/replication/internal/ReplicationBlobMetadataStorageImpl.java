/*
 * When enabled, copies component attributes, asset attributes and checksums into the headers of a
 * blob that is already stored, then saves them. forEachNestedAttribute flattens nested attribute
 * maps into dotted keys and turns date values into tagged epoch-millisecond strings. The flag is
 * set from outside through setEnabled, and while it is off attach has no effect.
 */
package com.telralix.nexus.replication.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.storage.BlobMetadataStorage;

/**
 * A {@link BlobMetadataStorage} implementation that stores attached key/value pairs as headers
 * within the blob attributes. For asset attributes "foo" and "bar" will result in attached values of
 * "attributes.asset.foo" and "attributes.asset.bar" respectively.
 */
@Named
@Priority(Integer.MAX_VALUE)
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class ReplicationBlobMetadataStorageImpl
    extends ComponentSupport
    implements BlobMetadataStorage
{
  /**
   * Joins nested keys; for asset attributes {maven2: {groupId: g}} the header is
   * "attributes.asset.maven2.groupId" with value "g".
   */
  private static final String NESTED_ATTRIBUTE_KEY_SEPARATOR = ".";

  private static final String NEXUS_VERSION = "nexus.version";

  /**
   * A checksum named sha1 is stored under "attributes.asset.checksum.sha1".
   */
  private static final String CHECKSUM = "checksum.";

  /**
   * Disabled by default, so attach does nothing until setEnabled(true) is called. Volatile, so
   * request threads see a change made by the capability thread.
   */
  private volatile boolean enabled = false;

  private final ApplicationVersion applicationVersion;

  @Inject
  public ReplicationBlobMetadataStorageImpl(final ApplicationVersion applicationVersion) {
    this.applicationVersion = applicationVersion;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public void attach(
      final BlobStore blobStore,
      final BlobId blobId,
      final NestedAttributesMap componentAttributes,
      final NestedAttributesMap assetAttributes,
      final Map<String, String> checksums)
  {
    try {
      if (enabled) {
        log.debug("Attaching attributes to blob {} {} {}", blobId, componentAttributes, assetAttributes);

        BlobAttributes blobAttributes = blobStore.getBlobAttributes(blobId);
        // The headers map is changed in place, and the changes are written only by the store call
        // at the end.
        Map<String, String> blobHeaders = blobAttributes.getHeaders();

        // Component attributes may be null, in which case only asset attributes, checksums and the
        // version are written.
        if (componentAttributes != null) {
          forEachNestedAttribute("", componentAttributes,
              entry -> blobHeaders.put(
                  "attributes.component." + entry.getKey(), Objects.toString(entry.getValue(), "")));
        }

        // Objects.toString turns null values into "", so every attribute header gets a string.
        forEachNestedAttribute("", assetAttributes,
            entry -> blobHeaders.put(
                "attributes.asset." + entry.getKey(), Objects.toString(entry.getValue(), "")));

        if (checksums != null) {
          for (Entry<String, String> checksum : checksums.entrySet()) {
            String key = "attributes.asset." + CHECKSUM + checksum.getKey();
            // Checksum values are stored exactly as given, without the null-to-empty mapping used
            // for attributes.
            blobHeaders.put(key, checksum.getValue());
          }
        }

        // Records the running application version in the headers of every blob attached while
        // enabled.
        blobHeaders.put(NEXUS_VERSION, applicationVersion.getVersion());
        blobAttributes.store();
      }
    }
    catch (IOException e) {
      // An IOException from reading or storing the attributes is rethrown unchecked to the caller.
      throw new UncheckedIOException(e);
    }
  }

  private void forEachNestedAttribute(
      final String keyPrefix,
      final NestedAttributesMap attributes,
      final Consumer<Entry<String, Object>> consumer)
  {
    if (attributes != null) {
      for (Entry<String, Object> entry : attributes) {
        // A map value recurses with its key and the separator added to the prefix, so each level
        // of nesting adds one segment to the key.
        if (entry.getValue() instanceof Map) {
          forEachNestedAttribute(
              keyPrefix + entry.getKey() + NESTED_ATTRIBUTE_KEY_SEPARATOR, attributes.child(entry.getKey()), consumer);
        }
        else {
          Object value = entry.getValue();
          if (value instanceof Date) {
            // Date types are stored as a type tag plus epoch millis, so a reader can tell which
            // type to rebuild. An OffsetDateTime keeps its milliseconds too.
            value = "{dateepochmillis}" + ((Date) value).getTime();
          }
          else if (value instanceof DateTime) {
            // A Joda DateTime goes through Date; for example, one at epoch millis 1500 becomes
            // "{jodadatetimeepochmillis}1500".
            value = "{jodadatetimeepochmillis}" + ((DateTime) value).toDate().getTime();
          }
          else if (value instanceof OffsetDateTime) {
            value = "{datetimeepochmillis}" + ((OffsetDateTime) value).toInstant().toEpochMilli();
          }
          // Values that are not dates are passed on unchanged and turned into strings by the
          // consumer.
          consumer.accept(new SimpleImmutableEntry<>(keyPrefix + entry.getKey(), value));
        }
      }
    }
  }
}
