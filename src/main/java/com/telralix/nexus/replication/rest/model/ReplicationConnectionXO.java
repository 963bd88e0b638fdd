/*
 * Request and response shape for a replication connection: a source repository, a destination
 * instance URL with optional credentials, a destination repository, regex filters on the
 * replicated content, and flags for existing content and truststore use. Swagger annotations
 * describe each field for the API model. Validation annotations are enforced only when a validator
 * is run on the object; the class itself just stores and returns values.
 */
package com.telralix.nexus.replication.rest.model;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;

import org.sonatype.nexus.repository.config.RepositoryTypeHosted;
import org.sonatype.nexus.validation.constraint.UrlString;
import org.sonatype.nexus.validation.group.Create;
import org.sonatype.nexus.validation.group.Update;

public class ReplicationConnectionXO
{
  /**
   * Marked readOnly in the API model, so clients see the id but are not meant to supply it; setId
   * still accepts any value.
   */
  @ApiModelProperty(value = "Connection Id", readOnly = true)
  private String id;

  /**
   * Required only in the API description; no validation constraint is applied to the name in this
   * class.
   */
  @ApiModelProperty(value = "Replication Connection Name", required = true)
  private String name;

  /**
   * NotBlank has no groups, so it runs in the default group and rejects null, empty or
   * whitespace-only names. The hosted-type check runs only when validation is invoked with the
   * Create or Update group.
   */
  @ApiModelProperty(value = "Source Repository Name", example = "maven-releases", required = true)
  @NotBlank
  @RepositoryTypeHosted(groups = { Create.class, Update.class })
  private String sourceRepositoryName;

  /**
   * Must be non-blank and must also pass the UrlString check. It is stored as a String, unlike the
   * URI in ReplicationTestRequest.
   */
  @ApiModelProperty(value = "Destination Instance URL", example = "https://example.com/", required = true)
  @UrlString
  @NotBlank
  private String destinationInstanceUrl;

  /**
   * Username and password carry no constraints, so either may be null.
   */
  @ApiModelProperty(value = "Destination Instance Username", example = "admin", required = false)
  private String destinationInstanceUsername;

  @ApiModelProperty(value = "Destination Instance Password", example = "admin123", required = false)
  private String destinationInstancePassword;

  @ApiModelProperty(value = "Destination Repository Name", example = "maven-releases", required = true)
  @NotBlank
  private String destinationRepositoryName;

  /**
   * May be null or empty. The setter stores the given list reference, so later changes to the
   * caller's list show up here.
   */
  @ApiModelProperty(value = "Regular expressions used to filter the repository content that is replicated")
  private List<String> contentRegexes;

  /**
   * Primitive booleans default to false when a value is not set.
   */
  @ApiModelProperty(value = "Boolean used to configure if a replication connection should include existing content")
  private boolean includeExistingContent;

  @ApiModelProperty(value = "Boolean used to configure if a replication connection should use the Nexus Repository Truststore")
    private boolean useTrustStore;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getSourceRepositoryName() {
    return sourceRepositoryName;
  }

  public void setSourceRepositoryName(final String sourceRepositoryName) {
    this.sourceRepositoryName = sourceRepositoryName;
  }

  public String getDestinationInstanceUrl() {
    return destinationInstanceUrl;
  }

  public void setDestinationInstanceUrl(final String destinationInstanceUrl) {
    this.destinationInstanceUrl = destinationInstanceUrl;
  }

  public String getDestinationInstanceUsername() {
    return destinationInstanceUsername;
  }

  public void setDestinationInstanceUsername(final String destinationInstanceUsername) {
    this.destinationInstanceUsername = destinationInstanceUsername;
  }

  public String getDestinationInstancePassword() {
    return destinationInstancePassword;
  }

  public void setDestinationInstancePassword(final String destinationInstancePassword) {
    this.destinationInstancePassword = destinationInstancePassword;
  }

  public String getDestinationRepositoryName() {
    return destinationRepositoryName;
  }

  public void setDestinationRepositoryName(final String destinationRepositoryName) {
    this.destinationRepositoryName = destinationRepositoryName;
  }

  public List<String> getContentRegexes() {
    return contentRegexes;
  }

  public void setContentRegexes(final List<String> contentRegexes) {
    this.contentRegexes = contentRegexes;
  }

  public boolean isIncludeExistingContent() {
    return includeExistingContent;
  }

  public void setIncludeExistingContent(final boolean includeExistingContent) {
    this.includeExistingContent = includeExistingContent;
  }

  public boolean isUseTrustStore() {
    return useTrustStore;
  }

  public void setUseTrustStore(final boolean useTrustStore) {
    this.useTrustStore = useTrustStore;
  }
}
