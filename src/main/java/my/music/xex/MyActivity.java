/*
 * Shows one user's audio list and lets the menu switch it to other lists, a search, friend and
 * group pickers, settings or logout. onCreate reads the stored id from the "app" preferences. When
 * the login flag is unset it only opens LoginActivity. Otherwise it may take a different id and
 * title from the launching intent, then starts an Audio task that fills the list, drawer, progress
 * bar and text view. Each later list change builds a new Audio with the same views and user but
 * another integer, and sets a matching action bar title. A banner and an interstitial ad are
 * loaded once, and the banner follows the activity's pause, resume and destroy calls.
 */
package my.music.xex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import anti.dolsr.app.R;
import my.music.*;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MyActivity extends ActionBarActivity {

    /**
     * Set to this activity in onCreate and passed to every Audio task and intent; the exit item
     * casts it back to MyActivity.
     */
    Context context;

    /**
     * Preferences file "app", holding the logged-in id under "id" and the login flag under
     * "login".
     */
    SharedPreferences share;
    ListView listView;
    ProgressBar progressBar;
    SlidingDrawer slidingDrawer;
    TextView textView;

    ActionBar actionBar;

    /**
     * Id of the user whose lists are shown: the stored id at first, replaced by an "id" extra when
     * one is passed, and 0 when neither exists.
     */
    int user = 0;
    /**
     * Default action bar title, used when no extras arrive; also copied to the pages menu item and
     * reused by the upload and wall items.
     */
    String title = "Мои аудиозаписи";

    /**
     * True when the shown user equals the stored id, which decides whether the Up arrow appears.
     */
    boolean myUser = false;

    /**
     * Both ads stay null when the user is not logged in, which is why displayInterstitial and the
     * lifecycle methods check for null.
     */
    private InterstitialAd interstitial = null;
    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my);

        actionBar = getSupportActionBar();

        share = getSharedPreferences("app", Context.MODE_PRIVATE);

        // Read before the login check, so user has a value even on the LoginActivity path.
        user = share.getInt("id", 0);

        context = this;
        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
        textView = (TextView) findViewById(R.id.textView);

        // Without the login flag only LoginActivity is started; the list, analytics and ads below
        // are skipped, leaving both ad fields null.
        if (!share.getBoolean("login", false)) {
            startActivity(new Intent(context, LoginActivity.class));
        } else {
            Bundle extras = getIntent().getExtras();

            // A caller such as PageActivity passes "id" and "name"; a bundle without "id" yields
            // 0, and one without "name" makes title null.
            if (extras != null) {
                user = extras.getInt("id", 0);
                title = extras.getString("name");
            }

            // Example: stored id 5 opened with extra id 5 gives true; opened from a group entry
            // with id -7 gives false.
            myUser = share.getInt("id", 0) == user;

            actionBar.setTitle(title);

            // The Up arrow is shown only for someone else's page; its android.R.id.home click then
            // goes back.
            if (!myUser)
                actionBar.setDisplayHomeAsUpEnabled(true);

            // The first Audio task uses 0 as its integer; every reload below passes the same views
            // and user with a different integer.
            new Audio(context, slidingDrawer, progressBar, listView, textView, 0, 0, user).execute();

            // getApplication is cast to Analytics, so this cast throws unless the application
            // object is an Analytics instance.
            Tracker t = ((Analytics) getApplication()).getTracker(
                    Analytics.TrackerName.APP_TRACKER);

            t.setScreenName("MyActivity");

            t.send(new HitBuilders.AppViewBuilder().build());

            // The banner is created in code and appended to relativeLayout rather than declared in
            // the layout.
            adView = new AdView(this);

            adView.setAdUnitId(getString(R.string.banner_main));
            adView.setAdSize(AdSize.BANNER);

            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

            relativeLayout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            // The interstitial is only loaded here; displayInterstitial shows it later, once
            // isLoaded reports true.
            interstitial = new InterstitialAd(this);

            interstitial.setAdUnitId(getString(R.string.interstitial_main));

            AdRequest adRequest1 = new AdRequest.Builder().build();

            interstitial.loadAd(adRequest1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.my, menu);

        // The pages item shows the current title, so it reflects any "name" extra read in
        // onCreate.
        MenuItem sub = menu.findItem(R.id.pages);

        sub.setTitle(title);

        MenuItem menuItem = menu.findItem(R.id.search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);

        searchView.setQueryHint("Поиск");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Search uses integer 5; setQ is called before execute so the query is set before
                // the task starts.
                Audio audio = new Audio(context, slidingDrawer, progressBar, listView, textView, 5, 0, user);
                audio.setQ(query);
                audio.execute();

                actionBar.setTitle("Поиск: " + query);

                displayInterstitial();

                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Typing alone does nothing here; a search runs only on submit.
                return false;
            }

        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each list item starts a new Audio task for the same user with its own integer and sets a
        // title to match. The Popular genre integers run from 20 to 42 but not in item order:
        // platinum12 uses 41, platinum23 uses 38 and platinum25 uses 42.
        switch (item.getItemId()) {
            case R.id.upload:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 3, 0, user).execute();

                actionBar.setTitle(title);

                break;

            case R.id.walls:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 4, 0, user).execute();

                // The wall list prefixes the page title instead of replacing it.
                actionBar.setTitle("Стена: " + title);

                break;

            case R.id.friends:

                // Friends opens PageActivity with the "friends" flag true; groups opens it with no
                // extras, which PageActivity reads as false.
                Bundle friends = new Bundle();
                friends.putBoolean("friends", true);

                startActivity(new Intent(context, PageActivity.class).putExtras(friends));

                break;

            case R.id.groups:

                startActivity(new Intent(context, PageActivity.class));

                break;

            case R.id.logout:

                // Clearing the flag sends the next onCreate to LoginActivity; commit writes it
                // synchronously before VKLogin starts.
                share.edit().putBoolean("login", false).commit();

                startActivity(new Intent(context, VKLogin.class));

                break;

            case R.id.active:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 1, 0, user).execute();

                actionBar.setTitle("Рекомендации");

                break;

            case R.id.my:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 2, 0, user).execute();

                actionBar.setTitle("Загруженные");

                break;

            case R.id.platinum1:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 20, 0, user).execute();

                actionBar.setTitle("Популярные");

                break;

            case R.id.platinum2:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 21, 0, user).execute();

                actionBar.setTitle("Популярные: Rock");

                break;

            case R.id.platinum3:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 22, 0, user).execute();

                actionBar.setTitle("Популярные: Pop");

                break;

            case R.id.platinum4:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 23, 0, user).execute();

                actionBar.setTitle("Популярные: Rap & Hip-Hop");

                break;

            case R.id.platinum5:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 24, 0, user).execute();

                actionBar.setTitle("Популярные: Easy Listening");

                break;

            case R.id.platinum6:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 25, 0, user).execute();

                actionBar.setTitle("Популярные: Dance & House");

                break;

            case R.id.platinum8:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 26, 0, user).execute();

                actionBar.setTitle("Популярные: Instrumental");

                break;

            case R.id.platinum10:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 27, 0, user).execute();

                actionBar.setTitle("Популярные: Metal");

                break;

            case R.id.platinum12:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 41, 0, user).execute();

                actionBar.setTitle("Популярные: Alternative");

                break;

            case R.id.platinum13:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 28, 0, user).execute();

                actionBar.setTitle("Популярные: Dubstep");

                break;

            case R.id.platinum14:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 29, 0, user).execute();

                actionBar.setTitle("Популярные: Jazz & Blues");

                break;

            case R.id.platinum15:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 30, 0, user).execute();

                actionBar.setTitle("Популярные: Drum & Bass");

                break;

            case R.id.platinum16:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 31, 0, user).execute();

                actionBar.setTitle("Популярные: Trance");

                break;

            case R.id.platinum17:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 32, 0, user).execute();

                actionBar.setTitle("Популярные: Chanson");

                break;

            case R.id.platinum18:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 33, 0, user).execute();

                actionBar.setTitle("Популярные: Ethnic");

                break;

            case R.id.platinum19:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 34, 0, user).execute();

                actionBar.setTitle("Популярные: Acoustic & Vocal");

                break;

            case R.id.platinum20:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 35, 0, user).execute();

                actionBar.setTitle("Популярные: Reggae");

                break;

            case R.id.platinum21:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 36, 0, user).execute();

                actionBar.setTitle("Популярные: Classical");

                break;

            case R.id.platinum22:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 37, 0, user).execute();

                actionBar.setTitle("Популярные: Indie Pop");

                break;

            case R.id.platinum24:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 39, 0, user).execute();

                actionBar.setTitle("Популярные: Speech");

                break;

            case R.id.platinum25:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 42, 0, user).execute();

                actionBar.setTitle("Популярные: Electropop & Disco");

                break;

            case R.id.platinum23:

                new Audio(context, slidingDrawer, progressBar, listView, textView, 38, 0, user).execute();

                actionBar.setTitle("Популярные: Прочее");

                break;

            case R.id.exit:

                ((MyActivity) context).finish();

                break;

            case R.id.settings:

                startActivity(new Intent(context, SettingsActivity.class));

                break;

            // Up arrow, which onCreate enables only for another user's page.
            case android.R.id.home:

                onBackPressed();

                break;

        }

        // Every case breaks here, so handled items also return the super result.
        return super.onOptionsItemSelected(item);
    }

    public void displayInterstitial() {
        // Shows the interstitial only if it was created and has finished loading; otherwise the
        // call does nothing.
        if (interstitial != null)
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
    }

    @Override
    public void onPause() {

        // adView is null when onCreate took the login branch, so each lifecycle method checks it
        // first.
        if (adView != null)
            adView.pause();

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();

    }

    @Override
    public void onDestroy() {

        if (adView != null)
            adView.destroy();

        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start and stop reports to GoogleAnalytics bracket the screen view hit sent in onCreate.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);

    }
}
