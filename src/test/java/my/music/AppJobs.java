/*
 * Drives whole-app scenarios through Robolectric. Each test signs in by writing the preferences as
 * VKLogin does, then launches or opens activities, picks menu items and taps rows, and checks
 * titles, rows, the player, toasts and stored settings. The class is abstract: each app's subclass
 * fills the view and menu ids in its constructor, so the same tests run against every app's
 * layout. They build on RunningApp's launch, open, next, await, title and rows, and downloads go
 * into a temporary folder that is set before each test.
 */
package my.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What a user does in each app, through the app's MyActivity and PageActivity as Android joins them.
 * Each app's test names its activities, views and menu items.
 */
public abstract class AppJobs extends RunningApp {
    /**
     * The owner's three tracks in list order. tap with row 0, 1 or 2 picks them in this order.
     */
    static final List<String> OWN = asList("Северный ветер — Дорога домой", "Blue Lanterns — Night Drive", "Тихие клавиши — Осенний вальс");

    /**
     * The main activity of the app under test. Friend and group pages open as this same class.
     */
    protected Class<? extends Activity> myActivity;
    /** Views of the list layout. */
    protected int list, empty, drawer, banner;
    /** MyActivity's menu: the search, the item titled with the page's name, and one per list or screen. */
    protected int search, page, own, wall, recommendations, downloaded, popular, rock, friends, groups, settings, logout, exit;
    /** PageActivity's menu: the filter. */
    protected int filter;

    /**
     * A fresh folder for each test, removed afterwards, so downloads never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void downloadIntoTemporaryFolder() {
        // With "folder" stored, Audio.folder returns this path instead of the shared music folder,
        // so every download and the Downloaded list in a test use it.
        prefs().edit().putString("folder", folder.getRoot().getPath()).commit();
    }

    /** Signed in as the stand-in's user, as VKLogin stores it. */
    private static void storeSignIn(String token) {
        // The same three keys VKLogin writes after the redirect, so the app starts as if signed in
        // with this token.
        prefs().edit().putString("token", token).putInt("id", 100).putBoolean("login", true).commit();
    }

    /** Signed in, the app started. */
    private Activity signedIn() throws Exception {
        storeSignIn("token-of-100");
        return launch();
    }

    /** The track list of another owner, as PageActivity opens it. */
    private Activity pageOf(int owner, String name) throws Exception {
        storeSignIn("token-of-100");
        // The id and name extras are what a friend or group row puts on the intent it starts, as
        // groups_tapOneForItsTracks checks for id.
        return open(new Intent(RuntimeEnvironment.getApplication(), myActivity).putExtra("id", owner).putExtra("name", name));
    }

    private static Menu menu(Activity activity) {
        // The menu items live in the AppCompat action bar's Toolbar, so they are read from there.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks the menu item as the user does, and waits for what it loads. */
    private static void pick(Activity activity, int item) throws Exception {
        // performIdentifierAction runs the item as a tap would, then await waits for whatever it
        // loads.
        menu(activity).performIdentifierAction(item, 0);
        await(activity);
    }

    private static SearchView searchView(Activity activity, int item) {
        return (SearchView) MenuItemCompat.getActionView(menu(activity).findItem(item));
    }

    /**
     * performItemClick reaches the list's OnItemClickListener. Audio's listener ignores the view,
     * so null is passed.
     */
    private Activity tap(Activity activity, int row) {
        ((ListView) activity.findViewById(list)).performItemClick(null, row, row);
        return activity;
    }

    private static void awaitToast(String text) throws Exception {
        // Downloads finish on a background task, so the test waits until the latest toast shows
        // this text.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startSignedOut_opensSignIn() throws Exception {
        launch();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The page address comes from the auth_url setting rather than VK.AUTH_URL, so it starts
        // with the test server's address.
        assertTrue(shadowOf(views(open(login).getWindow().getDecorView(), android.webkit.WebView.class).get(0))
                .getLastLoadedUrl().startsWith(server.address() + "authorize?"));
    }

    @Test
    public void signIn_storesTokenAndShowsOwnTracks() throws Exception {
        launch();
        Activity login = open(next());
        Intent main = signIn(login);
        assertEquals("token-of-100", prefs().getString("token", null));
        assertEquals(100, prefs().getInt("id", 0));
        assertTrue(prefs().getBoolean("login", false));
        assertTrue(login.isFinishing());
        // These are the flags VKLogin adds, so the main screen replaces the sign-in task instead
        // of stacking on top of it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        Activity tracks = open(main);
        assertEquals("Мои аудиозаписи", title(tracks));
        assertEquals(OWN, rows(tracks));
    }

    @Test
    public void ownTracks_fromTheMenuAfterAnotherList() throws Exception {
        Activity main = signedIn();
        pick(main, wall);
        pick(main, own);
        assertEquals("Мои аудиозаписи", title(main));
        assertEquals(OWN, rows(main));
    }

    @Test
    public void play_showsTrackInDrawer_pauseAndPlayAgain() throws Exception {
        Activity main = tap(signedIn(), 1);
        SlidingDrawer player = (SlidingDrawer) main.findViewById(drawer);
        assertEquals("Blue Lanterns — Night Drive", "" + ((TextView) player.getHandle()).getText());
        // Playback starts only in the prepared callback, so the test waits for it.
        await(() -> Audio.player.isPlaying());
        // Row 1 of OWN plays from the address the API gave for it.
        assertEquals(DataSource.toDataSource(server.address() + "audio/2.mp3"), shadowOf(Audio.player).getDataSource());
        Button play = (Button) player.getContent().findViewWithTag("play");
        play.performClick();
        assertFalse(Audio.player.isPlaying());
        assertEquals("Играть", "" + play.getText());
        play.performClick();
        assertTrue(Audio.player.isPlaying());
    }

    @Test
    public void download_thenDownloadedListsAndPlaysIt() throws Exception {
        Activity main = tap(signedIn(), 0);
        ((SlidingDrawer) main.findViewById(drawer)).getContent().findViewWithTag("download").performClick();
        awaitToast("Загружено: Северный ветер — Дорога домой");
        File file = new File(folder.getRoot(), "Северный ветер — Дорога домой.mp3");
        // The saved bytes equal the body served for the track, which here is its name in UTF-8.
        assertEquals("Северный ветер — Дорога домой", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        pick(main, downloaded);
        assertEquals("Загруженные", title(main));
        assertEquals(asList("Северный ветер — Дорога домой"), rows(main));
        tap(main, 0);
        // A downloaded row plays from its file path, not from a URL.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(Audio.player).getDataSource());
    }

    @Test
    public void recommendations_listed() throws Exception {
        Activity main = signedIn();
        pick(main, recommendations);
        assertEquals("Рекомендации", title(main));
        assertEquals(asList("Red Harbor — Storm Coming", "Sunny Days — Summer Pop", "Iron Fields — Heavy Rain", "Red Harbor — Lighthouse"), rows(main));
    }

    @Test
    public void wall_listsTheAudioOfThePosts() throws Exception {
        Activity main = signedIn();
        pick(main, wall);
        assertEquals("Стена: Мои аудиозаписи", title(main));
        assertEquals(asList("Red Harbor — Storm Coming", "Mila Ray — Late Jazz"), rows(main));
    }

    @Test
    public void popular_allAndEachGenre_titledAsItsItem() throws Exception {
        Activity main = signedIn();
        Menu genres = null;
        for (int i = 0; i < menu(main).size(); i++) {
            if (menu(main).getItem(i).hasSubMenu() && menu(main).getItem(i).getSubMenu().findItem(popular) != null) {
                genres = menu(main).getItem(i).getSubMenu();
            }
        }
        // The submenu holding the popular item must offer 22 entries, and picking each must set
        // the title to that entry's own title.
        assertEquals(22, genres.size());
        for (int i = 0; i < genres.size(); i++) {
            pick(main, genres.getItem(i).getItemId());
            assertEquals("" + genres.getItem(i).getTitle(), title(main));
        }
        pick(main, popular);
        // All genres give 10 rows, and rock gives exactly the four tracks listed.
        assertEquals(10, rows(main).size());
        pick(main, rock);
        assertEquals(asList("Северный ветер — Дорога домой", "Red Harbor — Storm Coming", "Iron Fields — Heavy Rain", "Red Harbor — Lighthouse"), rows(main));
    }

    @Test
    public void search_listsTheMatches() throws Exception {
        Activity main = signedIn();
        // Submitting with true fires the search as the keyboard's search key would. Audio mode 5
        // then posts q=red.
        searchView(main, search).setQuery("red", true);
        await(main);
        assertEquals("Поиск: red", title(main));
        assertEquals(asList("Red Harbor — Storm Coming", "Red Harbor — Lighthouse"), rows(main));
    }

    @Test
    public void friends_tapOneForTheirTracks() throws Exception {
        pick(signedIn(), friends);
        Activity page = open(next());
        assertEquals("Друзья", title(page));
        assertEquals(asList("Анна Смирнова", "Пётр Иванов", "Мария Кузнецова"), rows(page));
        tap(page, 0);
        Activity friend = open(next());
        assertEquals(myActivity, friend.getClass());
        assertEquals("Анна Смирнова", title(friend));
        assertEquals("Анна Смирнова", "" + menu(friend).findItem(this.page).getTitle());
        // A friend's page shows the Up arrow. upOnAnothersPage_goesBack checks that Up finishes
        // the page.
        assertTrue((((AppCompatActivity) friend).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(asList("Red Harbor — Storm Coming", "Sunny Days — Summer Pop"), rows(friend));
    }

    @Test
    public void groups_tapOneForItsTracks() throws Exception {
        pick(signedIn(), groups);
        Activity page = open(next());
        assertEquals("Группы", title(page));
        assertEquals(asList("Рок-клуб", "Джаз по пятницам", "Тихий клуб"), rows(page));
        tap(page, 0);
        Intent group = next();
        // Group rows open with a negative id, as VK uses negative owner ids for groups, so the
        // first group is -200.
        assertEquals(-200, group.getIntExtra("id", 0));
        assertEquals(asList("Iron Fields — Heavy Rain", "Red Harbor — Lighthouse"), rows(open(group)));
    }

    @Test
    public void filterAsYouType_noMatchShowsEmptyText() throws Exception {
        pick(signedIn(), groups);
        Activity page = open(next());
        // false filters as the user types without submitting. The match ignores case, so "КЛУБ"
        // keeps the two names that contain "клуб".
        searchView(page, filter).setQuery("КЛУБ", false);
        assertEquals(asList("Рок-клуб", "Тихий клуб"), rows(page));
        tap(page, 1);
        // Row 1 of the filtered list is the third group, -202, which shows that taps map through
        // the filter rather than the full list.
        assertEquals(-202, next().getIntExtra("id", 0));
        searchView(page, filter).setQuery("zzz", false);
        // No match hides the list and shows the empty text, just as Audio does for an empty
        // answer.
        assertEquals(View.GONE, page.findViewById(list).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(empty).getVisibility());
    }

    @Test
    public void settings_downloadFolderIsUsed() throws Exception {
        Activity main = signedIn();
        pick(main, settings);
        PreferenceActivity settings = open(next());
        File other = folder.newFolder("other");
        ((EditTextPreference) settings.findPreference("folder")).setText(other.getPath());
        tap(main, 2);
        ((SlidingDrawer) main.findViewById(drawer)).getContent().findViewWithTag("download").performClick();
        awaitToast("Загружено: Тихие клавиши — Осенний вальс");
        assertTrue(new File(other, "Тихие клавиши — Осенний вальс.mp3").exists());
    }

    @Test
    public void signOut_clearsLoginAndOpensSignIn() throws Exception {
        // Sign-out must clear the login flag and start VKLogin itself.
        pick(signedIn(), logout);
        assertFalse(prefs().getBoolean("login", true));
        assertEquals(VKLogin.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void exit_finishes() throws Exception {
        Activity main = signedIn();
        pick(main, exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void upOnAnothersPage_goesBack() throws Exception {
        Activity group = pageOf(-201, "Джаз по пятницам");
        shadowOf(group).clickMenuItem(android.R.id.home);
        assertTrue(group.isFinishing());
    }

    @Test
    public void apiErrorShowsItsMessage_emptyAnswerShowsEmptyText() throws Exception {
        // A token the API rejects produces error 5. Audio publishes it to VK.error as a toast and
        // then shows the empty text.
        storeSignIn("expired");
        Activity main = launch();
        assertEquals("User authorization failed: invalid access_token.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(empty).getVisibility());

        // Group -202 has no tracks, so an empty answer shows only the empty text.
        Activity quiet = pageOf(-202, "Тихий клуб");
        assertEquals(View.VISIBLE, quiet.findViewById(empty).getVisibility());
        assertEquals(View.GONE, quiet.findViewById(list).getVisibility());
    }

    @Test
    public void bannerPlaced_screenViewSent() throws Exception {
        Activity main = signedIn();
        pick(main, friends);
        for (Activity screen : asList(main, open(next()))) {
            View adView = ((ViewGroup) screen.findViewById(banner)).getChildAt(0);
            assertTrue(adView instanceof AdView);
            // Each screen's banner holds an AdView with an AdMob unit id set.
            assertTrue(((AdView) adView).getAdUnitId().startsWith("ca-app-pub-"));
        }
        // The first hit of the app tracker must carry MyActivity under &cd, the screen-name field
        // of a screen view.
        assertEquals("MyActivity", ((Analytics) main.getApplication()).getTracker(Analytics.TrackerName.APP_TRACKER)
                .hits.get(0).get("&cd"));
    }
}
