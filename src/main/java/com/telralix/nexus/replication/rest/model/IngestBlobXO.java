/*
 * A plain bean with no validation of its own. Swagger marks all four fields required, but any of
 * them stays null until its setter is called.
 */
package com.telralix.nexus.replication.rest.model;

import io.swagger.annotations.ApiModelProperty;

/**
 * Request body naming one blob, already in the target's blob store, to ingest into a repository.
 */
public class IngestBlobXO
{
  @ApiModelProperty(value = "Repository Name", required = true)
  private String repositoryName;

  @ApiModelProperty(value = "Blob Id", required = true)
  private String blobIdString;

  @ApiModelProperty(value = "Blob Store Name", required = true)
  private String blobStoreId;

  /**
   * Kept as free text. The allowable values appear only in the documentation, and the bean accepts
   * any string.
   */
  @ApiModelProperty(value = "Event Type", allowableValues = "ADDED,UPDATED,DELETED", required = true)
  private String eventType;

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getBlobIdString() {
    return blobIdString;
  }

  public void setBlobIdString(final String blobIdString) {
    this.blobIdString = blobIdString;
  }

  public String getBlobStoreId() {
    return blobStoreId;
  }

  public void setBlobStoreId(final String blobStoreId) {
    this.blobStoreId = blobStoreId;
  }

  public String getEventType() {
    return eventType;
  }

  public void setEventType(final String eventType) {
    this.eventType = eventType;
  }
}
