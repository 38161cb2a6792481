/*
 * Drives the app through Robolectric the way a user would: Splash, the main screen's tabs, list
 * rows and their toolbar buttons, and the search field. It then checks the results in the ring
 * tone provider's flags, in the system settings, on external storage and in a MediaStoreProvider
 * registered for the media authority. The two list fragments share static MediaPlayer fields,
 * which are read by reflection and reset before each test. Most tests begin with start(), and
 * waitFor drives the main looper until the UI catches up with the data.
 */
package com.norleren.ringtones.animalsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.norleren.ringtones.animalsringtones.dao.RingtoneProviderMetaData.RingtoneTableMetaData;

import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the app does, reached from its screens as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Internal audio URI that the registered MediaStoreProvider serves; saved sounds get their
     * media rows here, and mediaRows counts them.
     */
    private static final Uri MEDIA = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    private final Context context = RuntimeEnvironment.getApplication();

    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Kept so that tests can drive the main screen's lifecycle with pause, stop, restart and
     * destroy.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Routes every MediaStore URI to the test provider, so inserts made while saving sounds
        // land where mediaRows and setting lookups can read them.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Every data source reports a duration of 1000 ms and a preparation delay of 0. A sound
        // therefore ends after one second of looper time, which endOfSoundClearsThePlayingMarks
        // depends on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each test starts with idle shared players that fail, as a device does, on a call that
        // their state forbids.
        for (Class<?> fragment : new Class<?>[] { RingtonesListFragment.class,
                FavoritesListFragment.class }) {
            // The players are static fields (player reads them with get(null)), so they outlive
            // one test. reset returns them to the idle state so no test sees another test's
            // playback.
            player(fragment).reset();
            shadowOf(player(fragment)).setInvalidStateBehavior(
                    ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        }
    }

    /**
     * setup runs create, start, resume and visible; the wait lasts until the list shows all 58
     * seeded rows, so row lookups that follow find the rows laid out.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitFor(() -> list().getCount() == 58);
    }

    /**
     * Runs up to 300 rounds of idling the main looper and sleeping 10 ms, about three seconds in
     * total. The real sleeps give any loading done off the main thread time to post its results.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A check after the loop makes a timeout fail the test instead of letting it run on with
        // stale views.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The fragment in android.R.id.content, the container that MainActivity.onTabSelected
     * replaces.
     */
    private ListFragment fragment() {
        return (ListFragment) main.getSupportFragmentManager().findFragmentById(
                android.R.id.content);
    }

    private ListView list() {
        return fragment().getListView();
    }

    /**
     * position indexes the visible child views, not the adapter, so row 0 is the topmost row on
     * screen and only rows that are laid out can be reached.
     */
    private View row(int position, int id) {
        return list().getChildAt(position).findViewById(id);
    }

    private void click(int position, int id) {
        row(position, id).performClick();
    }

    /** Opens the toolbar of the row and taps one of its buttons. */
    private void tool(int position, int id) {
        // The button is looked up inside the toolbar because the row also holds views with the
        // same ids outside it; for example, row(0, R.id.favorite) finds the favorite mark, not the
        // button.
        click(position, R.id.menu);
        row(position, R.id.toolbar).findViewById(id).performClick();
    }

    /**
     * The resource id that Robolectric records as the drawable's source, so icons can be compared
     * by R.drawable ids.
     */
    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads one integer column of one provider row, addressed by its id, for example flag(58,
     * IS_PLAYING) for bat.
     */
    private int flag(int id, String column) {
        try (Cursor c = resolver.query(
                ContentUris.withAppendedId(RingtoneTableMetaData.CONTENT_URI, id),
                new String[] { column }, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Sets the column to 1 straight through the provider, without the UI, to prepare a state or to
     * check that the screens notice outside changes.
     */
    private void setFlag(int id, String column) {
        ContentValues values = new ContentValues();
        values.put(column, 1);
        resolver.update(ContentUris.withAppendedId(RingtoneTableMetaData.CONTENT_URI, id), values,
                null, null);
    }

    /**
     * get(null) reads the static field named mp of the given fragment class.
     */
    private static MediaPlayer player(Class<?> fragment) throws Exception {
        Field mp = fragment.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(null);
    }

    /**
     * Depth-first search that returns the first view, the root included, that matches; null when
     * none does.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * null when the setting has never been written.
     */
    private String setting(String name) {
        return Settings.System.getString(resolver, name);
    }

    /**
     * The same folder that SdCardUtils.getRingtonesDirectory builds; saved names are the title
     * followed by the row id, such as bat58.
     */
    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/"
                + name + ".mp3");
    }

    private int mediaRows() {
        try (Cursor c = resolver.query(MEDIA, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void splashOpensMainActivityAfterThreeSecondsAndFinishes() {
        // Taken before setup so that the wait is measured from the splash's start. idleFor then
        // advances to begin + 2999 ms, one millisecond short of three seconds, and the next
        // idleFor(1) reaches exactly 3000.
        long begin = SystemClock.uptimeMillis();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNotNull(find(splash.findViewById(android.R.id.content), v -> v instanceof TextView
                && "Animals Ringtones".equals(((TextView) v).getText().toString())));
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(begin + 2999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Back during the wait leaves the app: the main screen doesn't open afterwards.
        ActivityController<Splash> left = Robolectric.buildActivity(Splash.class).setup();
        // Back press followed by a full teardown; three seconds later no activity has been
        // started.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void ringtonesTabListsTheSeededSoundsHighestIdFirst() {
        // Highest id first puts bat (id 58) at row 0 and bear (id 57) at row 1, which matches the
        // alphabetical order of the names.
        start();
        ActionBar bar = main.getSupportActionBar();
        assertEquals("Ringtones", bar.getTabAt(0).getText());
        assertEquals("Favorites", bar.getTabAt(1).getText());
        assertTrue(fragment() instanceof RingtonesListFragment);
        String[] names = { "bat", "bear", "bee", "bird" };
        int[] images = { R.drawable.bat, R.drawable.bear, R.drawable.bee, R.drawable.bird };
        for (int i = 0; i < names.length; i++) {
            TextView title = (TextView) row(i, R.id.ringtone_name);
            assertEquals(names[i], title.getText().toString());
            assertEquals(App.FONT,
                    shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
            assertEquals(images[i], image(row(i, R.id.ringtone_icon)));
        }
        // Only the last row gets bottom padding: 50 dp converted by density, for example 50 px at
        // density 1.0 or 75 px at 1.5.
        assertEquals(0, list().getChildAt(0).getPaddingBottom());

        // Scrolls to the last position and waits until layout has brought it on screen, so the
        // last child view is zebra.
        list().setSelection(57);
        waitFor(() -> list().getLastVisiblePosition() == 57);
        View last = list().getChildAt(list().getChildCount() - 1);
        assertEquals("zebra", ((TextView) last.findViewById(R.id.ringtone_name)).getText());
        assertEquals(Math.round(50 * context.getResources().getDisplayMetrics().density),
                last.getPaddingBottom());
    }

    @Test
    public void searchFieldFiltersByNamePrefix() {
        start();
        // The SearchView sits in the action bar, so the search covers the whole decor view.
        SearchView search = (SearchView) find(main.getWindow().getDecorView(),
                v -> v instanceof SearchView);
        // Filtering is by name prefix: "dog" gives 4 rows, "ca" 3, an empty query brings back all
        // 58, and "zz" gives none.
        search.setQuery("dog", false);
        waitFor(() -> list().getCount() == 4);
        assertEquals("dog", ((TextView) row(0, R.id.ringtone_name)).getText().toString());
        search.setQuery("ca", false);
        waitFor(() -> list().getCount() == 3);
        search.setQuery("", false);
        waitFor(() -> list().getCount() == 58);
        search.setQuery("zz", false);
        waitFor(() -> list().getCount() == 0);
    }

    @Test
    public void playButtonPlaysPausesResumesAndSwitches() throws Exception {
        start();
        MediaPlayer mp = player(RingtonesListFragment.class);
        // The first tap plays the top row and sets is_playing on row 58. The icons change after
        // the data does, hence waitFor, while the player and the flag change at once.
        click(0, R.id.play_icon);
        assertTrue(mp.isPlaying());
        assertEquals(1, flag(58, RingtoneTableMetaData.IS_PLAYING));
        waitFor(() -> image(row(0, R.id.play_icon)) == R.drawable.pause);
        assertEquals(R.drawable.playing, image(row(0, R.id.playing)));

        // A second tap on the same row pauses and clears the flag; a third resumes.
        click(0, R.id.play_icon);
        assertFalse(mp.isPlaying());
        assertEquals(0, flag(58, RingtoneTableMetaData.IS_PLAYING));
        waitFor(() -> image(row(0, R.id.play_icon)) == R.drawable.play);
        assertEquals(R.drawable.notplaying, image(row(0, R.id.playing)));

        click(0, R.id.play_icon);
        assertTrue(mp.isPlaying());
        assertEquals(1, flag(58, RingtoneTableMetaData.IS_PLAYING));

        // A tap on another row keeps the player playing but moves the is_playing flag from 58 to
        // 57, and the two icons swap.
        click(1, R.id.play_icon);
        assertTrue(mp.isPlaying());
        assertEquals(0, flag(58, RingtoneTableMetaData.IS_PLAYING));
        assertEquals(1, flag(57, RingtoneTableMetaData.IS_PLAYING));
        waitFor(() -> image(row(1, R.id.play_icon)) == R.drawable.pause
                && image(row(0, R.id.play_icon)) == R.drawable.play);
    }

    @Test
    public void endOfSoundClearsThePlayingMarks() throws Exception {
        start();
        click(0, R.id.play_icon);
        waitFor(() -> image(row(0, R.id.play_icon)) == R.drawable.pause);
        // One second of looper time reaches the 1000 ms duration set in setUp, so completion
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player(RingtonesListFragment.class).isPlaying());
        assertEquals(0, flag(58, RingtoneTableMetaData.IS_PLAYING));
        waitFor(() -> image(row(0, R.id.play_icon)) == R.drawable.play);

        // The track was dropped, so a tap starts it again instead of resuming.
        click(0, R.id.play_icon);
        assertTrue(player(RingtonesListFragment.class).isPlaying());
    }

    @Test
    public void stoppingOrStartingTheScreenStopsPlayback() throws Exception {
        start();
        click(0, R.id.play_icon);
        // Stopping the screen stops the shared player and clears the row's flag.
        controller.pause().stop();
        assertFalse(player(RingtonesListFragment.class).isPlaying());
        assertEquals(0, flag(58, RingtoneTableMetaData.IS_PLAYING));

        // A flag set outside the screen is also cleared when the screen starts again.
        setFlag(58, RingtoneTableMetaData.IS_PLAYING);
        controller.restart();
        assertEquals(0, flag(58, RingtoneTableMetaData.IS_PLAYING));
    }

    @Test
    public void menuButtonOpensTheRowToolbarAndOthersCloseIt() throws Exception {
        start();
        // Playback is started first to show that opening the menu stops it; the menu also vibrates
        // for 30 ms.
        click(0, R.id.play_icon);
        click(0, R.id.menu);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        assertFalse(player(RingtonesListFragment.class).isPlaying());
        assertEquals(0, flag(58, RingtoneTableMetaData.IS_PLAYING));
        View first = row(0, R.id.toolbar);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertTrue(first.getAnimation() instanceof ExpandAnimation);
        // After 600 ms of looper time the ExpandAnimation has brought the bottom margin to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, ((LinearLayout.LayoutParams) first.getLayoutParams()).bottomMargin);

        // Opening another row's toolbar closes the first at once: GONE with the margin back at
        // -50, the value ExpandAnimation starts from.
        click(1, R.id.menu);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(-50, ((LinearLayout.LayoutParams) first.getLayoutParams()).bottomMargin);
        View second = row(1, R.id.toolbar);
        assertEquals(View.VISIBLE, second.getVisibility());

        // Scrolling the list also closes the open toolbar.
        list().smoothScrollBy(100, 0);
        assertEquals(View.GONE, second.getVisibility());

        // The menu stopped the first row's sound; its play button starts it again.
        click(0, R.id.play_icon);
        assertTrue(player(RingtonesListFragment.class).isPlaying());
    }

    @Test
    public void favoriteButtonTogglesTheFlagAndMarks() {
        start();
        // The toolbar button sets is_favorite, shows the row's favorite mark and switches the
        // button to its glowing image; a second tap undoes all three.
        tool(0, R.id.favorite);
        assertEquals(1, flag(58, RingtoneTableMetaData.IS_FAVORITE));
        assertEquals(View.VISIBLE, row(0, R.id.favorite).getVisibility());
        View button = row(0, R.id.toolbar).findViewById(R.id.favorite);
        assertEquals(R.drawable.favorite_glow, image(button));

        tool(0, R.id.favorite);
        assertEquals(0, flag(58, RingtoneTableMetaData.IS_FAVORITE));
        assertEquals(View.GONE, row(0, R.id.favorite).getVisibility());
        assertEquals(R.drawable.favorite, image(button));
    }

    @Test
    public void favoritesTabListsFavoritesAndItsRowsWork() throws Exception {
        start();
        // Selecting the second tab replaces the list with FavoritesListFragment, which starts
        // empty and shows its empty text.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        waitFor(() -> fragment() instanceof FavoritesListFragment
                && find(fragment().getView(), v -> v instanceof TextView
                        && v.isShown() && "No favorites yet".equals(
                                ((TextView) v).getText().toString())) != null);
        assertEquals(0, list().getCount());

        // The flags are set through the provider, not the UI, so the wait shows that the favorites
        // list follows provider changes by itself.
        setFlag(57, RingtoneTableMetaData.IS_FAVORITE);
        setFlag(2, RingtoneTableMetaData.IS_FAVORITE);
        waitFor(() -> list().getChildCount() == 2);
        assertEquals("bear", ((TextView) row(1, R.id.ringtone_name)).getText().toString());

        click(1, R.id.play_icon);
        assertTrue(player(FavoritesListFragment.class).isPlaying());
        assertEquals(1, flag(57, RingtoneTableMetaData.IS_PLAYING));

        // Saving as notification writes bear57.mp3, sets is_saved and shows a toast. Saving again
        // as alarm reuses the same media row, so both settings hold one URI and there is a single
        // media row.
        tool(1, R.id.notification);
        assertTrue(file("bear57").exists());
        assertEquals(1, flag(57, RingtoneTableMetaData.IS_SAVED));
        assertEquals("bear set as notification", ShadowToast.getTextOfLatestToast());
        click(1, R.id.play_icon);
        assertTrue(player(FavoritesListFragment.class).isPlaying());
        tool(1, R.id.alarm);
        assertNotNull(setting(Settings.System.NOTIFICATION_SOUND));
        assertEquals(setting(Settings.System.NOTIFICATION_SOUND),
                setting(Settings.System.ALARM_ALERT));
        assertEquals(1, mediaRows());

        // Remove deletes both the file and its media row and clears is_saved; it leaves the
        // favorite flag alone.
        tool(1, R.id.remove);
        assertFalse(file("bear57").exists());
        assertEquals(0, mediaRows());
        assertEquals(0, flag(57, RingtoneTableMetaData.IS_SAVED));

        // Unfavoriting from this tab drops the row from the list, which leaves the one other
        // favorite.
        tool(1, R.id.favorite);
        assertEquals(0, flag(57, RingtoneTableMetaData.IS_FAVORITE));
        waitFor(() -> list().getCount() == 1);
    }

    @Test
    public void saveAsRingtoneThenAlarmSharesTheFilesOwnRow() {
        // The ringtone setting points at a media row whose DATA is the saved file's path, flagged
        // as a ringtone but not as an alarm.
        start();
        tool(0, R.id.ringtone);
        assertTrue(file("bat58").exists());
        assertEquals(1, flag(58, RingtoneTableMetaData.IS_SAVED));
        assertEquals("bat set as ringtone", ShadowToast.getTextOfLatestToast());
        String ringtone = setting(Settings.System.RINGTONE);
        try (Cursor c = resolver.query(Uri.parse(ringtone), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file("bat58").getAbsolutePath(),
                    c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals(1, c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)));
        }

        // Another sound, then the first again as alarm.
        tool(1, R.id.ringtone);
        tool(0, R.id.alarm);
        assertEquals("bat set as alarm", ShadowToast.getTextOfLatestToast());
        assertEquals(ringtone, setting(Settings.System.ALARM_ALERT));
        assertEquals(2, mediaRows());
        try (Cursor c = resolver.query(MEDIA, null, MediaStore.Audio.Media.IS_ALARM + "=1",
                null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void savingAFileWithoutItsMediaRowChangesNoDefault() throws Exception {
        start();
        // A file already at bat58's path, with no media row for it: saving then sets no default
        // and shows no toast. The reset keeps a toast left over from an earlier test from passing
        // the null check.
        file("bat58").getParentFile().mkdirs();
        assertTrue(file("bat58").createNewFile());
        ShadowToast.reset();
        tool(0, R.id.ringtone);
        assertNull(setting(Settings.System.RINGTONE));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeButtonDeletesFileAndMediaRow() {
        start();
        // Two sounds are saved so that the test can show that removing bat leaves the other file's
        // row and its is_saved flag in place.
        tool(0, R.id.ringtone);
        tool(1, R.id.alarm);
        assertEquals(2, mediaRows());

        tool(0, R.id.remove);
        assertFalse(file("bat58").exists());
        assertEquals(1, mediaRows());
        assertEquals(0, flag(58, RingtoneTableMetaData.IS_SAVED));
        assertEquals(1, flag(57, RingtoneTableMetaData.IS_SAVED));
        assertEquals("bat removed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes the same key that MainActivity uses. Because that key now exists, a later onCreate
     * keeps this backdated time.
     */
    private void launchedDaysAgo(int days) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("first_launch",
                System.currentTimeMillis() - Duration.ofDays(days).toMillis()).commit();
    }

    @Test
    public void newMarkShowsOnlyInTheFirstWeek() {
        // The flag is set before the list loads. The new mark shows only on a flagged row, and
        // only while isFirstWeek holds.
        setFlag(58, RingtoneTableMetaData.IS_NEW);
        start();
        assertEquals(View.VISIBLE, row(0, R.id.isnew).getVisibility());
        assertEquals(View.GONE, row(1, R.id.isnew).getVisibility());
        controller.pause().stop().destroy();

        launchedDaysAgo(7);
        start();
        assertEquals(View.GONE, row(0, R.id.isnew).getVisibility());
    }

    @Test
    public void firstWeekCountsFromTheFirstLaunch() {
        // The first launch stores the current time, so the first week holds. Backdating by 6 days
        // still holds; by 7 days it no longer does, because the difference is then at least WEEK.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.isFirstWeek(context));
        launchedDaysAgo(6);
        assertTrue(MainActivity.isFirstWeek(context));
        launchedDaysAgo(7);
        // A later start keeps the first launch's time.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MainActivity.isFirstWeek(context));
    }

    @Test
    public void ringtonePickerResultBecomesTheDefaultRingtone() {
        start();
        Uri picked = ContentUris.withAppendedId(MEDIA, 7);
        // A cancelled result carrying a URI and an OK result with no URI both leave the ringtone
        // setting unset; only an OK result that carries the picked URI writes it.
        fragment().onActivityResult(999, Activity.RESULT_CANCELED,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        fragment().onActivityResult(999, Activity.RESULT_OK, new Intent());
        assertNull(setting(Settings.System.RINGTONE));
        fragment().onActivityResult(999, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), setting(Settings.System.RINGTONE));
    }
}
