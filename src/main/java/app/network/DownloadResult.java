/*
 * Enumerates the outcome codes a download can be tagged with.
 */
package app.network;

public enum DownloadResult {
    OK,
    NETWORK_FAILURE,
    FENMEZO_NO_IMAGE,
    HTTP_ERROR,
    IMAGE_ERROR,
    LOCAL_FILE_ERROR
}
