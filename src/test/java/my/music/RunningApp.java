/*
 * Base class for Robolectric tests that drive the app's activities against a local VkServer.
 * Before each test a new server starts on a free port, the app's "app" preferences point api_url
 * and auth_url at it, every media source reports a fixed length, and the static Audio state is
 * cleared; after each test the server stops. A test launches the launcher activity, then follows
 * each intent an activity starts through next() and open(), and open() returns only once no
 * ProgressBar shows. signIn completes the WebView login by reading the sign-in page's redirect
 * itself. The remaining helpers read titles and list rows by searching the view tree.
 */
package my.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import vkstandin.VkServer;

/**
 * Runs the module's app under Robolectric against the VK stand-in on this machine, the way Android
 * joins its screens: the launcher intent first, then each intent an activity starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    /**
     * Created anew before each test and stopped after it, so no port or request state carries over
     * between tests.
     */
    protected VkServer server;

    @Before
    public void pointAppAtStandIn() throws Exception {
        // Port 0 lets the system pick a free loopback port, so address() differs per run and the
        // preference URLs can only be written once the server is up.
        server = new VkServer(0);
        prefs().edit()
                .putString("api_url", server.address() + "method/")
                .putString("auth_url", server.address() + "authorize")
                .commit();
        // Any data source given to a shadowed MediaPlayer reports 180000 ms of duration and no
        // preparation delay, so playback works without real audio files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // A new activity does not reset these static fields, so clearing them keeps one test's
        // player and current track from leaking into the next.
        Audio.player = null;
        Audio.playing = null;
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        // The app and the tests must agree on this "app" preferences file for the URLs written
        // above to take effect.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * Starts the app as the launcher does.
     */
    protected static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the entry activity from the manifest, so tests follow whatever screen the app
        // declares rather than naming a class.
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * The next intent an activity started.
     */
    protected static Intent next() {
        // Each call takes the intent off the shadow's queue, so a second call gives the next
        // started activity, or null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Creates and shows the intent's activity, and waits until it has loaded.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        // The intent must carry an explicit component naming the activity class, since the class
        // is loaded from that name.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before await looks for progress bars.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        await(activity);
        return activity;
    }

    /**
     * Does the WebView's part of signing in: fetches the page VKLogin loaded and hands the
     * redirect to its WebViewClient. Returns the intent that VKLogin starts.
     */
    protected static Intent signIn(Activity login) throws Exception {
        // The first WebView anywhere in the login screen's view tree.
        WebView webView = views(login.getWindow().getDecorView(), WebView.class).get(0);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // With redirects off, the page's 302 stays readable, and its Location
        // (redirect_uri#access_token=...&expires_in=86400&user_id=...) is the URL the WebView
        // would have gone to next.
        page.setInstanceFollowRedirects(false);
        // Robolectric's WebView loads no pages, so the client is handed the redirect by hand, as a
        // real WebView would report it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page.getHeaderField("Location"), null);
        // Null if the client started no activity on seeing the token.
        return next();
    }

    /**
     * Runs the main looper, frames included, until the condition holds, for at most ten seconds.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 5 ms of wall time but advances the looper clock by 20 ms, so the 10 s
        // budget lets delayed callbacks of up to about 40 s of app time run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // Fails instead of returning, so a test never goes on with an unmet condition.
        fail("still waiting after 10 s");
    }

    /**
     * Waits until no progress bar of the activity shows: its lists are loaded.
     */
    protected static void await(Activity activity) throws InterruptedException {
        // Also true when the activity has no ProgressBar at all, so such screens return after the
        // first pass.
        await(() -> views(activity.getWindow().getDecorView(), ProgressBar.class).stream()
                .noneMatch(bar -> bar.getVisibility() == View.VISIBLE));
    }

    protected static String title(Activity activity) {
        // The activity must be an AppCompatActivity with a support action bar; concatenation turns
        // a null title into "null" rather than throwing.
        return "" + ((AppCompatActivity) activity).getSupportActionBar().getTitle();
    }

    /**
     * The rows of the activity's list, none while the list is hidden.
     */
    protected static List<String> rows(Activity activity) {
        // Uses the first ListView in the tree; get(0) throws if the screen has none.
        return rows(views(activity.getWindow().getDecorView(), ListView.class).get(0));
    }

    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // The loop condition yields no rows while the list or any ancestor is not shown, or it has
        // no adapter yet.
        for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add("" + list.getAdapter().getItem(i));
        }
        return rows;
    }

    protected static <V extends View> List<V> views(View view, Class<V> type) {
        List<V> found = new ArrayList<V>();
        // Depth-first with the parent before its children, so results come in view-tree order and
        // the root itself can match.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
