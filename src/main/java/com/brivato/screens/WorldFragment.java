/*
 * Hosts two swipeable tabs, a discover list and the user's own list, in a ViewPager driven by a
 * PagerSlidingTabStrip. It keeps references to both page fragments so that tab switches, activity
 * results and onResume can tell the right page to reload. On a reload it passes HomeScreen's
 * current search query, or asks for a plain refresh when the query is empty. The selected tab
 * index is written back to HomeScreen.worldTabIndex. The static pendingRefresh flag lets other
 * code request a reload, which runs at the next onResume and is then cleared.
 */
package com.brivato.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.astuetz.PagerSlidingTabStrip;
import com.brivato.fragments.DiscoverWorld;
import com.brivato.fragments.MyWorld;

import net.hockeyapp.android.Tracking;

public class WorldFragment extends Fragment {

    public DiscoverWorld discoverFragment;
    public MyWorld myFragment;

    /**
     * Because it is static, other code can set it without holding this fragment. onResume reads it
     * and refreshTab clears it.
     */
    public static boolean pendingRefresh = false;

    private PagerSlidingTabStrip tabs; // the actual tabs
    private ViewPager pager; // the ViewPager used to swipe between the tabs
    private TabsAdapter pagerAdapter; // the pagerAdapter used by pager

    /**
     * Holds 0 for the discover tab and 1 for the user's own tab. The result and resume handlers
     * use it to decide which page to reload.
     */
    public int currentTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.world_fragment, container, false);
        setupPager(v);

        // getItem returns these two fields. They are assigned before the view is returned, ahead
        // of the pager asking for its pages. Each new view gets fresh instances, unless its pager
        // gets back its earlier pages (see instantiateItem).
        discoverFragment = new DiscoverWorld();
        myFragment = new MyWorld();

        return v;
    }

    /**
     * Initializes the pagerAdapter for the ViewPager
     */
    private void setupPager(View v) {

        // Get the ViewPager from the layout file
        pager = (ViewPager) v.findViewById(R.id.pager);

        // Initialize the pagerAdapter and set it to be the pagerAdapter for the pager
        pagerAdapter = new TabsAdapter(getActivity().getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(0);
        // The margin is 20 pixels between adjacent pages while swiping.
        pager.setPageMargin(20);

        tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        // The indicator is 8 pixels high, and setShouldExpand makes the tabs share the strip's
        // width evenly instead of sizing to their titles.
        tabs.setIndicatorHeight(8);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);

        // setViewPager above makes the strip listen to the pager, so page events are received
        // through the strip's own listener rather than the pager's.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The index is kept both here and in HomeScreen so the activity also knows which
                // tab is showing.
                currentTab = position;
                ((HomeScreen) getActivity()).worldTabIndex = currentTab;

                // A non-empty query is passed to the selected page, and an empty one triggers
                // refresh(true). For example, with the query "art" and a swipe to tab 1,
                // myFragment.setSearchQuery("art") is called.
                if (position == 0) {

                    if (((HomeScreen) getActivity()).searchQuery.length() > 0) {

                        discoverFragment.setSearchQuery(((HomeScreen) getActivity()).searchQuery);
                    } else {
                        discoverFragment.refresh(true);
                    }

                } else if (position == 1) {
                    if (((HomeScreen) getActivity()).searchQuery.length() > 0) {
                        myFragment.setSearchQuery(((HomeScreen) getActivity()).searchQuery);
                    } else {
                        myFragment.refresh(true);
                    }
                }
            }
        });

        ((HomeScreen) getActivity()).worldTabIndex = currentTab;
    }


    /**
     * Serves a fixed two pages, whose count is taken from the titles array. Position 0 maps to
     * discoverFragment and position 1 to myFragment.
     */
    class TabsAdapter extends FragmentStatePagerAdapter {
        /**
         * The titles are read from resources when the adapter is constructed, so the fragment must
         * already be attached for getString to work.
         */
        protected final String[] titles = new String[]{getString(R.string.discoverWorld), getString(R.string.myWorld)};
        private int count;

        public TabsAdapter(FragmentManager fm) {
            super(fm);
            count = titles.length;
        }

        @Override
        public Fragment getItem(int pos) {

            // Each page receives a "list_type" argument holding its own tab title. Any position
            // other than 0 or 1 returns null, but with a count of 2 the pager never asks for one.
            if (pos == 0) {


                Bundle args = new Bundle();
                args.putString("list_type", getString(R.string.discoverWorld));
                discoverFragment.setArguments(args);

                return discoverFragment;
            } else if (pos == 1) {

                Bundle args = new Bundle();
                args.putString("list_type", getString(R.string.myWorld));
                myFragment.setArguments(args);

                return myFragment;
            }

            return null;
        }

        /**
         * A recreated view's pager gets back the pages it had, not getItem's; the fields follow
         * the pages shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super either returns a page restored from saved state or calls getItem. The
            // instanceof checks point the matching field at whichever page is actually attached.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            if (page instanceof DiscoverWorld) {
                discoverFragment = (DiscoverWorld) page;
            } else if (page instanceof MyWorld) {
                myFragment = (MyWorld) page;
            }
            return page;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index in range; with 2 titles, position 3 would give titles[1].
            return titles[position % titles.length];

        }

        @Override
        public int getItemPosition(Object object) {
            // refresh all fragments when data set changed
            return PagerAdapter.POSITION_NONE;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1000 always reloads the user's own tab, whichever tab is current. Codes 444, 555,
        // 222, 666 and 101 reload the current tab. Only RESULT_OK triggers a reload, and any other
        // request code is ignored.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                myFragment.refresh(true);
            }
        } else if (requestCode == 444) {
            if (resultCode == Activity.RESULT_OK) {

                switch (currentTab) {

                    case 0:
                        discoverFragment.refresh(true);
                        break;
                    case 1:
                        myFragment.refresh(true);
                        break;
                }
            }
        } else if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {

                switch (currentTab) {

                    case 0:
                        discoverFragment.refresh(true);
                        break;
                    case 1:
                        myFragment.refresh(true);
                        break;
                }
            }
        } else if (requestCode == 222) {
            if (resultCode == Activity.RESULT_OK) {

                switch (currentTab) {

                    case 0:
                        discoverFragment.refresh(true);
                        break;
                    case 1:
                        myFragment.refresh(true);
                        break;
                }
            }
        } else if ((requestCode == 666 ||
                requestCode == 101 ||
                requestCode == 101)) {

            if (resultCode == Activity.RESULT_OK) {
                switch (currentTab) {

                    case 0:
                        discoverFragment.refresh(true);
                        break;
                    case 1:
                        myFragment.refresh(true);
                        break;
                }
            }
        }
    }

    /**
     * The discover page is returned under the plain Fragment type; callers must cast it to reach
     * its list methods.
     */
    public Fragment getDiscoverFragment() {
        return discoverFragment;
    }

    /**
     * Uses the same search-or-refresh choice as the page-change listener, but for a given
     * position, and then consumes the pending request. A position other than 0 or 1 reloads
     * nothing but still clears the flag.
     */
    void refreshTab(int pos) {

        if (pos == 0) {

            if (((HomeScreen) getActivity()).searchQuery.length() > 0) {

                discoverFragment.setSearchQuery(((HomeScreen) getActivity()).searchQuery);
            } else {
                discoverFragment.refresh(true);
            }

        } else if (pos == 1) {
            if (((HomeScreen) getActivity()).searchQuery.length() > 0) {

                myFragment.setSearchQuery(((HomeScreen) getActivity()).searchQuery);
            } else {
                myFragment.refresh(true);
            }
        }

        pendingRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reload happens only when something asked for one, and it targets the tab that was
        // last selected.
        if (pendingRefresh) {
            refreshTab(currentTab);
        }

        // Opens a Localytics session, tags the screen as "World Home", and uploads queued events.
        // HockeyApp usage tracking then starts for the host activity.
        Localytics.openSession();
        Localytics.tagScreen("World Home");
        Localytics.upload();

        Tracking.startUsage(getActivity());
    }
}
