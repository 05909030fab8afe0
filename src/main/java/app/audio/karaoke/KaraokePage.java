/*
 * Plain data for either one karaoke paragraph or a page built from several paragraphs: text, an
 * optional image with alignment (1 top, 3 bottom, as KaraokeTextView reads it), word timings that
 * tie times to character offsets, and links as character ranges with a target. Times of -1 mean
 * unset, and paginate relies on that when it picks a page's start time.
 */
package app.audio.karaoke;

import java.util.Vector;

public class KaraokePage {
    public String text, imagePath;
    public Vector<WordTiming> wordTimings = new Vector<WordTiming>();
    public Vector<Link> links = new Vector<Link>();
    public long startTime = -1, endTime = -1;
    public int imageAlign = 1;
    public boolean pageBreak = false;
    public boolean marked = false;
    public String fontStyle = null;

    public static class WordTiming {
        public long time;
        /**
         * Character offset in the page text where this word ends.
         */
        public int charOffset;
        public WordTiming(long time, int charOffset) {
            this.time = time;
            this.charOffset = charOffset;
        }
    }

    public static class Link {
        public int start;
        public int length;
        public String target;

        public Link(int start, int length, String target) {
            this.start = start;
            this.length = length;
            this.target = target;
        }
    }
}
