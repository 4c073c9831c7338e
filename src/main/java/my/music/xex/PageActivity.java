/*
 * Lists the user's friends or groups, chosen by the "friends" extra, and opens MyActivity for the
 * entry picked. onCreate starts the inner page task. That task hides the list and text view, calls
 * VK.api with friends.get or groups.get on a background thread, and fills the parallel pages and
 * owner_ids lists, so a list position selects both a name and an id. The search box filters those
 * lists as the user types. The interstitial is tried on empty results, parse errors, failed
 * requests and search submits.
 */
package my.music.xex;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anti.dolsr.app.R;
import my.music.*;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageActivity extends ActionBarActivity {

    Context context;

    /**
     * Set once from the extras; chooses the method name, the request parameters, how names are
     * built and whether ids are negated.
     */
    boolean friends;

    ListView listView;
    ProgressBar progressBar;
    TextView textView;

    /**
     * The field has the same name as its type, so VK.api and VK.error below are called on this
     * instance.
     */
    VK VK;

    /**
     * Parallel lists: pages.get(i) is the shown name and owner_ids.get(i) is the id passed to
     * MyActivity.
     */
    ArrayList<String> pages = new ArrayList<String>();
    ArrayList<Integer> owner_ids = new ArrayList<Integer>();

    private AdView adView;

    private InterstitialAd interstitial = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my);

        context = this;

        VK = new VK(context);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        // No extras, as sent by the groups menu item, means groups.
        friends = extras == null ? false : extras.getBoolean("friends", false);

        actionBar.setTitle(friends ? "Друзья" : "Группы");

        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        textView = (TextView) findViewById(R.id.textView);

        // The flag is the task's only parameter and is read there as params[0].
        new page().execute(friends);

        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_page));
        adView.setAdSize(AdSize.BANNER);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        relativeLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        interstitial = new InterstitialAd(this);

        interstitial.setAdUnitId(getString(R.string.interstitial_page));

        AdRequest adRequest1 = new AdRequest.Builder().build();

        interstitial.loadAd(adRequest1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.page, menu);

        MenuItem menuItem = menu.findItem(R.id.page_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);

        searchView.setQueryHint("Поиск");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                try {
                    displayInterstitial();
                } catch (Exception e) {
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // While nothing is loaded, typing only tries the interstitial and leaves the list
                // alone.
                if (pages == null)
                    try {
                        displayInterstitial();
                    } catch (Exception e) {

                    }
                else if (pages.size() == 0)
                    try {
                        displayInterstitial();
                    } catch (Exception e) {

                    }
                else {
                    // filter the loaded list by a case-insensitive substring match
                    final ArrayList<String> _pages = new ArrayList<String>();
                    // Filtered copies are final so the click listener below can read them; each
                    // keeps a name and its id at the same index.
                    final ArrayList<Integer> _owner_ids = new ArrayList<Integer>();

                    for (int i = 0; i < pages.size(); i++) {
                        String name = pages.get(i).toLowerCase();

                        String q = "" + query;
                        q = q.toLowerCase();

                        // lastIndexOf returns -1 only when q is absent, so any occurrence keeps
                        // the entry and an empty query keeps all. Example: "Rock" against "Classic
                        // Rock Band" becomes "rock" in "classic rock band", found at 8.
                        int position = name.lastIndexOf(q);

                        if (position > -1) {
                            _pages.add(pages.get(i));
                            _owner_ids.add(owner_ids.get(i));
                        }
                    }

                    // No match hides the list, shows the text view and tries the interstitial.
                    if (_pages.size() == 0) {
                        listView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);

                        try {
                            displayInterstitial();
                        } catch (Exception e) {
                        }

                    } else {
                        listView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);

                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                                android.R.layout.simple_list_item_1, _pages.toArray(new String[0]));

                        listView.setAdapter(arrayAdapter);

                        // The listener is replaced so clicks index into the filtered lists;
                        // clearing the query rebuilds from the full lists, since an empty query
                        // matches every name.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                Bundle bundle = new Bundle();
                                bundle.putInt("id", _owner_ids.get(position));
                                bundle.putString("name", _pages.get(position));

                                startActivity(new Intent(context, MyActivity.class).putExtras(bundle));
                            }
                        });
                    }
                }

                // Returning false lets the SearchView apply its default handling of the change.
                return false;
            }

        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up is always enabled here, so home goes back and is consumed; other items go to super.
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();

                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    public void displayInterstitial() {
        if (interstitial != null)
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
    }

    @Override
    public void onPause() {
        // adView is assigned unconditionally in onCreate, so these lifecycle calls need no null
        // check.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Runs the friends or groups request off the UI thread; a VKException is passed through
     * publishProgress so VK.error runs on the UI thread.
     */
    class page extends AsyncTask<Boolean, VKException, JSONArray> {

        @Override
        protected void onPreExecute() {
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(VKException... values) {

            // doInBackground publishes a single exception per call, so values[0] is the one to
            // report.
            VKException exception = values[0];

            try {
                displayInterstitial();
            } catch (Exception e) {
            }

            VK.error(exception);
        }

        @Override
        protected JSONArray doInBackground(Boolean... params) {

            List<NameValuePair> post = new ArrayList<NameValuePair>();

            try {

                // Friends requests send fields and order; groups requests send extended and a
                // count of 1000.
                if (params[0]) {
                    post.add(new BasicNameValuePair("fields", "1"));
                    post.add(new BasicNameValuePair("order", "hints"));
                } else {
                    post.add(new BasicNameValuePair("extended", "1"));
                    post.add(new BasicNameValuePair("count", "1000"));
                }

                JSONObject jsonObject = VK.api(params[0] ? "friends.get" : "groups.get", post);

                // The entries sit under response.items; any other exception, such as a missing
                // key, is swallowed by the generic catch and the method returns null.
                return jsonObject.getJSONObject("response").getJSONArray("items");

            } catch (VKException c) {
                // publishProgress hands the error to onProgressUpdate; the method still falls
                // through and returns null.
                publishProgress(c);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            progressBar.setVisibility(View.GONE);

            // Null means the request failed and an empty array means no entries; both show the
            // text view and try the interstitial.
            if (jsonArray == null) {
                textView.setVisibility(View.VISIBLE);

                try {
                    displayInterstitial();
                } catch (Exception e) {
                }

            } else if (jsonArray.length() == 0) {
                textView.setVisibility(View.VISIBLE);

                try {
                    displayInterstitial();
                } catch (Exception e) {
                }

            } else {
                listView.setVisibility(View.VISIBLE);

                // Fresh lists replace the old ones so a reload does not append, and the search
                // listener reads these new lists.
                pages = new ArrayList<String>();
                owner_ids = new ArrayList<Integer>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // Friends are named first_name, a space and last_name; groups use name.
                        // For a group with id 42, the id becomes Integer.valueOf("-42"), that is
                        // -42.
                        pages.add(friends ? jsonObject.getString("first_name") + " " + jsonObject.getString("last_name") : jsonObject.getString("name"));
                        // group owner ids are negative
                        owner_ids.add(friends ? jsonObject.getInt("id") : Integer.valueOf("-" + jsonObject.getInt("id")));

                    } catch (Exception ex) {
                        // An entry that fails to parse is skipped with an interstitial attempt,
                        // and the loop continues with the next one.
                        try {
                            displayInterstitial();
                        } catch (Exception e) {
                        }
                    }
                }

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, pages.toArray(new String[0]));

                listView.setAdapter(arrayAdapter);

                // Clicks open MyActivity with the id and name at the clicked position, which
                // MyActivity reads from its extras.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("id", owner_ids.get(position));
                        bundle.putString("name", pages.get(position));

                        startActivity(new Intent(context, MyActivity.class).putExtras(bundle));
                    }
                });

            }
        }
    }
}
