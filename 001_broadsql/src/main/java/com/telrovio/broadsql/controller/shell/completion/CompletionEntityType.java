package com.telrovio.broadsql.controller.shell.completion;

/**
 * The kinds of entity a shell completion can propose.
 */
public enum CompletionEntityType {
   CONNECTION,
   ENVIRONMENT,
   GROUP_ENVIRONMENT,
   DATABASE_GROUP,
   SCRIPT,
   SCRIPT_FOLDER,
   TABLE,
   INACTIVE_CONNECTION,
   INACTIVE_DATABASE_GROUP,
   INACTIVE_ENVIRONMENT,
   ARCHIVED_SCRIPT,
   API,
   API_ENDPOINT,
   /** Filesystem entity (file or folder) accessible locally to the user. */
   FILE_PATH,
   EXPORT_FOLDER_FILE
}
