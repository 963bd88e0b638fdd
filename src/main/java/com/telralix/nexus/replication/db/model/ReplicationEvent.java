/*
 * A mutable value object for one replication event: an ADD or DELETE of an asset path in a
 * repository, tied to a replication connection and optionally a node. It is filled through chained
 * with-methods. Equality, hashing and toString all cover every field, including the current
 * status.
 */
package com.telralix.nexus.replication.db.model;

import java.util.Objects;

/**
 * A replication event for an asset of a repository, bound to a replication connection.
 */
public class ReplicationEvent {
  /**
   * An event starts as READY because of the field initializer below; nothing in this class moves
   * it between states.
   */
  public enum Status {
    READY,
    IN_USE,
    FAILED
  }

  public enum Type {
    ADD,
    DELETE
  }

  /**
   * A primitive long, so an event built without withId has id 0, and that value takes part in
   * equals and hashCode.
   */
  private long id;
  private String repositoryName;
  private Type type;
  private String assetPath;
  private Status status = Status.READY;
  private String replicationConnectionId;
  private String node;

  public long getId() {
    return id;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public Type getType() {
    return type;
  }

  public String getAssetPath() {
    return assetPath;
  }

  public Status getStatus() {
    return status;
  }

  public String getReplicationConnectionId() {
    return replicationConnectionId;
  }

  public String getNode() {
    return node;
  }

  /**
   * Each with-method changes this object and returns it, not a copy. This allows chains such as
   * new ReplicationEvent().withId(5).withType(Type.ADD).
   */
  public ReplicationEvent withId(long id) {
    this.id = id;
    return this;
  }

  public ReplicationEvent withRepositoryName(String repositoryName) {
    this.repositoryName = repositoryName;
    return this;
  }

  public ReplicationEvent withType(Type type) {
    this.type = type;
    return this;
  }

  public ReplicationEvent withAssetPath(String assetPath) {
    this.assetPath = assetPath;
    return this;
  }

  public ReplicationEvent withStatus(Status status) {
    this.status = status;
    return this;
  }

  public ReplicationEvent withReplicationConnectionId(
      String replicationConnectionId) {
    this.replicationConnectionId = replicationConnectionId;
    return this;
  }

  public ReplicationEvent withNode(String node) {
    this.node = node;
    return this;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ReplicationEvent that = (ReplicationEvent) o;
    // The status is part of equality, so the same event read as READY and later as IN_USE compares
    // unequal. The node is compared through Objects.equals, so two events that both lack a node
    // still match.
    return id == that.id &&
        repositoryName.equals(that.repositoryName) && type == that.type &&
        assetPath.equals(that.assetPath) && status == that.status &&
        replicationConnectionId.equals(that.replicationConnectionId) && Objects
        .equals(node, that.node);
  }

  @Override
  public int hashCode() {
    // Uses the same seven fields as equals, so equal events hash alike. Changing a field through a
    // with-method changes the hash of an event already held in a hash-based collection.
    return Objects.hash(id, repositoryName, type, assetPath, status,
        replicationConnectionId, node);
  }

  @Override
  public String toString() {
    // String fields are wrapped in single quotes, and the id and enums are not, e.g.
    // ReplicationEvent{id=5, repositoryName='r', type=ADD, ...}.
    final StringBuilder sb = new StringBuilder("ReplicationEvent{");
    sb.append("id=").append(id);
    sb.append(", repositoryName='").append(repositoryName).append('\'');
    sb.append(", type=").append(type);
    sb.append(", assetPath='").append(assetPath).append('\'');
    sb.append(", status=").append(status);
    sb.append(", replicationConnectionId='").append(replicationConnectionId)
        .append('\'');
    sb.append(", node='").append(node).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
