package net.lorvito.guide.adapters.datePicker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import net.lorvito.guide.adapters.CustomDateAdapter;

/**
 * One page per date of the strip; each page is made by getFragment with its date in milliseconds.
 */
public abstract class DatePagerFragmentAdapter extends FragmentStatePagerAdapter {

    private CustomDateAdapter dateAdapter;

    public DatePagerFragmentAdapter(FragmentManager fm, CustomDateAdapter dateAdapter) {
        super(fm);
        this.dateAdapter = dateAdapter;
    }

    protected abstract Fragment getFragment(int position, long date);

    @Override
    public Fragment getItem(int position) {
        return getFragment(position, dateAdapter.getItem(position).getDate().getTime());
    }

    @Override
    public int getCount() {
        return dateAdapter.getItemCount();
    }
}
