/*
 * Points the AppJobs scenarios at app kektop: its MyActivity and the R ids of its list layout and
 * menu items. They are set in the constructor, so every inherited test reads them. Here groups is
 * R.id.page and the filter is action_filter.
 */
package my.music.kektop;

import my.music.AppJobs;

/**
 * The jobs in app kektop.
 */
public class KektopJobsTest extends AppJobs {
    public KektopJobsTest() {
        myActivity = MyActivity.class;
        list = R.id.listView1;
        empty = R.id.textView1;
        drawer = R.id.SlidingDrawer1;
        banner = R.id.adLayout;
        search = R.id.action_search;
        page = R.id.menu_main;
        own = R.id.own;
        wall = R.id.wall;
        recommendations = R.id.recommendations;
        downloaded = R.id.downloaded;
        popular = R.id.popular_all;
        rock = R.id.popular_rock;
        friends = R.id.friends;
        groups = R.id.page;
        settings = R.id.settings;
        logout = R.id.menu_out;
        exit = R.id.exit;
        filter = R.id.action_filter;
    }
}
