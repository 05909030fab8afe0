/*
 * Base for activities that show one publication: the code passed in the launching intent selects
 * the files and navigator loaded in onCreate, which PublicationHost callers read back, and the
 * code is re-attached to activities started for a result.
 */
package app.book;

import android.content.Intent;
import android.os.Bundle;

import app.content.PublicationFiles;
import app.deeplink.LinkHandlerImpl;
import app.deeplink.LinkHandler;

public abstract class PublicationActivity extends LicenseCheckActivity implements PublicationHost {

    public String publicationCode = null;
    public Publication navigator;
    public PublicationFiles files;
    public LinkHandler tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The code is read and checked before super.onCreate, so a launch without the
        // fs_publication_code extra fails at once rather than after the base setup runs.
        Bundle extras = getIntent().getExtras();
        publicationCode = extras != null ? extras.getString("fs_publication_code") : null;
        if (publicationCode == null)
            throw new IllegalStateException("BearPublicationActivity created with no publication code");
        super.onCreate(savedInstanceState);
        files = new PublicationFiles(this, publicationCode);
        // navigator is loaded from files, so files must be created first.
        navigator = Publication.load(files);
        tracker = new LinkHandlerImpl();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Publication getNavigator() {
        return navigator;
    }

    @Override
    public PublicationFiles getPublication() {
        return files;
    }

    // Every started activity inherits the current publication code
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent.putExtra("fs_publication_code", publicationCode), requestCode);
    }

}
