/*
 * Development helper that fills the notes, pagemarks and progress tables with sample rows for one
 * publication, and wipes them again. seedSampleAnnotations runs notes, then pagemarks, then
 * progress; each step walks the publication's chapters and writes through ReaderUtils or a table
 * helper. removeSampleAnnotations deletes every row of the publication in all three tables, so
 * notes or marks the user made for it go too. DevelFontDemoDialog is a separate dialog that shows
 * a font demo layout.
 */
package app.reader.annotations;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.book.Book;
import app.book.Publication;
import app.concurrency.ReaderUtils;
import app.data.publication.PageMark;
import app.data.publication.ProgressTable;
import app.data.publication.DeleteRowsTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

public class SampleDataSeeder {
    /** Seed sample notes: fixed ones for sci_rg and mytext, random ones otherwise */
    public final void seedNotes() {
        Publication publication = this.publication;
        if ("sci_rg".equals(publication.publicationCode)) {
            // One ContentValues object is reused: page_id stays set while note changes, so each
            // insert stores the most recently put page and note.
            ContentValues values = new ContentValues();

            values.put("page_id", "sci_rg/humans_as_organisms/nervous_system.html");
            values.put("note", "Synapses - a synapse carries CHEMICAL signals between neurones");
            ReaderUtils.insertNote(values);
            values.put("note", "Reflex action - signal bypasses the brain and goes via the spinal cord so it is faster. The signal THEN goes to the brain.");
            ReaderUtils.insertNote(values);

            values.put("page_id", "sci_rg/humans_as_organisms/eye.html");
            values.put("note", "REMEMBER rods and cones. Cones are colour. Rods are dim.");
            ReaderUtils.insertNote(values);
            values.put("note", "Close objects - lense is fat. Far objects - lense is thin.");
            ReaderUtils.insertNote(values);
            values.put("note", "Radials make the pupil larger. Circulars make it smaller.");
            ReaderUtils.insertNote(values);

            values.put("page_id", "sci_rg/humans_as_organisms/hormones.html");
            values.put("note", "Diabetes means not having enough insulin so blood sugar is too high");
            ReaderUtils.insertNote(values);
            values.put("note", "I need to practice labelling endocrine organs");
            ReaderUtils.insertNote(values);

            values.put("page_id", "sci_rg/humans_as_organisms/menstrual_cycle.html");
            values.put("note", "I don't understand what the corpus luteum is - ask teacher");
            ReaderUtils.insertNote(values);
            values.put("note", "Oestrogen thickens the lining - replaced by progesterone which maintains the lining ");
            ReaderUtils.insertNote(values);
        }
        else if ("mytext".equals(publication.publicationCode)) {
            ContentValues values = new ContentValues();

            values.put("page_id", "mytext/man_couldnt_lose/man_couldnt_lose.html");
            values.put("note", "Ask teacher what 'eerie' means. Still don't understand.");
            ReaderUtils.insertNote(values);
        }
        else {
            // Any other publication gets random notes drawn from this five-entry pool.
            Random random = new Random();
            ArrayList<String> notePool = new ArrayList<String>();
            notePool.add("This is a sample note of a shortish length.");
            notePool.add("I would like to find out more about this subject but who has the relevant resources?");
            notePool.add("Well isn't this an uninteresting topic. Maybe I should give up and become a geologist instead.");
            notePool.add("What should I have for tea? Burger and chips? Oooh perhaps I could get one of those yummy chocolate cakes from across the road.");
            notePool.add("Gah. I'm just not getting this at all.");

            for (Book chapter : publication.getChapters()) {
                // The bound is drawn again on every pass and nextInt(3) is at most 2, so each
                // chapter gets zero to two notes.
                for (int i = 0; i < random.nextInt(3); ++i) {
                    ContentValues values = new ContentValues();
                    values.put("publication_code", publication.publicationCode);
                    // The page is a random item of the chapter, and these rows are stored with
                    // needs_sync set to 1.
                    values.put("page_id", chapter.randomItemId());
                    values.put("note", notePool.get(random.nextInt(notePool.size())));
                    values.put("needs_sync", 1);
                    ReaderUtils.insertNote(values);
                }
            }
        }
    }

    /** Seed random pagemarks */
    public final void seedPagemarks() {
        Publication publication = this.publication;
        Random random = new Random();
        for (Book chapter : publication.getChapters()) {
            // As with notes, the bound is redrawn on each pass. Since nextInt(5) tops out at 4, a
            // chapter gets at most four marks, possibly repeated.
            for (int i = 0; i < random.nextInt(5); ++i) {
                ContentValues values = new ContentValues();
                values.put("publication_code", publication.publicationCode);
                values.put("page_id", chapter.randomItemId());
                // values()[k].ordinal() is k, so the stored mark is a uniformly chosen ordinal.
                values.put("mark", PageMark.values()[random.nextInt(PageMark.values().length)].ordinal());
                ReaderUtils.getPagemarksDatabase().insertAsync("pagemarks", values);
            }
        }
    }

    /** Seed random progress records (only if the progress granularity is 2) */
    public final void seedProgress() {
        Publication publication = this.publication;
        Random random = new Random();
        // Any other granularity gets no progress rows.
        if (publication.progressGranularity == 2) {
            for (Book chapter : publication.getChapters()) {
                // The isEmpty check skips chapters with no tasks before any draw. nextInt(size +
                // 1) never exceeds size, so get(i) stays in range. Tasks are taken from the first
                // onward; for example, a chapter with three tasks gets none, task 0, tasks 0–1 or
                // tasks 0–2.
                for (int i = 0; !chapter.tasks.isEmpty() && i < random.nextInt(chapter.tasks.size() + 1); ++i) {
                    ContentValues values = new ContentValues();
                    values.put("publication_code", publication.publicationCode);
                    // Progress rows identify the chapter by its code, not its id.
                    values.put("chapter_id", chapter.code);
                    values.put("task_id", chapter.tasks.get(i).taskId);
                    ProgressTable.getHelper().insertAsync("progress", values);
                }
            }
        }
    }

    /** Seed sample notes, pagemarks and progress (devel menu). */
    public final void seedSampleAnnotations() throws IOException {
        seedNotes();
        seedPagemarks();
        seedProgress();
    }

    /** Remove the notes, pagemarks and progress rows of this publication (devel menu). */
    public final void removeSampleAnnotations() throws IOException {
        // The same single-argument array binds the publication code in all three deletes.
        String[] args = {publication.publicationCode};
        // Each table is reached through its own helper: notes and pagemarks through ReaderUtils,
        // and progress through ProgressTable.
        new DeleteRowsTask(ReaderUtils.getNotesDatabase(), "notes", "publication_code = ?", args).execute();
        new DeleteRowsTask(ReaderUtils.getPagemarksDatabase(), "pagemarks", "publication_code = ?", args).execute();
        new DeleteRowsTask(ProgressTable.getHelper(), "progress", "publication_code = ?", args).execute();
    }

    public ReaderActivity activity;
    public Publication publication;

    public SampleDataSeeder(ReaderActivity activity, Publication publication) {
        this.activity = activity;
        this.publication = publication;
    }

    public static class DevelFontDemoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            // The layout is inflated without a parent because the dialog's builder takes it as its
            // content view.
            View contents = getActivity().getLayoutInflater().inflate(R.layout.reader_devel_font_demo, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Fonts");
            builder.setView(contents);
            // The dialog has a title and content only, with no buttons.
            return builder.create();
        }
    }
}
