package app.content;

/**
 * Told of each zip entry as soon as it has been extracted.
 */
public interface Hook { void onEntryExtracted(java.util.zip.ZipEntry entry); }
