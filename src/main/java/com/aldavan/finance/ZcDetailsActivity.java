/*
 * Shows one project's details as three swipeable tabs: project, comments and news. The project id
 * comes from the PROJECT_ID extra. onCreate builds a SampleFragmentPagerAdapter, attaches it to
 * the ViewPager and links the TabLayout to it, so tab titles come from getPageTitle. The back
 * button finishes the activity.
 */
package com.aldavan.finance;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

public class ZcDetailsActivity extends FragmentActivity {

    ViewPager viewPager;
    TabLayout tabLayout;
    String projectID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zc_details);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Passed unchanged to every fragment that the adapter creates.
        projectID = getIntent().getStringExtra("PROJECT_ID");
        Log.v("view", "PROJECT_ID:"+projectID);
        findViewById(R.id.top_webpageback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });



        SampleFragmentPagerAdapter adapter = new SampleFragmentPagerAdapter(getSupportFragmentManager(),ZcDetailsActivity.this);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Opens on the project tab.
        viewPager.setCurrentItem(0);

    }


    /**
     * The three fragments are created once, in the constructor, and getItem returns those same
     * instances rather than building new ones.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        private Context context;


        ProjectFragment projectFragment;
        ProjectNewsFragment projectNewsFragment;
        CommentFragment commentFragment;

        /**
         * Tab order; getCount returns its length, 3.
         */
        private String tabTitles[] = new String[] {"项目", "评论","动态" };

        public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            // Each fragment gets projectID and an empty second argument.
            projectFragment = ProjectFragment.newInstance(projectID,"");
            commentFragment = CommentFragment.newInstance(projectID,"");
            projectNewsFragment = ProjectNewsFragment.newInstance(projectID,"");
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to the project fragment and 1 to comments. Any other position, which
            // in practice is only 2, maps to news, matching the order of tabTitles.
            switch (position){
                case 0:
                    return projectFragment;
                case 1:
                    return commentFragment;
                default:
                    return projectNewsFragment;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes the same array that sets getCount, so positions 0 to 2 are valid.
            return tabTitles[position];
        }
    }
}
