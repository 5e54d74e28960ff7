/*
 * Builds three linked lists on one screen. Genres load once in onCreate; picking a genre reloads
 * the titles, and picking a title reloads its episodes. Each reload runs a query on the shared VOD
 * database, refills a list its adapter already holds and then calls notifyDataSetChanged. Every
 * playback goes through play(), which picks the player by URL, packs the extras and, for a locked
 * item, waits for PinDialog. A /playvideo link in the launching intent plays its title right after
 * setup. All queries run on the UI thread.
 */
package com.pelrira.vodauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;

import java.util.ArrayList;

import dialogs.QrCodeDialog;
import n0.EpisodeAdapter;
import n0.GenreAdapter;
import n0.StringArrayAdapter;
import n0.VodListAdapter;
import n0.WorldCupDialog;
import p0.Episode;
import p0.Genre;
import p0.Movie;
import settings.SettingsDialog;

/**
 * Start screen: genres, the titles of the picked genre and the episodes of the picked title, from
 * the VOD database. The menu key opens settings, the QR code and the gallery.
 */
public class MainActivity extends Activity implements QrCodeDialog.QrDialogTarget {
    public AppSettings settings;
    /**
     * The adapters keep these list objects, so the lists are cleared and refilled in place rather
     * than replaced.
     */
    ArrayList<Genre> genres = new ArrayList<>();
    ArrayList<Movie> movies = new ArrayList<>();
    ArrayList<Episode> episodes = new ArrayList<>();
    VodListAdapter vodAdapter;
    EpisodeAdapter episodeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = MyApplicationMain.getVodAuth();

        // Id 0 is the "all titles" entry.
        genres.add(new Genre(0, ""));
        // The real genres follow the all-titles entry in _id order, so list position p is
        // genres.get(p).
        Cursor cursor = settings.database.rawQuery("select _id,genre from genreinfo order by _id", null);
        while (cursor.moveToNext()) {
            genres.add(new Genre(cursor.getInt(0), cursor.getString(1)));
        }
        cursor.close();

        ListView genreList = findViewById(R.id.lvGenre);
        genreList.setAdapter(new GenreAdapter(this, genres));
        genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMovies(genres.get(position));
            }
        });

        vodAdapter = new VodListAdapter(this, movies);
        ListView vodList = findViewById(R.id.lvVod);
        vodList.setAdapter(vodAdapter);
        vodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Movie movie = movies.get(position);
                // showEpisodes must run first, because the check below reads the refilled episodes
                // list.
                showEpisodes(movie);
                // A title without episodes plays by itself.
                if (episodes.isEmpty())
                    play(movie.getUrl(), movie.getTitle(), movie.getMid(), movie.getSrt(), movie.isLocked());
            }
        });

        episodeAdapter = new EpisodeAdapter(this, episodes);
        ListView episodeList = findViewById(R.id.lvEpisode);
        episodeList.setAdapter(episodeAdapter);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Episode episode = episodes.get(position);
                play(episode.getUrl(), episode.getName(), episode.getMid(), episode.getSrt(), episode.isLocked());
            }
        });

        // Opens on all titles. vodAdapter has to exist by this point, because showMovies notifies
        // it.
        showMovies(genres.get(0));

        // A /playvideo/<id> link plays the title with that mid.
        String videoId = getIntent().getData() == null ? null : PreviewUtils.getVideoIdFromUri(getIntent().getData());
        if (videoId != null) {
            // Only the first matching row plays, and an unknown mid leaves the screen unchanged.
            cursor = settings.database.rawQuery("select * from movie where mid=?", new String[]{videoId});
            if (cursor.moveToFirst()) {
                Movie movie = new Movie(cursor);
                play(movie.getUrl(), movie.getTitle(), movie.getMid(), movie.getSrt(), movie.isLocked());
            }
            cursor.close();
        }
    }

    void showMovies(Genre genre) {
        movies.clear();
        // Genre id 0 lists every title. Any other genre matches movie.genre against the genre's
        // name, not its id.
        Cursor cursor = (genre.getId() == 0) ? settings.database.rawQuery("select * from movie order by _id", null)
                : settings.database.rawQuery("select * from movie where genre=? order by _id", new String[]{genre.getName()});
        while (cursor.moveToNext()) {
            movies.add(new Movie(cursor));
        }
        cursor.close();
        vodAdapter.notifyDataSetChanged();
    }

    void showEpisodes(Movie movie) {
        episodes.clear();
        // Clearing first means a title with no episodes leaves the list empty, and the title click
        // handler reads that as the cue to play the title itself.
        Cursor cursor = settings.database.rawQuery("select * from episode where mid=? order by _id", new String[]{movie.getMid()});
        while (cursor.moveToNext()) {
            episodes.add(new Episode(cursor));
        }
        cursor.close();
        episodeAdapter.notifyDataSetChanged();
    }

    /**
     * An HLS playlist goes to PlayActivityMy, any other URL to PlayActivity. A locked item asks
     * the PIN first.
     */
    void play(String url, String title, String mid, String srt, boolean locked) {
        // For example, ".../index.m3u8?t=1" opens PlayActivityMy and ".../film.mp4" opens
        // PlayActivity. The test is a plain substring match, so ".m3u8" anywhere in the URL
        // counts, even in the query.
        final Intent intent = new Intent(this, url.contains(".m3u8") ? PlayActivityMy.class : PlayActivity.class);
        // These keys must match what the player activities read; PlayActivity reads PlayUrl,
        // PlayTitle and Mid.
        intent.putExtra("com.pelrira.vod.PlayActivity.PlayUrl", url);
        intent.putExtra("com.pelrira.vod.PlayActivity.PlayTitle", title);
        intent.putExtra("com.pelrira.vod.PlayActivity.Mid", mid);
        intent.putExtra("com.pelrira.vod.PlayActivity.Subtitle", srt);
        if (!locked) {
            startActivity(intent);
            return;
        }
        // intent is final so the callback can start it later. Cancelling the PIN prompt drops the
        // playback.
        new PinDialog(this).setCallback(new PinDialog.PinCallback() {
            @Override
            public void onSuccess() {
                startActivity(intent);
            }

            @Override
            public void onCancel(int keyCode) {
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The order matters: which values 0, 1 and 2 in the click handler map to these three
            // items.
            String[] items = new String[]{getString(R.string.menu_settings), getString(R.string.menu_qr), getString(R.string.menu_gallery)};
            new AlertDialog.Builder(this).setAdapter(new StringArrayAdapter(this, items), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The settings ask the PIN first: the right one unlocks the lock mode, leaving the dialog keeps it locked.
                    if (which == 0) new PinDialog(MainActivity.this).setCallback(new PinDialog.PinCallback() {
                        @Override
                        public void onSuccess() {
                            new SettingsDialog(MainActivity.this).showWithLock(false);
                        }

                        @Override
                        public void onCancel(int keyCode) {
                            new SettingsDialog(MainActivity.this).showWithLock(true);
                        }
                    }).show();
                    else if (which == 1) new QrCodeDialog(MainActivity.this, MainActivity.this).show();
                    else new WorldCupDialog(MainActivity.this).show();
                }
            }).show();
            // Consumed, so the menu key does nothing more; every other key goes to the default
            // handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
