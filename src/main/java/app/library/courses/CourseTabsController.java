/*
 * Keeps a bar of three tab buttons in step with a ViewPager2, so that button i matches page i.
 * Clicking a button selects its page, and each page change marks only the matching button as
 * selected. The constructor fills tabButtons in tabButtonIds order, which fixes the page index of
 * each tab.
 */
package app.library.courses;

import android.view.View;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import uk.nimbl.eesforschools.R;

public class CourseTabsController {
    public ViewPager2 pager;
    public List<Button> tabButtons = new ArrayList<>();

    public TabPageListener pageListener;

    public int myCoursesIndex;
    public int availableIndex;

    /**
     * This order is the page order, and the tab button bar must contain all three ids.
     */
    public static final int[] tabButtonIds = new int[] {
        R.id.btn_my_courses, R.id.btn_available, R.id.btn_completed
    };

    public class TabClickListener implements View.OnClickListener {
        public int index;

        public TabClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            pager.setCurrentItem(this.index);
        }
    }

    public class TabPageListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            // Compares each list index with the page position, so a page without a button leaves
            // every button unselected.
            for (int i = 0; i < tabButtons.size(); i++) {
                tabButtons.get(i).setSelected(i == position);
            }
        }
    }

    public CourseTabsController(View tabButtonBar, ViewPager2 viewPager) {
        this.pager = viewPager;

        this.pageListener = new TabPageListener();
        // Added straight to the pager's list of page change callbacks
        this.pager.registerOnPageChangeCallback(this.pageListener);

        for (int i = 0; i < tabButtonIds.length; i++) {
            Button btn = tabButtonBar.findViewById(tabButtonIds[i]);
            tabButtons.add(btn);
            btn.setOnClickListener(new TabClickListener(i));

            // With the current order this gives myCoursesIndex 0 and availableIndex 1.
            if (tabButtonIds[i] == R.id.btn_my_courses) {
                myCoursesIndex = i;
            }

            if (tabButtonIds[i] == R.id.btn_available) {
                availableIndex = i;
            }
        }
    }
}
