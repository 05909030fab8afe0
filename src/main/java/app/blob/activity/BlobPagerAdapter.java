/*
 * Supplies a ViewPager with karaoke pages, each a ScrollView that wraps a KaraokeTextView styled
 * from the blob's karaoke settings. When reversed, adapter positions run from the last page to the
 * first. holders records the pages that currently exist: instantiateItem adds an entry and
 * destroyItem removes it.
 */
package app.blob.activity;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.List;

import androidx.viewpager.widget.PagerAdapter;

import app.audio.karaoke.KaraokePage;
import app.audio.karaoke.KaraokeTextView;
import app.book.Book;
import uk.nimbl.eesforschools.R;

public class BlobPagerAdapter extends PagerAdapter {
    public List<KaraokePage> pages = null;
    public Book.Blob blob;
    /**
     * The key is the adapter position, not the page index.
     */
    public SparseArray<PageHolder> holders = new SparseArray<>();
    public final boolean reversed;
    public View.OnClickListener clickListener;

    public BlobPagerAdapter(List<KaraokePage> pages, Book.Blob blob, View.OnClickListener clickListener, boolean reversed) {
        super();
        this.pages = pages;
        this.blob = blob;
        this.clickListener = clickListener;
        this.reversed = reversed;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The holder is removed by the same position key that instantiateItem used.
        holders.remove(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Maps the pager slot to the page shown there, which differs when reversed.
        int pageIndex = getPageIndex(position);
        KaraokePage page = pages.get(pageIndex);
        ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PageHolder holder = new PageHolder(scrollView);

        // Needs blob.karaokeSettings to be non-null, because the text size is read from it.
        KaraokeTextView textView = new KaraokeTextView(scrollView.getContext(), blob.karaokeSettings.textSize);

        int textColor = textView.getContext().getResources().getColor(R.color.karaoke_text);
        textView.setTextColor(textColor);

        textView.setPageText(page);
        textView.setBlob(blob);
        // Layout runs after the page text and blob are set, so it works on this page's content.
        textView.layoutPage();
        textView.setOnClickListener(clickListener);
        scrollView.addView(textView);

        container.addView(scrollView);
        holders.put(position, holder);
        return scrollView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ScrollView itself, so identity is the match.
        return view == object;
    }

    public int getPageIndex(int position) {
        // With 5 pages reversed, position 0 gives index 4 and position 4 gives index 0.
        return reversed ? (pages.size() - 1 - position) : position;
    }

    public static class PageHolder {
        public ScrollView scrollView;

        public PageHolder(ScrollView scrollView) {
            this.scrollView = scrollView;
        }
    }
}
