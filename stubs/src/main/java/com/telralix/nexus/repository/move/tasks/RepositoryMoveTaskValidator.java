// Stand-in for the repository move module: may veto a repository move task.
package com.telralix.nexus.repository.move.tasks;

public interface RepositoryMoveTaskValidator
{
  /**
   * Throws to refuse the task.
   */
  void validate(RepositoryMoveTaskConfiguration configuration);
}
