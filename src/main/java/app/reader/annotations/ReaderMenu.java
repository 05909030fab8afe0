/*
 * Wires the reader toolbars to menu actions for pagemarks and notes, closes the reader from the
 * navigation button, and gates a developer popup behind a PIN dialog opened by a long press. The
 * long press opens PinDialog, whose OK button calls the activity's menuController.showDevelMenu,
 * whose popup calls the SampleDataSeeder. Closing, pagemark and note actions cast activityHost to
 * ReaderActivity, so the host must be one.
 */
package app.reader.annotations;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import app.book.Book;
import app.book.Publication;
import app.book.PublicationActivity;
import app.concurrency.ReaderUtils;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

public class ReaderMenu {
    /**
     * Host of the reader menu; the reader activity.
     */
    public interface MenuHost {
    }

    public PublicationActivity fragmentHost;
    public MenuHost activityHost;
    public SampleDataSeeder seeder;
    public View toolbar;
    public boolean hideDevel = true;

    public ReaderMenu(PublicationActivity fragmentHost, Toolbar toolbar, Toolbar menuToolbar, SampleDataSeeder seeder, MenuHost activityHost) {
        this.fragmentHost = fragmentHost;
        this.seeder = seeder;
        this.activityHost = activityHost;

        View.OnLongClickListener devHandler = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DialogFragment dlgFragment = new PinDialog();
                dlgFragment.show(ReaderMenu.this.fragmentHost.getSupportFragmentManager(), "pindialog");

                return true;
            }
        };

        // With no toolbar passed, menuToolbar takes its place: its menu is inflated and item
        // clicks go to onMenuAction. hideDevel is still at its initial true here, so the devel
        // item is always removed from this menu.
        if (toolbar == null) {
            Toolbar bar = menuToolbar;
            bar.inflateMenu(R.menu.reader_menu);
            removeDevelItem(bar.getMenu());
            toolbar = bar;
            Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onMenuAction(item);
                    return false;
                }
            };
            toolbar.setOnMenuItemClickListener(listener);
        }

        // Holds either the passed toolbar or menuToolbar; showDevelMenu anchors its popup to it.
        this.toolbar = toolbar;

        toolbar.setOnLongClickListener(devHandler);

        View.OnClickListener closeHandler;
        closeHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) ReaderMenu.this.activityHost).finish();
            }
        };
        // The navigation button is always on menuToolbar, even when a separate toolbar was passed.
        menuToolbar.setNavigationOnClickListener(closeHandler);
    }

    // Remove if it has been de-activated
    public final void removeDevelItem(Menu menu) {
        if (hideDevel) {
            menu.removeItem(R.id.reader_menu_devel);
        }
    }

    public final void showDevelMenu() {
        // Anchored to the stored toolbar, so it appears near whichever one took the long press.
        PopupMenu popup = new PopupMenu(fragmentHost, toolbar);
        popup.inflate(R.menu.reader_devel_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Both sample actions return true as handled even on failure, which is only logged
                // and shown as a toast; other ids return false.
                switch (item.getItemId()) {
                    case R.id.reader_devel_add_sample:
                        try {
                            ReaderMenu.this.seeder.seedSampleAnnotations();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            Toast.makeText(fragmentHost, "Failed to add samples.", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.reader_devel_remove_samples:
                        try {
                            ReaderMenu.this.seeder.removeSampleAnnotations();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            Toast.makeText(fragmentHost, "Failed to remove samples.", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                }
                return false;

            }
        });
        popup.show();
    }

    /**
     * Always returns false, whichever action ran.
     */
    public boolean onMenuAction(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.reader_menu_devel:
                showDevelMenu();
                break;
            case R.id.reader_menu_add_pagemark:
                // currentPage must be set, since its id goes to PagemarkDialog under "page_id".
                ReaderActivity activity = (ReaderActivity) activityHost;

                Book.Item currentPage = activity.currentPage;

                PagemarkDialog dialog = new PagemarkDialog();
                Bundle args = new Bundle();
                args.putString("page_id", currentPage.id);
                dialog.setArguments(args);

                dialog.show(activity.getSupportFragmentManager(), "pagemark");

                break;
            case R.id.reader_menu_add_note:
                activity = (ReaderActivity) activityHost;

                // Force open drawer
                if (!activity.drawerController.noDrawer) {
                    activity.drawerController.drawer.openDrawer(Gravity.START);
                }

                Publication publication = activity.navigator;
                Book.Item page = activity.currentPage;

                // The new note starts empty, with needs_sync 0 and no server_id or updated time;
                // the row id from insertNote is what the editor edits.
                ContentValues values = new ContentValues();
                values.put("publication_code", publication.publicationCode);
                values.put("page_id", page.id);
                values.put("note", "");
                values.put("needs_sync", 0);
                values.putNull("server_id");
                values.putNull("updated");

                long id = ReaderUtils.insertNote(values);

                NoteEditorView.NoteData noteData = new NoteEditorView.NoteData(id, "");
                activity.sidebar.showNoteEditor(noteData);
                break;
        }
        return false;
    }

    public static class PinDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();

            // Accepts digits only and masks them as typed.
            final EditText pinEdit = new EditText(activity);
            pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("PIN");
            builder.setView(pinEdit);
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The activity is read again at click time; if the dialog is no longer
                    // attached it is null and the click does nothing.
                    ReaderActivity readerActivity = (ReaderActivity) getActivity();

                    if (readerActivity == null) {
                        return;
                    }

                    // Only an exact match with the fixed value opens the developer menu; any other
                    // entry just closes the dialog.
                    if (pinEdit.getText().toString().equals("6830")) {
                        readerActivity.menuController.showDevelMenu();
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);


            return builder.create();
        }
    }
}
