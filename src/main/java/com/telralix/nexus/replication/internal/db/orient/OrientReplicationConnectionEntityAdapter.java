/*
 * Maps replication connections to and from Orient documents. readFields and writeFields copy each
 * property between the document and a ReplicationConnectionEntity. The destination password is
 * encrypted on write and passed through PasswordHelper.tryDecrypt on read. defineType builds the
 * schema with mandatory, non-null id, name, source repository, destination URL and destination
 * repository, plus a unique index on name. Updates locate the stored record by name and deletes
 * locate it by id.
 */
package com.telralix.nexus.replication.internal.db.orient;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;
import org.sonatype.nexus.orient.entity.action.DeleteEntityByPropertyAction;
import org.sonatype.nexus.orient.entity.action.UpdateEntityByPropertyAction;
import org.sonatype.nexus.security.PasswordHelper;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link ReplicationConnectionEntity} entity adapter.
 */
@Named
@Singleton
public class OrientReplicationConnectionEntityAdapter
    extends IterableEntityAdapter<ReplicationConnectionEntity>
{
  public static final String DB_CLASS_TYPE = "replication_connection";

  /**
   * The adapter registers under this built name, and I_NAME is derived from it rather than from
   * the raw type string.
   */
  private static final String DB_CLASS = new OClassNameBuilder().type(DB_CLASS_TYPE).build();

  private static final String P_ID = "id";

  private static final String P_NAME = "name";

  private static final String P_SOURCE_REPOSITORY_NAME = "source_repository_name";

  private static final String P_DESTINATION_INSTANCE_URL = "destination_instance_url";

  private static final String P_DESTINATION_INSTANCE_USERNAME = "destination_instance_username";

  private static final String P_DESTINATION_INSTANCE_PASSWORD = "destination_instance_password";

  private static final String P_DESTINATION_REPOSITORY_NAME = "destination_repository_name";

  private static final String P_CONTENT_REGEXES = "content_regexes";

  private static final String P_INCLUDE_EXISTING_CONTENT = "include_existing_content";

  private static final String P_USE_TRUST_STORE = "use_trust_store";

  // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
  private final UpdateEntityByPropertyAction<ReplicationConnectionEntity> update = new UpdateEntityByPropertyAction<>(this, P_NAME);

  // CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
  public static final String I_NAME = new OIndexNameBuilder().type(DB_CLASS).property(P_NAME).build();

  /**
   * Deletion is keyed on the id property, whereas the update action is keyed on name.
   */
  private final DeleteEntityByPropertyAction delete = new DeleteEntityByPropertyAction(this, P_ID);

  /**
   * Used only for the destination password, encrypting it in writeFields and decrypting it in
   * readFields.
   */
  private final PasswordHelper passwordHelper;

  @Inject
  public OrientReplicationConnectionEntityAdapter(
      final PasswordHelper passwordHelper)
  {
    super(DB_CLASS);

    this.passwordHelper = checkNotNull(passwordHelper);
  }

  @Override
  protected ReplicationConnectionEntity newEntity() {
    return new ReplicationConnectionEntity();
  }

  @Override
  protected void readFields(final ODocument document, final ReplicationConnectionEntity entity) {
    entity.setId(document.field(P_ID, OType.STRING));
    entity.setName(document.field(P_NAME, OType.STRING));
    entity.setSourceRepositoryName(document.field(P_SOURCE_REPOSITORY_NAME, OType.STRING));
    entity.setDestinationInstanceUrl(document.field(P_DESTINATION_INSTANCE_URL, OType.STRING));
    entity.setDestinationInstanceUsername(document.field(P_DESTINATION_INSTANCE_USERNAME, OType.STRING));
    // The stored value is the encrypted form written by writeFields, so it goes through tryDecrypt
    // before reaching the entity.
    entity.setDestinationInstancePassword(passwordHelper
        .tryDecrypt(document.field(P_DESTINATION_INSTANCE_PASSWORD, OType.STRING)));
    entity.setDestinationRepositoryName(document.field(P_DESTINATION_REPOSITORY_NAME, OType.STRING));
    // The content regexes are stored as an embedded list inside the document, not as linked
    // records.
    entity.setContentRegexes(document.field(P_CONTENT_REGEXES, OType.EMBEDDEDLIST));
    entity.setIncludeExistingContent(document.field(P_INCLUDE_EXISTING_CONTENT, OType.BOOLEAN));
    entity.setUseTrustStore(document.field(P_USE_TRUST_STORE, OType.BOOLEAN));
  }

  @Override
  protected void writeFields(final ODocument document, final ReplicationConnectionEntity entity) {
    document.field(P_ID, entity.getId());
    document.field(P_NAME, entity.getName());
    document.field(P_SOURCE_REPOSITORY_NAME, entity.getSourceRepositoryName());
    document.field(P_DESTINATION_INSTANCE_URL, entity.getDestinationInstanceUrl());
    document.field(P_DESTINATION_INSTANCE_USERNAME, entity.getDestinationInstanceUsername());
    // The password is encrypted on every write, including updates, and readFields reverses this on
    // read.
    document.field(P_DESTINATION_INSTANCE_PASSWORD, passwordHelper.encrypt(entity.getDestinationInstancePassword()));
    document.field(P_DESTINATION_REPOSITORY_NAME, entity.getDestinationRepositoryName());
    document.field(P_CONTENT_REGEXES, entity.getContentRegexes());
    document.field(P_INCLUDE_EXISTING_CONTENT, entity.isIncludeExistingContent());
    document.field(P_USE_TRUST_STORE, entity.isUseTrustStore());
  }

  @Override
  protected void defineType(final OClass type) {
    // Mandatory and not-null mean that saving an entity with a null id, name, source repository,
    // destination URL or destination repository fails at write time.
    type.createProperty(P_ID, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_NAME, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_SOURCE_REPOSITORY_NAME, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_DESTINATION_INSTANCE_URL, OType.STRING).setMandatory(true).setNotNull(true);
    // Username and password carry no constraints, so a connection may be stored without
    // credentials.
    type.createProperty(P_DESTINATION_INSTANCE_USERNAME, OType.STRING);
    type.createProperty(P_DESTINATION_INSTANCE_PASSWORD, OType.STRING);
    type.createProperty(P_DESTINATION_REPOSITORY_NAME, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_CONTENT_REGEXES, OType.EMBEDDEDLIST);
    type.createProperty(P_INCLUDE_EXISTING_CONTENT, OType.BOOLEAN);
    // Only use_trust_store gets a default of false, and include_existing_content has none.
    type.createProperty(P_USE_TRUST_STORE, OType.BOOLEAN).setDefaultValue("false");
    // A second connection with an existing name violates this unique index. The store catches the
    // resulting ORecordDuplicatedException and rethrows it as ReplicationDuplicateException.
    type.createIndex(I_NAME, OClass.INDEX_TYPE.UNIQUE, P_NAME);
  }

  /**
   * The action's result is returned unchanged, and the store posts its deleted event only when
   * this is true.
   */
  public boolean delete(final ODatabaseDocumentTx db, final String id) {
    return this.delete.execute(db, id);
  }

  /**
   * The entity's current name serves as the lookup key for the update.
   */
  public boolean update(final ODatabaseDocumentTx db, final ReplicationConnectionEntity entity) {
    return this.update.execute(db, entity, entity.getName());
  }
}
