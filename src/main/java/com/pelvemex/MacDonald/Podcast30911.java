package com.pelvemex.MacDonald;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The podcast's episode list. On every start it asks Podcast30911_PlaylistManager to LOAD the saved
 * playlist; when none is fresh it sets a starting playlist and sends EXPAND with the podcast's
 * resource arrays. A tapped episode opens Podcast30911_Episode with TRACK_INDEX.
 */
public class Podcast30911 extends AndromoActivity {

    private static final String ACTION = "com.example.MacDonald.Podcast30911.PlaylistManager.action.";
    private static final String BROADCAST = "com.example.MacDonald.Podcast30911.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.example.MacDonald.PlaylistManager.extra.";
    private static final String PLAYLIST_FILENAME = "Podcast30911_playlist.dat";

    private static AndromoActivity.ThemeChecker materialChecker = new AndromoActivity.ThemeChecker();

    private ListView listView;
    private TextView statusView;
    private PlaylistReceiver playlistReceiver;
    /**
     * Set when EXPAND is sent. The manager answers a failed expansion with ERROR, which must not
     * start another expansion, so there is one per start of the screen.
     */
    private boolean expandSent;

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_list);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30911_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast30911_activity_title);

        statusView = (TextView) findViewById(R.id.podcast_status);
        listView = (ListView) findViewById(R.id.podcast_list);
        listView.setEmptyView(statusView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the episode screen takes the manager's loaded playlist, which is the one listed
                Intent intent = new Intent(Podcast30911.this, Podcast30911_Episode.class);
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // the manager's broadcasts carry CATEGORY_DEFAULT, which the filter must list to match
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }

        expandSent = false;
        startService(managerIntent("LOAD"));
    }

    @Override
    protected void onStop() {
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onStop();
    }

    private Intent managerIntent(String action) {
        Intent intent = new Intent(ACTION + action, null, this, Podcast30911_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
    }

    /**
     * Marks the playlist as this section's, played by the episode screen. The expander builds a new
     * playlist from id and name only, so a listed playlist is marked again.
     */
    private Playlist markOwn(Playlist playlist) {
        playlist.activityClassName = Podcast30911_Episode.class.getName();
        playlist.activityName = "Podcast30911";
        return playlist;
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist == null) return;
        markOwn(playlist);
        String[] titles = new String[playlist.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = playlist.getItem(i).title;
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Podcast30911_PlaylistManager.getLoadedPlaylist());
            } else if (!expandSent) {
                // No fresh saved playlist: expand the podcast's feed from a starting playlist.
                expandSent = true;
                Podcast30911_PlaylistManager.setLoadedPlaylist(markOwn(
                        new Playlist("Podcast30911", getString(R.string.Podcast30911_activity_title))));
                startService(managerIntent("EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast30911_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast30911_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30911_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30911_track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // The expansion failed or was cancelled; the empty list shows why.
                statusView.setText(R.string.Podcast30911_load_error);
            }
        }
    }
}
