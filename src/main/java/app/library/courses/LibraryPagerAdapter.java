package app.library.courses;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * FragmentStateAdapter for the Library
 */
public class LibraryPagerAdapter extends FragmentStateAdapter {

    /**
     * Creates a LibraryPagerAdapter
     * @param fa the host this adapter belongs to
     */
    public LibraryPagerAdapter(FragmentActivity fa) {
        super(fa);
    }

    /** @inheritDoc */
    @Override
    public int getItemCount() {
        // The library always shows exactly three pages.
        return 3;
    }

    /** The page at each position follows CourseTabsController.tabButtonIds. */
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new MyCoursesFragment();
        }
        if (position == 1) {
            return new AvailableTabFragment();
        }
        return new CompletedTabFragment();
    }
}
