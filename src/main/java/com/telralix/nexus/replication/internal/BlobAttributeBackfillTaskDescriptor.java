/*
 * Registers the blob attribute backfill task type with the scheduler, names
 * BlobAttributeBackfillTask as its implementation, and offers one required form field for choosing
 * the blob store. The BLOBSTORE key is shared between the two classes: the form saves the chosen
 * store under it and the task reads it back in execute().
 */
package com.telralix.nexus.replication.internal;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.formfields.ComboboxFormField;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@AvailabilityVersion(from = "1.0")
@Named
@Singleton
@FeatureFlag(name = "nexus.replication.v1.enabled")
public class BlobAttributeBackfillTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * Public so other code can refer to the task by this title; it matches the default text of
   * messages.name().
   */
  public static final String TASK_NAME = "Replication - Backfill blob store attributes with component metadata";

  /**
   * The key the scheduler uses for this task type, paired with BlobAttributeBackfillTask.class in
   * the constructor.
   */
  public static final String TYPE_ID = "replication.blobattributesbackfill";

  /**
   * The configuration key for the selected store. BlobAttributeBackfillTask.execute() reads it
   * with getString.
   */
  public static final String BLOBSTORE = "blobstore";

  private static final Messages messages = I18N.create(Messages.class);

  @Inject
  public BlobAttributeBackfillTaskDescriptor() {
    // The combobox loads its options from the coreui_Blobstore.read store API and saves each
    // option's name through withIdMapping("name"). Its final true argument makes the field
    // required, so a task cannot be saved without choosing a store.
    super(
        TYPE_ID,
        BlobAttributeBackfillTask.class,
        messages.name(),
        true,
        true,
        true,
        new FormField[]{new ComboboxFormField(
            BLOBSTORE,
            messages.blobstoreNameLabel(),
            messages.blobStoreHelpText(),
            true
        ).withStoreApi("coreui_Blobstore.read").withIdMapping("name")}
    );
  }

  @Override
  public boolean allowConcurrentRun() {
    // Returning false keeps two runs of this task from overlapping, so one run's status changes on
    // a blob store cannot interleave with another's.
    return false;
  }

  /**
   * Supplies the task name and the blob store field's label and help text, using the default
   * messages when no bundle overrides them.
   */
  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Replication - Backfill blob store attributes with component metadata")
    String name();

    @DefaultMessage("Blob store")
    String blobstoreNameLabel();

    @DefaultMessage("Select a blob store to backfill attributes with metadata")
    String blobStoreHelpText();
  }
}
