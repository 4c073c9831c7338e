/*
 * Binds the shared AppJobs scenarios to app it by naming its MyActivity and the R ids of its list
 * layout and menu items. The fields are set in the constructor, so they are filled before JUnit
 * runs any inherited @Before or @Test method that reads them.
 */
package my.music.it;

import anti.dolsr.app.R;
import my.music.AppJobs;

/**
 * The jobs in app it.
 */
public class ItJobsTest extends AppJobs {
    public ItJobsTest() {
        myActivity = MyActivity.class;
        list = R.id.listView5;
        empty = R.id.textView;
        drawer = R.id.SlidingDrawer;
        banner = R.id.banner2;
        search = R.id.action_search;
        page = R.id.submenu4;
        own = R.id.submenu10;
        wall = R.id.submenu11;
        recommendations = R.id.submenu8;
        downloaded = R.id.submenu9;
        popular = R.id.submenu12;
        rock = R.id.submenu13;
        friends = R.id.submenu5;
        groups = R.id.submenu6;
        settings = R.id.submenu2;
        logout = R.id.submenu1;
        exit = R.id.submenu3;
        filter = R.id.action_search_page;
    }
}
