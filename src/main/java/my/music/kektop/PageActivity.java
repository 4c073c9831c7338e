/*
 * Lists either the signed-in user's friends or their groups, chosen by the "friends" extra, and
 * opens MyActivity for the tapped entry with its id and display name. The page task fetches the
 * items in the background through VK.api, fills the parallel lists pages and owner_ids on the UI
 * thread, and binds them to the list view. As the search text changes, it filters those two lists
 * by case-insensitive substring and rebinds the list and its click handler to the filtered copies.
 * A banner and an interstitial are set up in onCreate, and the interstitial is offered on empty
 * results, errors and submits.
 */
package my.music.kektop;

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
     * Display names, kept at the same index as their ids in owner_ids. Both lists are replaced
     * together in onPostExecute and read by the filter, so they must stay the same length.
     */
    ArrayList<String> pages = new ArrayList<>();
    ArrayList<Integer> owner_ids = new ArrayList<>();
    ProgressBar progressBar;
    TextView textView;
    ListView listView;
    VK VK;
    /**
     * True lists friends and false lists groups. It is set from the extra before the task starts
     * and read again when parsing results.
     */
    boolean friends = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        context=this;
        this.VK = new VK(this.context);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle b=getIntent().getExtras();
        // Missing extras mean groups.
        friends = b == null ? false : b.getBoolean("friends", false);
        actionBar.setTitle(friends?"Друзья":"Группы");

        listView = (ListView) findViewById(R.id.listView1);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        textView = (TextView) findViewById(R.id.textView1);

        // The task receives the same flag as its single Boolean parameter.
        new page().execute(friends);


        // Unlike MyActivity, the banner is always created here, so the lifecycle methods below
        // call it without null checks.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_page));
        adView.setAdSize(AdSize.BANNER);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);
        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_page));

        // Create ad request.
        AdRequest adRequest2 = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.page, menu);

        MenuItem searchItem = menu.findItem(R.id.action_filter);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Поиск");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit only offers the interstitial, since filtering already happens in
                // onQueryTextChange. Exceptions from showing it are swallowed.
                try {
                    displayInterstitial();
                } catch (Exception e) {
                }

                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {

                // Before results arrive, or when nothing was loaded, there is nothing to filter.
                if (pages == null){
                    try {
                        displayInterstitial();
                    } catch (Exception e) {}
                }else if (pages.size() == 0){
                    try {
                        displayInterstitial();
                    } catch (Exception e) {}
                } else {
                    // The filtered copies keep names and ids at matching indices, so a tapped
                    // position maps to the right id.
                    final ArrayList<String> _pages = new ArrayList<>();
                    final ArrayList<Integer> _owner_ids = new ArrayList<>();
                    for (int i = 0; i < pages.size(); i++) {
                        String name = pages.get(i);
                        name = name.toLowerCase();
                        String contains = s + "";
                        contains = contains.toLowerCase();
                        // A lastIndexOf result of 0 or more means the lowercase query occurs
                        // anywhere in the lowercase name. An empty query matches every entry, and
                        // "ro" matches "Rock Fans" at index 0.
                        if (name.lastIndexOf(contains) > -1) {
                            _pages.add(pages.get(i));
                            _owner_ids.add(owner_ids.get(i));
                        }
                    }
                    // No match hides the list and shows the text view as the empty state.
                    if (_pages.size() == 0) {
                        listView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);


                        try {
                            displayInterstitial();
                        } catch (Exception e) {}
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                        // Each change sets a new adapter and a new click listener that capture
                        // this round's filtered lists.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, _pages.toArray(new String[0]));
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                Bundle b = new Bundle();
                                b.putInt("id", _owner_ids.get(position));
                                b.putString("name", _pages.get(position));
                                startActivity(new Intent(context, MyActivity.class).putExtras(b));
                            }
                        });

                    }
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes one Boolean, true for friends, and returns the items array, or null when the call
     * fails. A VKException is passed to the UI thread through the progress channel.
     */
    class page extends AsyncTask<Boolean, VKException, JSONArray> {
        @Override
        protected void onPreExecute() {
            // Both outcomes are hidden while loading, and onPostExecute shows one of them.
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onProgressUpdate(VKException... exception) {
            // Only the first element is used, because publishProgress is called with a single
            // exception.
            final VKException e = exception[0];
            try {
                displayInterstitial();
            } catch (Exception e2) {
            }
            // onProgressUpdate runs on the UI thread, so the error handler can touch views.
            VK.error(e);
        }

        @Override
        protected JSONArray doInBackground(Boolean... params) {

            List<NameValuePair> post = new ArrayList<>();

            try {
                // Friends are requested with fields and order=hints, and groups with extended=1
                // and count=1000.
                if (params[0]) {
                    post.add(new BasicNameValuePair("fields", "1"));
                    post.add(new BasicNameValuePair("order", "hints"));
                } else {
                    post.add(new BasicNameValuePair("extended", "1"));
                    post.add(new BasicNameValuePair("count", "1000"));
                }
                JSONObject jsonObject = VK.api(params[0] ? "friends.get" : "groups.get", post);

                // A response without response.items throws, and the generic catch then leads to
                // returning null.
                return jsonObject.getJSONObject("response").getJSONArray("items");

            } catch (VKException e) {

                publishProgress(e);

            } catch (Exception e) {

            }

            // Reached after any failure, and onPostExecute treats null like an empty array.
            return null;
        }

        @Override
        protected void onPostExecute(final JSONArray items) {
            progressBar.setVisibility(View.GONE);
            if (items == null) {
                textView.setVisibility(View.VISIBLE);

                try {
                    displayInterstitial();
                } catch (Exception e) {}
            } else if (items.length() == 0) {
                textView.setVisibility(View.VISIBLE);

                try {
                    displayInterstitial();
                } catch (Exception e) {}
            } else {
                listView.setVisibility(View.VISIBLE);

                // Fresh lists replace any earlier ones, so the filter sees only this result.
                pages = new ArrayList<>();
                owner_ids = new ArrayList<>();

                for (int i = 0; i < items.length(); i++) {
                    try {
                        JSONObject item = items.getJSONObject(i);

                        // Friends are named by first and last name, and groups by name. A group id
                        // of 42 becomes the string "-42" and then the integer -42. If reading an
                        // item throws, the loop moves on to the next one.
                        pages.add(friends ? (item.getString("first_name") + " " + item.getString("last_name")) : item.getString("name"));
                        // groups are stored with a negative owner id
                        owner_ids.add(friends ? item.getInt("id") : Integer.valueOf("-" + item.getInt("id")));

                    } catch (Exception e) {

                        try {
                            displayInterstitial();
                        } catch (Exception e2) {}
                    }
                }
                // Binds the unfiltered names, so positions line up with pages and owner_ids.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, pages.toArray(new String[0]));
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Bundle b = new Bundle();
                        // Passes the id and name that MyActivity reads as its user and title.
                        b.putInt("id", owner_ids.get(position));
                        b.putString("name", pages.get(position));
                        startActivity(new Intent(context, MyActivity.class).putExtras(b));
                    }
                });
            }
        }
    }

    private InterstitialAd interstitial = null;
    public void displayInterstitial() {
        // If the interstitial is loaded, show it.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    private AdView adView;

    @Override
    public void onPause() {
        // adView is always set in onCreate before the activity can pause, resume or be destroyed.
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
}
