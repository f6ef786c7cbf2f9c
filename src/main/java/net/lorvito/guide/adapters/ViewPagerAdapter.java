/*
 * Pages through calendar days: the page count and each tab title come from datas, and each page is
 * a new BookingFragment.
 */
package net.lorvito.guide.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import net.lorvito.guide.fragments.BookingFragment;
import net.lorvito.guide.models.CalendarModel;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<CalendarModel> datas;

    public ViewPagerAdapter(FragmentManager fm, List<CalendarModel> datas) {
        super(fm);
        this.datas = datas;

    }

    @Override
    public Fragment getItem(int position) {
        BookingFragment fragment = new BookingFragment();
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // The day number becomes the tab text, so getDay() 15 gives the title "15".
        return String.valueOf(datas.get(position).getDay());
    }

    @Override
    public int getCount() {
        return datas.size();
    }
}
