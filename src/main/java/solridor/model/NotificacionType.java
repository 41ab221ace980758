package solridor.model;

/**
 * Kind of a notification shown to the user.
 */
public enum NotificacionType {
    INFO,
    SUCCESS,
    WARNING,
    ERROR
}
