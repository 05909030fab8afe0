/*
 * Dialog listing every PageMark kind for one page, with the kinds already set on that page
 * highlighted, where tapping a row toggles that mark. onCreateDialog reads the page id from the
 * "page_id" argument and resolves the publication and page. It then starts a loader whose query
 * uses both, so they must be set before initLoader. Cursor results pass through loadMarks into the
 * adapter's selectedMarks list, which both the row backgrounds and the click handler consult: a
 * mark already listed is deleted, and any other is inserted asynchronously.
 */
package app.reader.annotations;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.book.Book;
import app.book.Publication;
import app.data.publication.PageMark;
import app.concurrency.ReaderUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

public class PagemarkDialog extends AppCompatDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public Publication publication;
    public Book.Item page;

    /**
     * Adapter over all PageMark values in declaration order, where position, ordinal and item id
     * coincide.
     */
    public class PagemarkAdapter extends ArrayAdapter<PageMark> {
        public final Context context;
        public final LayoutInflater inflater;
        public List<PageMark> selectedMarks;

        public PagemarkAdapter(Context context) {
            // The resource id -1 is never used for inflation, because getView inflates its own row
            // layout.
            super(context, -1, PageMark.values());
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.selectedMarks = new ArrayList<PageMark>();
        }

        @Override
        public PageMark getItem(int position) {
            // Positions past the last value yield null, and getView then returns no row.
            return position < PageMark.values().length ? PageMark.values()[position] : null;
        }

        @Override
        public int getCount() {
            return PageMark.values().length;
        }

        @Override
        public long getItemId(int position) {
            // Because values() is in ordinal order, the id equals the position (position 2 gives
            // id 2); past the end the id is -1.
            return position < PageMark.values().length ? PageMark.values()[position].ordinal() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PageMark item = getItem(position);
            if (item == null)
                return null;
            View line = inflater.inflate(R.layout.pager_pagemark_item, parent, false);

            ImageView icon = line.findViewById(R.id.mark_list_item_icon);
            TextView text = line.findViewById(R.id.mark_list_item_text);

            icon.setImageDrawable(ReaderActivity.getPagemarkIcon(context, item, false));
            text.setText(item.labelRes);

            // Highlighting depends on selectedMarks, which loadMarks refills from the database.
            if (selectedMarks != null && selectedMarks.contains(item))
                line.setBackgroundColor(ContextCompat.getColor(context, R.color.material_selected_item));

            return line;
        }
    }

    public PagemarkAdapter adapter;

    public void loadMarks(Cursor c) {
        // Rewinds to before the first row so the whole cursor is read, even if it was traversed
        // before.
        c.moveToPosition(-1);
        List<PageMark> selectedMarks = new ArrayList<PageMark>();
        while(c.moveToNext())
            selectedMarks.add(PageMark.fromOrdinal(c.getInt(3)));
        adapter.selectedMarks.clear();
        // The adapter's list is refilled in place, then notifyDataSetChanged redraws the rows with
        // the new highlights.
        adapter.selectedMarks.addAll(selectedMarks);
        adapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the pagemark rows matching this publication code and page id, both of which are
        // set in onCreateDialog before the loader starts.
        return ReaderUtils.queryPagemarks(
            String.format("%s = ? AND %s = ?",
                "publication_code",
                "page_id"
            ), new String[] {
                this.publication.publicationCode,
                this.page.id
            }
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadMarks(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        publication = Publication.forContext(activity);
        String pageId = this.getArguments().getString("page_id");
        try {
            page = publication.getPageById(pageId);
            // The loader is started only once the page is found, since onCreateLoader reads
            // page.id.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
        catch (Publication.ItemNotFoundException ex) {
            dismiss(); // close the dialog immediately, cannot find the page item
        }
        adapter = new PagemarkAdapter(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.BearDialogThemeNoMinSize);
        builder.setTitle(R.string.add_pagemark_dialog_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PageMark selectedMark = adapter.getItem(which);
                if (selectedMark == null)
                    return;
                // A mark already on the page is removed by publication code, page id and ordinal;
                // otherwise a row with those three values is added.
                if (adapter.selectedMarks.contains(selectedMark))
                    ReaderUtils.deletePagemark(publication.publicationCode, page.id, selectedMark.ordinal());
                else {
                    ContentValues values = new ContentValues();
                    values.put("publication_code", publication.publicationCode);
                    values.put("page_id", page.id);
                    values.put("mark", selectedMark.ordinal());
                    ReaderUtils.getPagemarksDatabase().insertAsync("pagemarks", values);
                }
            }
        });
        // The positive button carries the cancel label and only dismisses the dialog; marks are
        // written by row taps.
        builder.setPositiveButton(R.string.add_pagemark_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }


    /**
     * Called when the fragment starts.
     * <p>On {@link Build.VERSION_CODES#LOLLIPOP LOLLIPOP} and newer, gives the
     * dialog's list a fixed width.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getDialog() instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) getDialog();
                ListView list = alertDialog.getListView();

                ViewGroup.LayoutParams params = list.getLayoutParams();
                // The width is applied only when the list already has layout params, and the value
                // is a pixel size taken from a dimension resource.
                if (params != null) {
                    params.width = alertDialog.getContext().getResources().getDimensionPixelSize(R.dimen.reader_pagemark_dialog_listview_width);
                    list.setLayoutParams(params);
                }
            }
        }
    }
}
