/*
 * Shows sell-ticket records in a ViewPager tied to a TabLayout, with a back icon and the shared
 * session-event listener. initView builds fragmentList and titles, then the inner adapter serves
 * pages from the list and tab titles from the array by position. getCount follows fragmentList,
 * which holds one fragment, so a single page and tab appear and titles past index 0 are never
 * read.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alrato.changdu.fragment.SellTicketRecordFragment;

import java.util.ArrayList;
import java.util.List;

import alrato.com.toolbar.ToolBarActivity;

public class SellTicketRecordActivity extends ToolBarActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<Fragment> fragmentList;
    private MyViewPagerAdapter viewPagerAdapter;
    /**
     * Indexed by page position in getPageTitle, so it needs at least as many entries as
     * fragmentList.
     */
    private String[] titles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_ticket_record);
        initView();
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(SellTicketRecordActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(SellTicketRecordActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        setTitle(getString(R.string.query_sell_ticket_title));
        isShowBackButton(true);
        setLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        fragmentList = new ArrayList<>();
        fragmentList.add(SellTicketRecordFragment.newInstance(1));
        titles = new String[]{getString(R.string.sell_ticket_all), getString(R.string.sell_ticket_card),
                getString(R.string.sell_ticket_cash)
        };
        viewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // Builds the tabs from the adapter's page count and titles, so the adapter must be set
        // first.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Inner class, so it reads the activity's fragmentList and titles directly.
     */
    class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instance rather than creating a fragment per call.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position stays below fragmentList's size, which is one here, so titles[0] is the
            // only title used.
            return titles[position];
        }
    }
}
