/*
 * Shows an audio list for the signed-in user, or for a user or group passed in the launching
 * intent, and lets the action bar menu switch what is listed. Each list change builds a new Audio
 * task with the shared drawer, progress bar, list and text views, a mode number and the current
 * user id, and sets a matching action bar title. The login flag and the signed-in id come from the
 * "app" shared preferences. When the flag is off, onCreate only opens LoginActivity and skips
 * loading, analytics and ads. The banner follows the activity's pause, resume and destroy, and
 * analytics start and stop are reported from onStart and onStop.
 */
package my.music.kektop;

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
import my.music.*;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MyActivity extends ActionBarActivity {

    Context context;
    ProgressBar progressBar;
    SlidingDrawer slidingDrawer;
    ListView listView;
    TextView textView;
    ActionBar actionBar;

    /**
     * Preferences file "app", holding the "login" flag and the signed-in "id". It is read in
     * onCreate and its login flag is cleared on sign-out.
     */
    SharedPreferences share;
    /**
     * Id of the user whose audio is shown. It starts as the stored signed-in id, is replaced by
     * the "id" extra when extras are passed in, and is handed to every Audio task.
     */
    int user = 0;
    /**
     * Title for the current list, used in the action bar and in the menu_main item. The default is
     * kept for the signed-in user's own list and is replaced by the "name" extra.
     */
    String title = "Мои аудиозаписи";
    /**
     * True when user equals the stored signed-in id, which also holds when no extras were passed.
     * When false, the Up button is enabled.
     */
    boolean myUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        actionBar = getSupportActionBar();

        share = getSharedPreferences("app", Context.MODE_PRIVATE);
        // Read before the login check, so user already holds the stored id when no extras override
        // it.
        user=share.getInt("id",0);

        context=this;

        listView = (ListView) findViewById(R.id.listView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        slidingDrawer = (SlidingDrawer) findViewById(R.id.SlidingDrawer1);
        textView = (TextView) findViewById(R.id.textView1);

        // When not logged in, LoginActivity is started but this activity is not finished. None of
        // the setup below runs, so adView and interstitial stay null, and the null checks in
        // displayInterstitial and the lifecycle methods depend on that.
        if (!share.getBoolean("login", false)) {
            startActivity(new Intent(context, LoginActivity.class));
        } else {
            // These extras come from PageActivity, which passes a friend's id or a negated group
            // id together with a display name.
            Bundle b=getIntent().getExtras();
            if (b!=null){
                user=b.getInt("id", 0);
                title =b.getString("name");
            }

            // Compares against the stored id again, since user may have just been replaced by the
            // extra. For example, stored 100 and extra 100 gives true, while extra -5 gives false
            // and shows the Up button.
            myUser = (share.getInt("id",0)==user);

            actionBar.setTitle(title);
            if (!myUser)actionBar.setDisplayHomeAsUpEnabled(true);

            // Initial list uses mode 0 for the current user.
            new Audio(context, slidingDrawer, progressBar, listView, textView, 0,0, user).execute();

            // Get tracker.
            Tracker t = ((Analytics) getApplication()).getTracker(Analytics.TrackerName.APP_TRACKER);

            // Set screen name.
            t.setScreenName("MyActivity");

            // Send a screen view.
            t.send(new HitBuilders.AppViewBuilder().build());


            // The banner is created in code and added to the adLayout container, so it exists only
            // on the logged-in path.
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner_main));
            adView.setAdSize(AdSize.BANNER);

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);
            layout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            // Create the interstitial.
            interstitial = new InterstitialAd(this);
            // Loading starts here so that the interstitial may be ready by the time a search calls
            // displayInterstitial.
            interstitial.setAdUnitId(getString(R.string.interstitial_main));

            // Create ad request.
            AdRequest adRequest2 = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            interstitial.loadAd(adRequest2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem item=menu.findItem(R.id.menu_main);
        // The menu_main item gets the title as it stands when the menu is built. Later menu
        // choices change only the action bar title.
        item.setTitle(title);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The cast assumes the action_search item declares the support SearchView as its action
        // view.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Поиск");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Search uses mode 5 with the same user id, and the query is attached to the task
                // before it is started.
                Audio audio = new Audio(context, slidingDrawer, progressBar, listView, textView, 5, 0, user);
                audio.setQ(s);
                audio.execute();
                actionBar.setTitle("Поиск: "+s);

                // An interstitial appears only if the one requested in onCreate has finished
                // loading. Otherwise nothing is shown.
                displayInterstitial();

                // Returning false lets the SearchView also carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does nothing. A list is loaded only on submit.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        final Intent intent;
        // Each list case starts a fresh Audio task for the current user with a fixed mode number
        // and sets a title naming that list. Tasks are not kept, so an earlier task is not
        // cancelled here.
        switch (item.getItemId()) {
            case R.id.settings:
                intent = new Intent(context, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.page:
                intent = new Intent(context, PageActivity.class);
                startActivity(intent);
                break;
            case R.id.friends:
                // Friends and groups share PageActivity. The "friends" extra set to true makes it
                // list friends instead of groups.
                Bundle b=new Bundle();
                b.putBoolean("friends", true);
                intent = new Intent(context, PageActivity.class).putExtras(b);
                startActivity(intent);
                break;
            // Shows the list for the current title again, using mode 3 rather than the mode 0 used
            // on startup.
            case R.id.own:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 3, 0, user).execute();
                actionBar.setTitle(title);
                break;
            case R.id.wall://Стена
                new Audio(context, slidingDrawer, progressBar, listView, textView, 4, 0, user).execute();
                actionBar.setTitle("Стена: " + title);
                break;
            case R.id.downloaded://Загруженные
                new Audio(context, slidingDrawer, progressBar, listView, textView, 2, 0, user).execute();
                actionBar.setTitle("Загруженные");
                break;
            case R.id.recommendations://Рекомендации
                new Audio(context, slidingDrawer, progressBar, listView, textView, 1, 0, user).execute();
                actionBar.setTitle("Рекомендации");
                break;

            // Popular genres use modes 20 through 42, not in menu order. For example, Alternative
            // uses 41 and Electropop uses 42.
            case R.id.popular_all://Популярные
                new Audio(context, slidingDrawer, progressBar, listView, textView, 20, 0, user).execute();
                actionBar.setTitle("Популярные");
                break;

            case R.id.popular_rock://Rock
                new Audio(context, slidingDrawer, progressBar, listView, textView, 21, 0, user).execute();
                actionBar.setTitle("Популярные: Rock");
                break;

            case R.id.popular_pop://Pop
                new Audio(context, slidingDrawer, progressBar, listView, textView, 22, 0, user).execute();
                actionBar.setTitle("Популярные: Pop");
                break;

            case R.id.popular_rap://Rap & Hip-Hop
                new Audio(context, slidingDrawer, progressBar, listView, textView, 23, 0, user).execute();
                actionBar.setTitle("Популярные: Rap & Hip-Hop");
                break;

            case R.id.popular_easy_listening://Easy Listening
                new Audio(context, slidingDrawer, progressBar, listView, textView, 24, 0, user).execute();
                actionBar.setTitle("Популярные: Easy Listening");
                break;

            case R.id.popular_dance://Dance & House
                new Audio(context, slidingDrawer, progressBar, listView, textView, 25, 0, user).execute();
                actionBar.setTitle("Популярные: Dance & House");
                break;

            case R.id.popular_instrumental://Instrumental
                new Audio(context, slidingDrawer, progressBar, listView, textView, 26, 0, user).execute();
                actionBar.setTitle("Популярные: Instrumental");
                break;

            case R.id.popular_metal://Metal
                new Audio(context, slidingDrawer, progressBar, listView, textView, 27, 0, user).execute();
                actionBar.setTitle("Популярные: Metal");
                break;

            case R.id.popular_alternative://Alternative
                new Audio(context, slidingDrawer, progressBar, listView, textView, 41, 0, user).execute();
                actionBar.setTitle("Популярные: Alternative");
                break;

            case R.id.popular_dubstep://Dubstep
                new Audio(context, slidingDrawer, progressBar, listView, textView, 28, 0, user).execute();
                actionBar.setTitle("Популярные: Dubstep");
                break;

            case R.id.popular_jazz://Jazz & Blues
                new Audio(context, slidingDrawer, progressBar, listView, textView, 29, 0, user).execute();
                actionBar.setTitle("Популярные: Jazz & Blues");
                break;

            case R.id.popular_drum_and_bass://Drum & Bass
                new Audio(context, slidingDrawer, progressBar, listView, textView, 30, 0, user).execute();
                actionBar.setTitle("Популярные: Drum & Bass");
                break;

            case R.id.popular_trance://Trance
                new Audio(context, slidingDrawer, progressBar, listView, textView, 31, 0, user).execute();
                actionBar.setTitle("Популярные: Trance");
                break;

            case R.id.popular_chanson://Chanson
                new Audio(context, slidingDrawer, progressBar, listView, textView, 32, 0, user).execute();
                actionBar.setTitle("Популярные: Chanson");
                break;

            case R.id.popular_ethnic://Ethnic
                new Audio(context, slidingDrawer, progressBar, listView, textView, 33, 0, user).execute();
                actionBar.setTitle("Популярные: Ethnic");
                break;

            case R.id.popular_acoustic://Acoustic & Vocal
                new Audio(context, slidingDrawer, progressBar, listView, textView, 34, 0, user).execute();
                actionBar.setTitle("Популярные: Acoustic & Vocal");
                break;

            case R.id.popular_reggae://Reggae
                new Audio(context, slidingDrawer, progressBar, listView, textView, 35, 0, user).execute();
                actionBar.setTitle("Популярные: Reggae");
                break;

            case R.id.popular_classical://Classical
                new Audio(context, slidingDrawer, progressBar, listView, textView, 36, 0, user).execute();
                actionBar.setTitle("Популярные: Classical");
                break;

            case R.id.popular_indie_pop://Indie Pop
                new Audio(context, slidingDrawer, progressBar, listView, textView, 37, 0, user).execute();
                actionBar.setTitle("Популярные: Indie Pop");
                break;

            case R.id.popular_other://Другое
                new Audio(context, slidingDrawer, progressBar, listView, textView, 38, 0, user).execute();
                actionBar.setTitle("Популярные: Прочее");
                break;

            case R.id.popular_speech://Speech
                new Audio(context, slidingDrawer, progressBar, listView, textView, 39, 0, user).execute();
                actionBar.setTitle("Популярные: Speech");
                break;

            case R.id.popular_electropop://Electropop & Disco
                new Audio(context, slidingDrawer, progressBar, listView, textView, 42, 0, user).execute();
                actionBar.setTitle("Популярные: Electropop & Disco");
                break;

            // context is this activity, so the cast always succeeds and this activity finishes.
            case R.id.exit:
                ((MyActivity) context).finish();
                break;

            case R.id.menu_out:
                // commit writes the cleared flag synchronously before VKLogin starts, so any later
                // onCreate of this activity takes the LoginActivity path.
                getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("login", false).commit();
                startActivity(new Intent(context, VKLogin.class));
                break;

            case android.R.id.home:
                // app icon in action bar clicked; go back.
                onBackPressed();
                break;

            default:
                break;
        }
        // Every case, including the handled ones, returns the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created and loaded only on the logged-in path of onCreate, and null otherwise.
     */
    private InterstitialAd interstitial = null;
    public void displayInterstitial() {
        // If the interstitial is loaded, show it.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }


    /**
     * Null until the logged-in path of onCreate creates it, which is why the three lifecycle
     * methods below check for null.
     */
    private AdView adView = null;

    @Override
    public void onPause() {
        // The banner pauses before the activity does, resumes after it, and is destroyed before
        // the activity's own teardown.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop. Both run even on the not-logged-in path, where
        // no screen view is sent.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


}
