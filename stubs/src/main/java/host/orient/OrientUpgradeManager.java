// Stand-in for the host: runs the bound Orient database upgrade steps at start and records the model versions.
package host.orient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OClass.INDEX_TYPE;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.common.upgrade.DependsOn;
import org.sonatype.nexus.common.upgrade.Upgrades;
import org.sonatype.nexus.orient.DatabaseUpgradeSupport;

import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.UPGRADE;

/**
 * The version of each upgraded model is kept in the class {@code host_upgrade} of the "config" database. An upgrade
 * runs when its model is at its {@code from} version and its {@link DependsOn} model has reached the version named
 * (models that no bound upgrade moves, such as the host's own "config", count as current). A model with no recorded
 * version is taken to be at the lowest {@code from} of its upgrades when the config database already existed (a store
 * from before the upgrades), and at the highest {@code to} without running anything when the database was created by
 * this start (its schemas were just created current, in phase SCHEMAS).
 */
@Named
@Singleton
@ManagedLifecycle(phase = UPGRADE)
public class OrientUpgradeManager
    extends StateGuardLifecycleSupport
{
  private static final String HOST_UPGRADE = "host_upgrade";

  private static final String P_MODEL = "model";

  private static final String P_VERSION = "version";

  private final OrientDatabases databases;

  private final List<DatabaseUpgradeSupport> upgrades;

  @Inject
  public OrientUpgradeManager(final OrientDatabases databases, final List<DatabaseUpgradeSupport> upgrades) {
    this.databases = databases;
    this.upgrades = upgrades;
  }

  @Override
  protected void doStart() throws Exception {
    List<DatabaseUpgradeSupport> pending = new ArrayList<>();
    for (DatabaseUpgradeSupport upgrade : upgrades) {
      if (upgrade.getClass().isAnnotationPresent(Upgrades.class)) {
        pending.add(upgrade);
      }
      else {
        log.warn("Ignoring upgrade {} without @Upgrades", upgrade.getClass().getName());
      }
    }
    Map<String, String> versions = readVersions();
    boolean fresh = databases.getConfig().isCreated();
    Map<String, String> assumed = new LinkedHashMap<>();
    for (DatabaseUpgradeSupport upgrade : pending) {
      Upgrades step = upgrade.getClass().getAnnotation(Upgrades.class);
      if (!versions.containsKey(step.model())) {
        if (fresh) {
          assumed.merge(step.model(), step.to(), (a, b) -> compare(a, b) >= 0 ? a : b);
        }
        else {
          assumed.merge(step.model(), step.from(), (a, b) -> compare(a, b) <= 0 ? a : b);
        }
      }
    }
    versions.putAll(assumed);
    if (fresh) {
      versions.forEach(this::writeVersion);
      log.info("New config database, models recorded as current: {}", versions);
      return;
    }

    boolean progress = true;
    while (progress) {
      progress = false;
      for (DatabaseUpgradeSupport upgrade : pending) {
        Upgrades step = upgrade.getClass().getAnnotation(Upgrades.class);
        if (step.from().equals(versions.get(step.model())) && dependencyMet(upgrade, pending, versions)) {
          log.info("Upgrading model {} from {} to {} ({})", step.model(), step.from(), step.to(),
              upgrade.getClass().getSimpleName());
          upgrade.apply();
          versions.put(step.model(), step.to());
          writeVersion(step.model(), step.to());
          pending.remove(upgrade);
          progress = true;
          break;
        }
      }
    }
    versions.forEach(this::writeVersion);
    for (DatabaseUpgradeSupport upgrade : pending) {
      Upgrades step = upgrade.getClass().getAnnotation(Upgrades.class);
      if (compare(versions.get(step.model()), step.from()) < 0) {
        log.warn("Upgrade {} not run: model {} is at {}", upgrade.getClass().getName(), step.model(),
            versions.get(step.model()));
      }
    }
    log.info("Model versions: {}", versions);
  }

  private boolean dependencyMet(
      final DatabaseUpgradeSupport upgrade,
      final List<DatabaseUpgradeSupport> pending,
      final Map<String, String> versions)
  {
    DependsOn dependsOn = upgrade.getClass().getAnnotation(DependsOn.class);
    if (dependsOn == null) {
      return true;
    }
    boolean moved = pending.stream().map(other -> other.getClass().getAnnotation(Upgrades.class))
        .anyMatch(step -> step.model().equals(dependsOn.model()));
    return !moved || compare(versions.get(dependsOn.model()), dependsOn.version()) >= 0;
  }

  private Map<String, String> readVersions() {
    Map<String, String> versions = new LinkedHashMap<>();
    try (ODatabaseDocumentTx db = databases.getConfig().connect()) {
      OSchema schema = db.getMetadata().getSchema();
      if (!schema.existsClass(HOST_UPGRADE)) {
        OClass type = schema.createClass(HOST_UPGRADE);
        type.createProperty(P_MODEL, OType.STRING).setMandatory(true).setNotNull(true);
        type.createProperty(P_VERSION, OType.STRING).setMandatory(true).setNotNull(true);
        type.createIndex(HOST_UPGRADE + "_" + P_MODEL + "_idx", INDEX_TYPE.UNIQUE, P_MODEL);
      }
      for (ODocument document : db.browseClass(HOST_UPGRADE)) {
        versions.put(document.field(P_MODEL), document.field(P_VERSION));
      }
    }
    return versions;
  }

  private void writeVersion(final String model, final String version) {
    databases.getConfig().inTx(db -> {
      List<ODocument> found = db.query(
          new OSQLSynchQuery<ODocument>("SELECT FROM " + HOST_UPGRADE + " WHERE " + P_MODEL + " = ?"), model);
      ODocument document = found.isEmpty() ? db.newInstance(HOST_UPGRADE) : found.get(0);
      document.field(P_MODEL, model);
      document.field(P_VERSION, version);
      return document.save();
    });
  }

  /**
   * Compares dotted version numbers; a missing version is lowest.
   */
  private static int compare(final String a, final String b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    String[] left = a.split("\\.");
    String[] right = b.split("\\.");
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      int l = i < left.length ? Integer.parseInt(left[i]) : 0;
      int r = i < right.length ? Integer.parseInt(right[i]) : 0;
      if (l != r) {
        return Integer.compare(l, r);
      }
    }
    return 0;
  }
}
