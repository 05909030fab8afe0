/*
 * Holds one book's content as a tree: addSection creates sections numbered in order of addition,
 * each section's addItem creates items, and both keep references back to their book and section.
 * The blobs, tasks and category fields are public and are filled from outside the class. The
 * nested types turn raw string attributes into values: some validate on request and throw
 * ValidationException, others fall back to defaults, and Blob maps its type and layout names to an
 * Android layout resource.
 */
package app.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.nimbl.eesforschools.R;

public class Book {

    /**
     * Public mutable lists; addSection appends to sections, while nothing in this class adds to
     * blobs or tasks.
     */
    public List<Book.Section> sections = new ArrayList<>();
    public List<Book.Blob> blobs = new ArrayList<>();
    public List<Book.Task> tasks = new ArrayList<>();
    /**
     * Stays null unless a caller assigns it.
     */
    public String category = null;

    public String code;
    public int id;
    public String title;
    public String directory;

    public Book(int id, String code, String title, String directory) {
        this.code = code;
        this.id = id;
        this.title = title;
        this.directory = directory;
    }

    /**
     * The new section's index is the list size before adding, so sections added in order get 0, 1,
     * 2 and so on; index no longer matches position if the list is later reordered or trimmed.
     */
    public Book.Section addSection(String id, String title, String path, int chunkNumber) {
        Book.Section item = new Book.Section(id, title, path, this, sections.size(), chunkNumber);
        sections.add(item);
        return item;
    }

    public String randomItemId() {
        Random r = new Random();
        // Picks a section that has items first, then an item in it, so items in small sections
        // come up more often than items in large ones. A book without items gives null.
        List<Book.Section> filled = new ArrayList<>();
        for (Book.Section section : sections)
            if (!section.items.isEmpty())
                filled.add(section);
        if (filled.isEmpty())
            return null;
        Book.Section s = filled.get(r.nextInt(filled.size()));
        Book.Item i = s.items.get(r.nextInt(s.items.size()));
        return i.id;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Checked exception thrown by the validate methods of KaraokeSettings and Task, with a message
     * naming the missing or bad field.
     */
    public static class ValidationException extends Exception {
        public ValidationException(final String message) {
            super(message);
        }

        public ValidationException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    public static class Section {
        public List<Book.Item> items = new ArrayList<>();
        public Book book;
        public int index;
        public int chunkNumber;

        public String id;
        public String title;
        public String path;

        public Section(String id, String title, String path, Book book, int index, int chunkNumber) {
            this.id = id;
            this.title = title;
            this.path = path;
            this.book = book;
            this.index = index;
            this.chunkNumber = chunkNumber;
        }

        /**
         * Items get this section's book and this section as back-references; unlike addSection,
         * nothing is returned and this method leaves Item.index at its default of -1.
         */
        public void addItem(String id, String title, String path, String fileName) {
            Book.Item item = new Book.Item(id, title, path, fileName, book, this);
            items.add(item);
        }
    }

    public static class Item {
        public String id;
        public String title;
        public String path;
        public Book book;
        public Book.Section section;
        public int index = -1;
        public String fileName;

        public Item(String id, String title, String path, String fileName, Book book, Section section) {
            this.id = id;
            this.title = title;
            this.path = path;
            this.fileName = fileName;
            this.book = book;
            this.section = section;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public static class KaraokeSettings {
        public String audioPath;
        public String subtitlePath;
        public String imageDir;
        public String textSize;

        public KaraokeSettings(String audioPath, String subtitlePath, String imageDir, String textSize) {
            this.audioPath = audioPath;
            this.subtitlePath = subtitlePath;
            this.imageDir = imageDir;
            this.textSize = textSize;
        }

        /**
         * Checks run in order and stop at the first problem, so an object missing both audioPath
         * and textSize reports only audioPath. textSize must be exactly medium or large,
         * case-sensitive.
         */
        public void validate() throws Book.ValidationException {
            if (audioPath == null)
                throw new Book.ValidationException("No audioPath for blob/karaoke");
            if (subtitlePath == null)
                throw new Book.ValidationException("No subtitlePath for blob/karaoke");
            if (imageDir == null)
                throw new Book.ValidationException("No imageDir for blob/karaoke");
            if (textSize == null)
                throw new Book.ValidationException("No textSize for blob/karaoke");
            if (!textSize.equals("medium") && !textSize.equals("large")) {
                throw new Book.ValidationException("Invalid textSize for blob/karaoke: " + textSize);
            }
        }

        @Override
        public String toString() {
            return subtitlePath;
        }
    }

    public static class IntPair {
        public int first;
        public int second;

        /**
         * Both strings must parse as decimal ints; if either fails, including a null, both fields
         * become -1, so ("3", "x") gives first = -1, not 3.
         */
        public IntPair(String first, String second) {
            try {
                this.first = Integer.parseInt(first);
                this.second = Integer.parseInt(second);
            } catch (NumberFormatException e) {
                this.first = this.second = -1;
            }
        }
    }

    public static class Choice {
        public String questionImage;
        public String answerImage;

        public Choice(String questionImage, String answerImage) {
            this.questionImage = questionImage;
            this.answerImage = answerImage;
        }

        @Override
        public String toString() { return questionImage; }
    }

    public static class Option {
        public String path;
        public String caption;

        public Option(String path, String caption) {
            this.path = path;
            this.caption = caption;
        }

        @Override
        public String toString() { return path; }
    }

    public static class FeatureFlags {
        public String name;
        public Boolean isAssessment, isTracked;
        public boolean isMain;

        /**
         * Each flag is true only for the exact string "true"; null, "TRUE" or "yes" give false, so
         * the boxed isAssessment and isTracked are never null after construction.
         */
        public FeatureFlags(String name, String s1, String s2, String s3) {
            this.name = name;
            isAssessment = "true".equals(s1);
            isTracked = "true".equals(s2);
            isMain = "true".equals(s3);
        }
    }

    public static class Label {
        public String path;

        public Label(String path) { this.path = path; }

        @Override
        public String toString() { return path; }
    }

    public static class Task {
        public String taskId;
        public Book book;

        public Task(String taskId, Book book) {
            this.taskId = taskId;
            this.book = book;
        }

        /**
         * Only the id is checked; the message reads book.code, so book must be non-null when
         * taskId is null.
         */
        public void validate() throws Book.ValidationException {
            if (taskId == null)
                throw new Book.ValidationException("Task with no id in chapter " + book.code);
        }

        @Override
        public String toString() {
            return "Task: " + taskId;
        }
    }

    public static class ReaderMenuItem {
        public String name;
        public String overflowIcon;
        public boolean visibleOnAndroid = false;

        public ReaderMenuItem(String name, String overflowIcon, String platforms) {
            this.name = name;
            this.overflowIcon = overflowIcon;

            // No platform list means visible everywhere; "icon_help" is never shown when a list is given
            if (platforms != null) {
                if (!"icon_help".equals(overflowIcon)) {
                    // The list is split on bare commas without trimming, so "ios, android" yields
                    // " android", which does not match.
                    String[] parts = platforms.split(",");
                    for (String part : parts) {
                        if ("android".equals(part)) {
                            visibleOnAndroid = true;
                            break;
                        }
                    }
                }
            } else {
                visibleOnAndroid = true;
            }
        }

        @Override
        public String toString() {
            return "Menu: " + name;
        }
    }

    public static class Blob {
        public String id, type, taskId, fileName, directory;
        public KaraokeSettings karaokeSettings;
        public Integer layoutId;
        public Book.Task task;
        public Book.Choice choice;
        public Book.Option option;
        public Book.FeatureFlags flags;
        public Book.IntPair range;
        public Book book;
        public Book.Label label;
        public Book.ReaderMenuItem menu;

        /**
         * Keys are either a type alone or type/layout; the constructor tries the combined key
         * first, then the type, then the simple layout.
         */
        public static final Map<String, Integer> layouts = new HashMap<>();

        static {
            layouts.put("simple",         R.layout.blob_layout_simple_activity);
            layouts.put("caption",        R.layout.blob_layout_caption_activity);
            layouts.put("karaoke",        R.layout.blob_layout_karaoke_activity);
            layouts.put("video",          R.layout.blob_layout_video_activity);
            layouts.put("square",         R.layout.blob_layout_square_activity);
            layouts.put("square/nocaption", R.layout.blob_layout_square_nocaption_activity);
        }

        public Blob(String id, String fileName, String type, String layout, String taskId) {
            this.id = id;
            this.fileName = fileName;
            this.type = type;

            // Example: type square with layout nocaption finds the square/nocaption entry; type
            // caption with layout wide misses caption/wide and falls back to caption; an unknown
            // type such as audio gets the simple layout, so layoutId is never null after
            // construction.
            if (layout != null) {
                layoutId = layouts.get(type + "/" + layout);
            }
            if (layoutId == null) {
                layoutId = layouts.get(type);
            }
            if (layoutId == null) {
                layoutId = R.layout.blob_layout_simple_activity;
            }

            this.taskId = taskId;
        }

        /**
         * directory is not set by the constructor, so it must be assigned before this or
         * getPathFor is called; otherwise the path starts with null/.
         */
        public String getPath() {
            return directory + "/" + fileName;
        }

        public String getPathFor(String file) { return directory + "/" + file; }
    }
}
