package app.content;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Locates the files of a publication under the publications root directory.
 */
public class PublicationFiles {
    /**
     * The Context in which the client app is running.
     */
    public Context context;

    /**
     * The base name of the publication whose files we're accessing.
     */
    public String publication;

    /**
     * Returns true iff a directory is a publication directory, by checking limited heuristics:
     * The directory's parent is externalRoot, and the directory contains a file
     * named "manifest.xml".
     */
    public static boolean isPublicationDir(Context context, File dir) {
        if (!dir.isDirectory()) {
            return false;
        }

        File parentDir = dir.getParentFile();
        File externalRoot = externalRoot(context);

        boolean parentMatch = false;
        if (parentDir != null && externalRoot != null) {
            try {
                parentMatch = parentDir.getCanonicalPath().equals(externalRoot.getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!parentMatch) {
            return false;
        }

        File manifest = new File(dir, "manifest.xml");
        if (!manifest.isFile()) {
            return false;
        }

        return true;
    }

    /**
     * Creates an object that represents a publication  in external storage.
     *
     * @param context     the context in which dir will be interpreted
     * @param publication the base filename of the publication, without path components.
     */
    public PublicationFiles(Context context, String publication) {
        this.context = context;
        this.publication = publication;
    }

    /**
     * Returns the directory for a named publication where its non-asset
     * files can be stored.
     */
    public File directory() {
        return new File(externalRoot(context), publication);
    }

    /**
     * Returns the directory where recordings for this publication
     * are stored on this device.
     */
    public File recordingsDir() {
        File varDir = new File(context.getExternalFilesDir(null), "var_");
        File recordingsDir = new File(varDir, "recordings");
        return new File(recordingsDir, publication);
    }

    /**
     * Opens the named file of the publication.
     *
     * @param name the file name within the publication directory
     * @return a file descriptor for the file
     */
    public AssetFileDescriptor openAsset(String name) throws FileNotFoundException {
        AssetFileDescriptor afd;

        String fileUri = toUri(name);
        Uri uri = Uri.parse(fileUri);
        afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");

        return afd;
    }

    /**
     * Opens the named file of the publication, returning an InputStream.
     *
     * @param name the file name within the publication directory
     */
    public InputStream openStream(String name) throws FileNotFoundException {
        InputStream instream;

        File file = fileFor(name);
        instream = new FileInputStream(file);

        return instream;
    }

    /**
     * Translates an asset name into a URI, for passing to other processes.
     */
    public String toUri(String name) {
        File file = fileFor(name);
        String temp = file.toURI().normalize().toString();
        temp = temp.replace("file:/", "file:///");
        return temp;
    }

    /**
     * Returns a File representing the file with the given name in the publication directory.
     *
     * @param name the filename to use
     * @return the file
     */
    public File fileFor(String name) {
        return new File(directory(), name);
    }

    /**
     * Returns the root directory under which all publications are stored: a public
     * "bear-devel" directory in devel mode, otherwise the app's external files directory.
     */
    public static File externalRoot(Context context) {
        if (AppLocator.isDevelMode(context)) {
            return Environment.getExternalStoragePublicDirectory("bear-devel");
        } else {
            return context.getExternalFilesDir(null);
        }
    }

    /**
     * Recursively deletes files in a directory, excluding publication directories.
     *
     * @return true iff every entry was deleted
     */
    public static boolean deleteRecursive(Context ctx, File dir) {
        boolean failed = false;
        // list() returns null for an unreadable or non-directory path, which counts as a failure.
        String[] entries = dir.list();
        if (entries == null) return false;

        for (String name : entries) {
            File child = new File(dir, name);
            if (child.isDirectory()) {
                if (isPublicationDir(ctx, child)) {
                    // Skip this publication; it remains undeleted.
                    failed = true;
                    continue;
                }
                boolean ok = deleteRecursive(ctx, child);
                if (!ok) {
                    failed = true;
                }
            }
            // Directories are emptied first, because only an empty directory can be deleted.
            if (!child.delete()) {
                failed = true;
            }
        }

        return !failed;
    }
}
