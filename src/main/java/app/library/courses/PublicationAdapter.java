package app.library.courses;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.content.CoverCache;
import app.data.publication.PublicationDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.nimbl.eesforschools.R;

/** Publication adapter, which loads from a database cursor using {@link PublicationDao},
 * displaying publications on the supplied recycler view. Display may be filtered by a
 * query string.
 */
public class PublicationAdapter extends BasePublicationAdapter<RecyclerView.ViewHolder> implements Filterable {

   /** All publications loaded from the cursor; the filter's thread walks a snapshot of it. */
   public final List<PublicationDao.Publication> allItems = new CopyOnWriteArrayList<>();

   /** Subset of all items that match the current filter. */
   public final List<PublicationDao.Publication> visibleItems = new ArrayList<>();

   public interface Callbacks extends BasePublicationAdapter.PublicationAdapterCallbacks {
      // no extra callbacks from base class
   }

   public final Callbacks callbacks;

   /** keys of selected items */
   public Set<String> selectedKeys;

   public class ItemClickHandler implements View.OnClickListener, View.OnLongClickListener {

      public final PublicationViewHolder holder;

      public ItemClickHandler(PublicationViewHolder holder) {
         this.holder = holder;
      }

      @Override
      public void onClick(View view) {
         // Clicks on a holder not yet bound are ignored.
         if (holder.pubcode == null) {
            // not loaded yet
            return;
         }
         // While anything is selected a tap toggles selection instead of opening the publication.
         if (hasSelection()) {
            // toggle selection
            toggleSelection(PublicationAdapter.this, holder.pubcode);
         } else {
            ((LibraryTabFragment.PublicationOpenListener) callbacks).openPublication(holder.pubcode);
         }
      }

      @Override
      public boolean onLongClick(View view) {
         if (holder.pubcode == null) {
            // not loaded yet
            return false;
         }
         toggleSelection(PublicationAdapter.this, holder.pubcode);
         return true;
      }
   }

   public static class PublicationViewHolder extends RecyclerView.ViewHolder {

      public TextView title;
      public TextView subtitle;
      public ImageView icon;
      public View completionFlash;
      public View installedIcon;

      /** Publication associated with these views, null if not yet loaded or failed to load. */
      public String pubcode;

      public PublicationViewHolder(View itemView) {
         super(itemView);
      }

   }

   public final PublicationFilter filter = new PublicationFilter();

   public static boolean toggleSelection(PublicationAdapter adapter, String pubCode) {
      // Deselecting the last key closes the action mode; otherwise the listener hears of the
      // change.
      if (adapter.selectedKeys.contains(pubCode)) {
         // is selected, deselect if possible
         if (adapter.selectedKeys.remove(pubCode)) {
            if (!adapter.hasSelection()) {
               ActionMode ac = ((AvailableTabFragment.ActionSelectionListener) adapter.callbacks).fragment.actionMode;
               if (ac != null) {
                  ac.finish();
               }
            } else {
               ((AvailableTabFragment.ActionSelectionListener) adapter.callbacks).invalidateActionMode();
            }
         }
         adapter.refreshPublication(pubCode);
      } else {
         // not selected
         boolean wasEmpty = !adapter.hasSelection();
         adapter.selectedKeys.add(pubCode);
         // Action mode starts only on the first selection and only when the fragment is resumed;
         // later selections just notify.
         if (wasEmpty) {
            AvailableTabFragment avf = ((AvailableTabFragment.ActionSelectionListener) adapter.callbacks).fragment;
            if (avf.isResumed) {
               // fragment may not be visible
               ((AvailableTabFragment.ActionSelectionListener) adapter.callbacks).fragment.startActionMode();
            }
         } else {
            ((AvailableTabFragment.ActionSelectionListener) adapter.callbacks).invalidateActionMode();
         }
         adapter.refreshPublication(pubCode);
      }
      // Always returns false whatever changed.
      return false;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

      final PublicationViewHolder itemView = (PublicationViewHolder) holder;
      PublicationDao.Publication publication = visibleItems.get(position);

      itemView.pubcode = publication.code;

      itemView.itemView.setActivated(selectedKeys.contains(publication.code));
      itemView.title.setText(publication.title);

      itemView.subtitle.setText(publication.subtitle);
      if (publication.subtitle == null) {
         itemView.subtitle.setVisibility(View.GONE);
      } else {
         itemView.subtitle.setVisibility(View.VISIBLE);
      }

      Bitmap bitmap = CoverCache.getCachedBitmap(publication.code);
      if (bitmap != null) {
         itemView.icon.setImageBitmap(bitmap);
      } else {
         // load default cover
         itemView.icon.setImageDrawable(ResourcesCompat.getDrawable(itemView.itemView.getResources(), R.drawable.dummy_cover, null));
      }

      // show completion flash?
      if (publication.completeness == 103) {
         itemView.completionFlash.setVisibility(View.VISIBLE);
      } else {
         itemView.completionFlash.setVisibility(View.INVISIBLE);
      }

      // show installed icon for download states 3 and 5
      if (publication.downloadStatus == 3
          || publication.downloadStatus == 5) {
         itemView.installedIcon.setVisibility(View.VISIBLE);
      } else {
         itemView.installedIcon.setVisibility(View.GONE);
      }
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_available_publication_item, parent, false);
      PublicationViewHolder holder = new PublicationViewHolder(view);

      holder.title = view.findViewById(R.id.publication_title);
      holder.subtitle = view.findViewById(R.id.publication_subtitle);
      holder.icon = view.findViewById(R.id.publication_icon);
      holder.completionFlash = view.findViewById(R.id.publication_completion_flash);
      holder.installedIcon = view.findViewById(R.id.publication_installed_icon);

      ItemClickHandler handler = new ItemClickHandler(holder);
      view.setOnClickListener(handler);
      view.setOnLongClickListener(handler);
      return holder;

   }

   /**
    * Load publications from the database by cursor. This consumes all items from the cursor, so the
    * caller should not use it any more. The adapter then performs any post processing required.
    *
    * @param c cursor of publications
    */
   @Override
   public void loadFromCursor(Cursor c) {

      // Rewinds to before the first row so the whole cursor is read even if it was already moved.
      c.moveToPosition(-1);
      allItems.clear();

      Set<String> loadedSelectedKeySet = new HashSet<>();
      while (c.moveToNext()) {
         PublicationDao.Publication publication = PublicationDao.readPublication(c);
         // Rows that cannot be read are skipped.
         if (publication != null) {
            allItems.add(publication);
            // ensure cover is loaded into the cache
            CoverCache.ensureLoaded(publication.code);

            // check to see if we still need to keep item selected
            if (selectedKeys.contains(publication.code)) {
               // this item is still present we need to keep it selected
               loadedSelectedKeySet.add(publication.code);
            }
         }
      }

      // check if removed from selection
      boolean notifyRequired = false;
      // Action mode closes only when a non-empty selection becomes empty after the reload.
      if (hasSelection() && loadedSelectedKeySet.isEmpty()) {
         notifyRequired = true;
      }

      // update our selected list
      selectedKeys = loadedSelectedKeySet;

      // if the selection drops away then we can cancel the action mode
      if (notifyRequired) {
         AvailableTabFragment avf = ((AvailableTabFragment.ActionSelectionListener) callbacks).fragment;
         if (avf.actionMode != null) {
            avf.actionMode.finish();
         }
      } else if (hasSelection()) {
         // notify the selection callback that the data has just refreshed
         ((AvailableTabFragment.ActionSelectionListener) callbacks).invalidateActionMode();
      }

      // ensure filter is applied and data view appropriately updated
      this.filter.applyFilter(this.filter.query, this.filter.tag);
   }

   public boolean hasSelection() {
      return selectedKeys.size() > 0;
   }

   /** A filter which can select publications matching a query string */
   public class PublicationFilter extends Filter {

      public String query = null;
      public String tag = null;

      /**
       * Apply a filter with a query string and tag.
       *
       * @param query search query
       * @param tag   tag
       */
      public final void applyFilter(String query, String tag) {
         // Empty strings are treated as absent.
         if ("".equals(query)) {
            query = null;
         }
         if ("".equals(tag)) {
            tag = null;
         }
         String filterString = null;
         // Encodes as "tag;query"; a lone tag gives "tag;" and a lone query gives ";query"; both
         // absent gives null, which shows everything.
         if (query != null || tag != null) {
            if (query == null) {
               filterString = tag + ";";
            } else if (tag == null) {
               filterString = ";" + query;
            } else {
               filterString = tag + ";" + query;
            }
         }
         filter(filterString);
      }

      @Override
      public FilterResults performFiltering(CharSequence constraint) {

         List<PublicationDao.Publication> acceptable = new ArrayList<>();
         String query;
         String tag;

         if (constraint == null || constraint.length() == 0) {

            // if no filter return all items
            acceptable.addAll(allItems);

         } else {
            // split on separator
            Pair<String, String> queryTag = null;
            if (constraint.length() == 0) {
               queryTag = new Pair<>(null, null);
            } else {
               String doubleString = constraint.toString();
               // A limit of 2 keeps any further ";" inside the query; text without ";" is all
               // query.
               String[] constraintParts = doubleString.split(";", 2);
               if (constraintParts.length != 2) {
                  queryTag = new Pair<>(doubleString, null);
               } else {
                  queryTag = new Pair<>(constraintParts[1], constraintParts[0]);
               }
            }
            query = queryTag.first;
            tag = queryTag.second;

            for (PublicationDao.Publication download : PublicationAdapter.this.allItems) {
               boolean keep = true;

               // require tag if present
               if (tag != null && tag.length() != 0) {
                  // match of the comma wrapped tag
                  String matchString = "," + tag + ",";
                  if (download.tags == null || !download.tags.contains(matchString)) {
                     // not matched
                     keep = false;
                  }
               }

               // require all tokens of query to be present in title or description
               if (keep && query != null) {
                  ArrayList<String> tokens = new ArrayList<>();
                  boolean inQuote = false;
                  // Splitting on quotes alternates outside and inside, so "red \"big cat\"" gives
                  // tokens "red" and "big cat".
                  for (String part : query.split("\"")) {
                     if (inQuote) {
                        // preserve spaces within a quoted string
                        if (!part.isEmpty()) {
                           tokens.add(part.toLowerCase());
                        }
                     } else {
                        // split on whitespace to skip multiple spaces/newlines
                        for (String token : part.split("\\s+")) {
                           if (!token.isEmpty()) {
                              tokens.add(token.toLowerCase());
                           }
                        }
                     }
                     inQuote = !inQuote;
                  }

                  // Every token must appear in the title or description, ignoring case; one miss
                  // drops the item.
                  for (String token : tokens) {
                     if (!download.displayTitle.toLowerCase().contains(token)
                         && (!(download.description != null
                               && download.description.toLowerCase().contains(token)))) {
                        keep = false;
                        break;
                     }
                  }
               }

               if (keep) {
                  acceptable.add(download);
               }
            }
         }

         FilterResults results = new FilterResults();
         results.values = acceptable;
         return results;
      }

      @Override
      public void publishResults(CharSequence constraint, FilterResults results) {
         // just clear everything if results aren't what we expect, the following
         // code should safely handle this.
         PublicationAdapter.this.visibleItems.clear();
         PublicationAdapter.this.indexByCode.clear();

         // rebuild list and send changes to view
         Object valuesObject = results.values;
         if (!(valuesObject instanceof List)) {
            return;
         }

         int currentIndex = 0;
         for (Object element : (List) valuesObject) {
            if (!(element instanceof PublicationDao.Publication)) {
               // skip any rubbish we received
               continue;
            }
            PublicationDao.Publication publication = (PublicationDao.Publication) element;
            PublicationAdapter.this.visibleItems.add(publication);

            // ensure cover loaded
            CoverCache.ensureLoaded(publication.code);
            // Index is counted over visible items only, matching adapter positions.
            PublicationAdapter.this.indexByCode.put(publication.code, currentIndex);
            currentIndex++;
         }

         PublicationAdapter.this.notifyDataSetChanged();
      }
   }

   public PublicationAdapter(List<String> initiallySelectedKeys, Callbacks cb) {
      super(cb);
      this.callbacks = cb;
      // A null initial selection starts empty.
      if (initiallySelectedKeys == null) {
         this.selectedKeys = new HashSet<>();
      } else {
         this.selectedKeys = new HashSet<>(initiallySelectedKeys);
      }
   }

   @Override
   public int getItemCount() {
      return visibleItems.size();
   }

   @Override
   public Filter getFilter() {
      return filter;
   }

   /**
    * Apply filter to view.
    * @param query search query
    * @param tag publication tag
    */
   public void setQuery(String query, String tag) {
      // Stored so loadFromCursor can reapply the same filter after a reload.
      this.filter.query = query;
      this.filter.tag = tag;
      this.filter.applyFilter(query, tag);
   }
}
