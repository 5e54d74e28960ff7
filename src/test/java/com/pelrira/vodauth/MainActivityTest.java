package com.pelrira.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrira.iptvauth.MyApplicationMain;
import com.pelrira.iptvauth.R;

import dialogs.QrCodeDialog;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HLS = "https://media-host.example/hls2/vod/sample/movie/1001/index.m3u8";

    MainActivity start(Intent intent) {
        SQLiteDatabase db = MyApplicationMain.getVodAuth().database;
        db.execSQL("insert into genreinfo(genre) values(?)", new Object[]{"Drama"});
        db.execSQL("insert into movie(mid,genre,name,url,srt,pg,isNew) values(?,?,?,?,?,?,?)", new Object[]{"1001", "Drama", "Series", HLS, "en.srt", 0, 1});
        db.execSQL("insert into movie(mid,genre,name,url,srt,pg,isNew) values(?,?,?,?,?,?,?)", new Object[]{"7", "Drama", "Locked", "https://media-host.example/files/7/movie.mp4", "", 1, 0});
        db.execSQL("insert into episode(mid,name,url,srt,pg,isNew) values(?,?,?,?,?,?)", new Object[]{"1001", "Episode 1", HLS, "en.srt", 0, 1});
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsCatalogueAndPlaysPick() {
        MainActivity activity = start(null);
        ListView genres = activity.findViewById(R.id.lvGenre);
        assertEquals(2, genres.getAdapter().getCount());
        assertEquals(activity.getString(R.string.all), ((TextView) row(genres, 0).findViewById(R.id.genreName)).getText().toString());
        shadowOf(genres).performItemClick(1);

        ListView titles = activity.findViewById(R.id.lvVod);
        assertEquals(2, titles.getAdapter().getCount());
        assertEquals("Series", ((TextView) row(titles, 0).findViewById(R.id.tvVodTitle)).getText().toString());
        assertEquals(View.VISIBLE, row(titles, 1).findViewById(R.id.ivLock).getVisibility());
        shadowOf(titles).performItemClick(0);

        ListView episodes = activity.findViewById(R.id.lvEpisode);
        assertEquals(View.VISIBLE, row(episodes, 0).findViewById(R.id.tvNew).getVisibility());
        shadowOf(episodes).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivityMy.class.getName(), started.getComponent().getClassName());
        assertEquals(HLS, started.getStringExtra("com.pelrira.vod.PlayActivity.PlayUrl"));
        assertEquals("Episode 1", started.getStringExtra("com.pelrira.vod.PlayActivity.PlayTitle"));
        assertEquals("1001", started.getStringExtra("com.pelrira.vod.PlayActivity.Mid"));
        assertEquals("en.srt", started.getStringExtra("com.pelrira.vod.PlayActivity.Subtitle"));

        // The locked title has no episodes: it asks the PIN and plays nothing yet.
        shadowOf(titles).performItemClick(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PinDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof QrCodeDialog);
    }

    @Test
    public void playvideoLinkPlaysTitle() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("vodauth://com.pelrira.vod/playvideo/1001")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Series", started.getStringExtra("com.pelrira.vod.PlayActivity.PlayTitle"));
    }
}
