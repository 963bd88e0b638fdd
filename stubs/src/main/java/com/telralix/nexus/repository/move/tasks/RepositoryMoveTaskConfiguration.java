// Stand-in for the repository move module: settings of the task that moves a repository to another blob store.
package com.telralix.nexus.repository.move.tasks;

import org.sonatype.nexus.scheduling.TaskConfiguration;

public class RepositoryMoveTaskConfiguration
    extends TaskConfiguration
{
}
