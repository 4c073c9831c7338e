/*
 * Runs the shared AppJobs tests against app xex by setting, in the constructor, the activity class
 * and the resource ids that this app uses for each element the tests look up. JUnit builds a new
 * instance for every test, so each test starts with these fields set.
 */
package my.music.xex;

import anti.dolsr.app.R;
import my.music.AppJobs;

/**
 * The jobs in app xex.
 */
public class XexJobsTest extends AppJobs {
    public XexJobsTest() {
        myActivity = MyActivity.class;
        list = R.id.listView;
        empty = R.id.textView;
        drawer = R.id.slidingDrawer;
        banner = R.id.relativeLayout;
        search = R.id.search;
        page = R.id.pages;
        own = R.id.upload;
        wall = R.id.walls;
        recommendations = R.id.active;
        downloaded = R.id.my;
        popular = R.id.platinum1;
        rock = R.id.platinum2;
        friends = R.id.friends;
        groups = R.id.groups;
        settings = R.id.settings;
        logout = R.id.logout;
        exit = R.id.exit;
        filter = R.id.page_search;
    }
}
