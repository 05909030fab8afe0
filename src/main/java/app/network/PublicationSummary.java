/*
 * Builds a flat description of one publication from a server JSON object, reading every field in
 * the constructor. Required keys are read with get methods, so a missing publication_code, title,
 * sort_title, server_version, access_status or compatible throws JSONException and no object is
 * built; optional keys become null fields instead. The access status string is reduced to mutually
 * exclusive flags, and lock and purchase details are read only when the matching flag is set.
 */
package app.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicationSummary {
    public String publicationCode;
    public String title;
    public String subtitle;
    public String sortTitle;
    public String description;
    public String longDescription;
    public int serverVersion;

    public boolean isAssigned;
    public boolean isUnassigned;
    public boolean isLocked;
    public boolean isForceDeleted;
    public boolean isAvailable;
    public boolean isPurchasable;
    public boolean isCompatible;
    public String lockMessage;
    public String purchaseId;
    public int completenessCode;

    public Boolean isFavourite;
    public Long downloadSize;
    public Integer progress;
    public Integer mainTestScore;
    public Integer lastActive;
    public Integer completedTimestamp;
    public List<String> tags;
    public Integer cpdPoints;

    public PublicationSummary(JSONObject pub, boolean canBuy) throws JSONException {
        publicationCode = pub.getString("publication_code");
        title = pub.getString("title");
        subtitle = pub.isNull("subtitle") ? null : pub.getString("subtitle");
        sortTitle = pub.getString("sort_title");
        description = pub.isNull("description") ? null : pub.getString("description");
        longDescription = pub.isNull("long_description") ? null : pub.getString("long_description");
        serverVersion = pub.getInt("server_version");

        String accessStatus = pub.getString("access_status");
        isAssigned = "assigned".equals(accessStatus);
        isUnassigned = "unassigned".equals(accessStatus);
        isLocked = "locked".equals(accessStatus);
        isForceDeleted = "force-delete".equals(accessStatus);
        // Any status other than the four known strings marks the publication available, so exactly
        // one of the five flags is true.
        isAvailable = !isAssigned && !isUnassigned && !isLocked && !isForceDeleted;

        // Short-circuit evaluation: when canBuy is false the purchasable key is never read, so its
        // absence only throws for callers that allow buying.
        isPurchasable = canBuy && pub.getBoolean("purchasable");
        isCompatible = pub.getBoolean("compatible");

        // lock_message is required only for locked publications, and purchase_id only for
        // purchasable ones; otherwise both fields stay null.
        if (isLocked)
           lockMessage = pub.getString("lock_message");
        if (isPurchasable)
            purchaseId = pub.getString("purchase_id");

        String completeness = pub.optString("completeness", "no-data");
        // Maps completeness to a code: "complete" gives 103, "incomplete" 102, and a missing key
        // or any other string 101.
        completenessCode = "complete".equals(completeness) ? 103 :
                "incomplete".equals(completeness) ? 102 : 101;

        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // leaves the field null.
        if (!pub.isNull("is_favourite"))
            isFavourite = pub.getBoolean("is_favourite");
        else
            isFavourite = null;

        if (!pub.isNull("download_size"))
            downloadSize = pub.getLong("download_size");
        else
            downloadSize = null;

        if (!pub.isNull("progress"))
            progress = pub.getInt("progress");
        else
            progress = null;

        if (!pub.isNull("main_test_score"))
            mainTestScore = pub.getInt("main_test_score");
        else
            mainTestScore = null;

        if (!pub.isNull("last_active"))
            lastActive = pub.getInt("last_active");
        else
            lastActive = null;

        if (!pub.isNull("completed_timestamp"))
            completedTimestamp = pub.getInt("completed_timestamp");
        else
            completedTimestamp = null;

        // tags stays null when the key is absent or not an array, which callers can tell apart
        // from an empty list.
        JSONArray jsonTags = pub.optJSONArray("tags");
        if (jsonTags != null) {
            tags = new ArrayList<>();
            for (int j = 0; j < jsonTags.length(); j++) {
                String tag = jsonTags.getString(j);
                // Tags containing a comma or semicolon are dropped, e.g. ["math", "a,b"] keeps
                // only "math".
                if (tag != null && !tag.contains(",") && !tag.contains(";"))
                    tags.add(tag);
            }
        }

        // optInt returns 0 when cpd_points is missing or not a number, and zero or negative points
        // are stored as null, so all of these look the same.
        int points = pub.optInt("cpd_points");
        if (points > 0)
            cpdPoints = points;
        else
            cpdPoints = null;
    }
}
