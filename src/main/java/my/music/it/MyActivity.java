/*
 * Shows an audio list for one owner: either the user stored in the "app" preferences, or an owner
 * passed in through the "id" and "name" extras. The action bar menu and search box switch what the
 * list shows. When the stored "login" flag is false, onCreate only starts LoginActivity; otherwise
 * it sets the title, starts an Audio task with mode 0, and sets up analytics, a banner and an
 * interstitial. Each later list change builds a new Audio task over the same views with a mode
 * number and the current user, then retitles the action bar. The ad objects exist only after the
 * logged-in branch, so the lifecycle callbacks and displayInterstitial check them for null.
 */
package my.music.it;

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
    Context context;
    SharedPreferences share;
    ListView listView;
    ProgressBar progressBar;
    /**
     * Owner passed to every Audio task in this activity. It is 0 until it is read from preferences
     * or extras.
     */
    int user = 0;
    SlidingDrawer slidingDrawer;
    TextView textView;
    ActionBar actionBar;
    /**
     * Title for the starting list; the "name" extra replaces it when extras are present. The menu
     * handlers never change this field, so submenu4, the wall title and submenu10 keep using the
     * owner name set in onCreate.
     */
    String title = "Мои аудиозаписи";
    /**
     * Read only in onCreate, to decide whether the Up arrow is shown.
     */
    boolean myUser = false;
    /**
     * Both ad fields stay null when the login branch runs, because they are created only in the
     * logged-in branch of onCreate.
     */
    private InterstitialAd interstitial = null;
    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        actionBar = getSupportActionBar();

        share = getSharedPreferences("app", Context.MODE_PRIVATE);
        // Default user from the stored "id". Extras, when present, overwrite it below.
        user = share.getInt("id", 0);

        context = MyActivity.this;
        listView = (ListView) findViewById(R.id.listView5);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        slidingDrawer = (SlidingDrawer) findViewById(R.id.SlidingDrawer);
        textView = (TextView) findViewById(R.id.textView);

        // On this path the activity is not finished. It stays open with no list task, no analytics
        // hit and no ads created.
        if (!share.getBoolean("login", false)) {
            startActivity(new Intent(context, LoginActivity.class));
        } else {
            // Extras come from a PageActivity item click, which puts the friend id or the negated
            // group id plus its display name. For example, a group with id 123 arrives as user
            // -123, so myUser comes out false.
            Bundle b = getIntent().getExtras();
            if (b != null) {
                user = b.getInt("id", 0);
                title = b.getString("name");
            }
            // The stored "id" is what is compared here. A viewed friend or group gets the Up
            // arrow.
            myUser = share.getInt("id", 0) == user;

            actionBar.setTitle(title);
            if (!myUser) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Mode 0 is the starting list. The menu handlers below pass other mode numbers
            // together with the same views and user.
            new Audio(context, slidingDrawer, progressBar, listView, textView, 0, 0, user).execute();

            // The cast requires the application object to be an Analytics instance; one
            // screen-view hit is sent per logged-in onCreate.
            Tracker t = ((Analytics) getApplication()).getTracker(Analytics.TrackerName.APP_TRACKER);
            t.setScreenName("MyActivity");
            t.send(new HitBuilders.AppViewBuilder().build());

            // Создание баннера
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.banner2));
            adView.setAdSize(AdSize.BANNER);
            // Добавление макета
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.banner2);
            // The banner goes into the R.id.banner2 container before its ad is requested.
            layout.addView(adView);
            // Загрузка adView с объявлением
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Создание состояния перехода
            interstitial = new InterstitialAd(this);
            // Задать идентификатор состояния перехода
            interstitial.setAdUnitId(getString(R.string.myactivity));
            // Создание объявления
            AdRequest adRequest1 = new AdRequest.Builder().build();
            // Начало загрузки состояния перехода
            interstitial.loadAd(adRequest1);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        // The menu item shows the owner title from onCreate, not the current action bar title.
        MenuItem submenu4 = menu.findItem(R.id.submenu4);
        submenu4.setTitle(title);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint("Поиск");
        // Only a submitted query acts. Text changes return false and do nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A search is Audio mode 5 for the same user, with the query given through setQ.
                Audio audio = new Audio(context, slidingDrawer, progressBar, listView, textView, 5,0, user);
                audio.setQ(s);
                audio.execute();
                actionBar.setTitle("Поиск: "+ s);
                // This is a no-op until the interstitial has loaded.
                displayInterstitial();
                // Returning false lets SearchView carry out its own default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        return true;
    }

    /**
     * List items start a fresh Audio task with a mode number and retitle the action bar; the other
     * items open activities, log out or close this screen. Every case falls through to the
     * superclass call after the switch, and its result is what gets returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.submenu2:
                Intent intent2 = new Intent(context, SettingsActivity.class);
                startActivity(intent2);
                break;
            case R.id.submenu3:
                ((MyActivity)context).finish();
                break;
            case R.id.submenu1:
                // Clearing the flag before VKLogin opens means the next onCreate here goes to
                // LoginActivity until the flag is set again. This local share shadows the field
                // but reads the same "app" file.
                SharedPreferences share = getSharedPreferences("app", Context.MODE_PRIVATE);
                share.edit().putBoolean("login", false).commit();

                Intent intent = new Intent(context, VKLogin.class);
                startActivity(intent);
                break;
            case R.id.submenu5:
                // The friends=true extra makes PageActivity list friends. submenu6 below passes no
                // extras, so it lists groups.
                Bundle b5 = new Bundle();
                b5.putBoolean("friends", true);
                startActivity(new Intent(context, PageActivity.class).putExtras(b5));
                break;
            case R.id.submenu6:
                startActivity(new Intent(context, PageActivity.class));
                break;
            case R.id.submenu8:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 1, 0, user).execute();
                actionBar.setTitle("Рекомендации");
                break;
            case R.id.submenu9:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 2, 0, user).execute();
                actionBar.setTitle("Загруженные");
                break;
            // The wall (mode 4) and submenu10 (mode 3) use the title field, which holds the owner
            // name from the extras or the default title.
            case R.id.submenu11:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 4, 0, user).execute();
                actionBar.setTitle("Стена: "+ title);
                break;
            case R.id.submenu10:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 3, 0, user).execute();
                actionBar.setTitle(title);
                break;
            case android.R.id.home:
                // The Up arrow is shown only for another owner, and it behaves like Back.
                onBackPressed();
                break;
            // submenu12 through submenu33 send popular-list modes 20 to 42, each with a matching
            // title. The mode numbers do not follow menu order: for example, submenu20 sends 41
            // and submenu33 sends 38. Check each case's number against its title when editing.
            case R.id.submenu12:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 20, 0, user).execute();
                actionBar.setTitle("Популярные");
                break;
            case R.id.submenu13:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 21, 0, user).execute();
                actionBar.setTitle("Популярные: Rock");
                break;
            case R.id.submenu14:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 22, 0, user).execute();
                actionBar.setTitle("Популярные: Pop");
                break;
            case R.id.submenu15:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 23, 0, user).execute();
                actionBar.setTitle("Популярные: Rap & Hip-Hop");
                break;
            case R.id.submenu16:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 24, 0, user).execute();
                actionBar.setTitle("Популярные: Easy Listening");
                break;
            case R.id.submenu17:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 25, 0, user).execute();
                actionBar.setTitle("Популярные: Dance & House");
                break;
            case R.id.submenu18:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 26, 0, user).execute();
                actionBar.setTitle("Популярные: Instrumental");
                break;
            case R.id.submenu19:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 27, 0, user).execute();
                actionBar.setTitle("Популярные: Metal");
                break;
            case R.id.submenu20:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 41, 0, user).execute();
                actionBar.setTitle("Популярные: Alternative");
                break;
            case R.id.submenu21:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 28, 0, user).execute();
                actionBar.setTitle("Популярные: Dubstep");
                break;
            case R.id.submenu22:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 29, 0, user).execute();
                actionBar.setTitle("Популярные: Jazz & Blues");
                break;
            case R.id.submenu23:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 30, 0, user).execute();
                actionBar.setTitle("Популярные: Drum & Bass");
                break;
            case R.id.submenu24:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 31, 0, user).execute();
                actionBar.setTitle("Популярные: Trance");
                break;
            case R.id.submenu25:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 32, 0, user).execute();
                actionBar.setTitle("Популярные: Chanson");
                break;
            case R.id.submenu26:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 33, 0, user).execute();
                actionBar.setTitle("Популярные: Ethnic");
                break;
            case R.id.submenu27:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 34, 0, user).execute();
                actionBar.setTitle("Популярные: Acoustic & Vocal");
                break;
            case R.id.submenu28:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 35, 0, user).execute();
                actionBar.setTitle("Популярные: Reggae");
                break;
            case R.id.submenu29:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 36, 0, user).execute();
                actionBar.setTitle("Популярные: Classical");
                break;
            case R.id.submenu30:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 37, 0, user).execute();
                actionBar.setTitle("Популярные: Indie Pop");
                break;
            case R.id.submenu31:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 39, 0, user).execute();
                actionBar.setTitle("Популярные: Speech");
                break;
            case R.id.submenu32:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 42, 0, user).execute();
                actionBar.setTitle("Популярные: Electropop & Disco");
                break;
            case R.id.submenu33:
                new Audio(context, slidingDrawer, progressBar, listView, textView, 38, 0, user).execute();
                actionBar.setTitle("Популярные: Прочее");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Safe to call at any time. It does nothing when the interstitial was never created or has not
     * finished loading.
     */
    public void displayInterstitial() {
        // Если состояние перехода загружено, отобразить его
        if (interstitial != null && interstitial.isLoaded())
            interstitial.show();
    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass call and resumed after it. The null checks cover
        // the login branch, where no banner exists.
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
        // The start and stop reports are paired in onStart and onStop. They run on the login
        // branch too, since they do not depend on the ad or tracker setup.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
