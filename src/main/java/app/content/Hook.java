package app.content;

/**
 * Marker interface with no members.
 */
public interface Hook { void onEntryExtracted(java.util.zip.ZipEntry entry); }
