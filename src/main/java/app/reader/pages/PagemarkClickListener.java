/*
 * Forwards a tap on a pagemark icon to the adapter's listener, passing the pagemark that was
 * captured when its icon was added to the page strip.
 */
package app.reader.pages;

import android.view.View;

import app.data.publication.PageMarkItem;

public class PagemarkClickListener implements View.OnClickListener {
    private final ReaderPagerAdapter owner;
    private final PageMarkItem pagemark;

    public PagemarkClickListener(final ReaderPagerAdapter owner, final PageMarkItem pagemark) {
        this.owner = owner;
        this.pagemark = pagemark;
    }

    @Override
    public void onClick(View v) {
        // The listener is looked up on the owner at tap time.
        owner.listener.onPagemarkTapped(pagemark);
    }

}
