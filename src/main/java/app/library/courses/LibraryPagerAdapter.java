package app.library.courses;

import a.l.b.p;

import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * FragmentStateAdapter for the Library
 */
public class LibraryPagerAdapter extends FragmentStateAdapter {

    /**
     * Creates a LibraryPagerAdapter
     * @param fa the host this adapter belongs to
     */
    public LibraryPagerAdapter(p fa) {
        super(fa);
    }

    /** @inheritDoc */
    @Override
    public int c() {
        // The library always shows exactly three pages.
        return 3;
    }
}
