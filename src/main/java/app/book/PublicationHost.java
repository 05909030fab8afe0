/*
 * Gives access to the loaded publication's navigator and its files.
 */
package app.book;

import app.content.PublicationFiles;

public interface PublicationHost {
    Publication getNavigator();

    PublicationFiles getPublication();
}
