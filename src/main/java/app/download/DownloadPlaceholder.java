/*
 * Empty class that ErrorHandler's constructor accepts and then ignores.
 */
package app.download;

public class DownloadPlaceholder {
}
