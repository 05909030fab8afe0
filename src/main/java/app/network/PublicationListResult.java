/*
 * Carries the outcome of a publication-list fetch from the background to the UI thread: on success
 * the parsed publications and tags, on failure only a message. createError leaves both lists null,
 * so readers check success first.
 */
package app.network;

import app.data.publication.TagStore;

import java.util.List;

public class PublicationListResult {
    public boolean success;
    public List<PublicationSummary> publications;
    public List<TagStore.Tag> tags;
    public String errorMessage;

    public PublicationListResult(boolean success, List<PublicationSummary> publications, String errorMessage,
                                 List<TagStore.Tag> tags) {
        this.success = success;
        this.publications = publications;
        this.errorMessage = errorMessage;
        this.tags = tags;
    }

    public static PublicationListResult createError(String errorMessage) {
        return new PublicationListResult(false, null, errorMessage, null);
    }
}
