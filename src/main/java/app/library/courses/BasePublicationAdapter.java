/*
 * Holds the publication rows shown by a list adapter. loadFromCursor rebuilds the item list and a
 * code-to-position map from a cursor, and refreshPublication uses that map to redraw one row by
 * its code.
 */
package app.library.courses;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import app.content.CoverCache;
import app.data.publication.PublicationDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePublicationAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public final List<PublicationDao.Publication> items = new ArrayList<>();
    public final Map<String, Integer> indexByCode = new HashMap<>();
    public PublicationAdapterCallbacks listener;

    public interface PublicationAdapterCallbacks
    {
    }

    public void loadFromCursor(Cursor data) {
        // Rewinds to before the first row so the loop reads every row, even if the cursor was read
        // before.
        data.moveToPosition(-1);

        this.items.clear();
        this.indexByCode.clear();

        int index = 0;
        while (data.moveToNext()) {
            PublicationDao.Publication pub = PublicationDao.readPublication(data);
            if (pub == null) continue;
            this.items.add(pub);
            CoverCache.ensureLoaded(pub.code);
            // The index counts only added items, so a skipped null row does not shift later
            // positions; a repeated code keeps the last position it was given.
            this.indexByCode.put(pub.code, index++);
        }

        notifyDataSetChanged();
    }

    public BasePublicationAdapter(PublicationAdapterCallbacks publicationOpenListener) {
        this.listener = publicationOpenListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void refreshPublication(String pubcode) {
        Integer index = indexByCode.get(pubcode);
        if (index != null) {
            notifyItemChanged(index);
        }
    }

}
