/*
 * Inflates the dashboard layout and fills its ViewPager through an inline FragmentPagerAdapter
 * with a fixed count of two pages. It links the TabLayout to that pager, hands the txtStoreConnect
 * label to a new StoreConnectControl and returns the inflated view.
 */
package com.fenrevo.druginventory.Fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Store_Connect.StoreConnectControl;

/**
 * The home screen's content: a pager with two tabs, the tiles (Menu_frag) and the orders list (Order_frag, which
 * reloads its list each time its tab is shown).
 */
public class FragmentDashboard extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        // The pages are held by the child fragment manager, so they belong to this fragment.
        // FragmentPagerAdapter calls getItem only for a page it has not made yet.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 yields Order_frag; only 0 and 1 occur because getCount
                // returns 2.
                return position == 0 ? new Menu_frag() : new Order_frag();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_home : R.string.tab_orders);
            }
        });
        TabLayout tabs = (TabLayout) v.findViewById(R.id.tabs);
        // The tab labels come from getPageTitle, so they follow the same position-0 test as
        // getItem.
        tabs.setupWithViewPager(pager);
        // The control is built only with the context and the label; no reference to it is kept
        // here.
        new StoreConnectControl(getContext(), (TextView) v.findViewById(R.id.txtStoreConnect));
        return v;
    }
}
