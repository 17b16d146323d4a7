/*
 * Drives the search screen end to end and supplies the helpers that the other tests share.
 * acceptIndexBuild taps search and confirms the index dialog, which only starts
 * BibleIndexerService; buildIndex or runBuilds then runs the started intents on a service built by
 * Robolectric. waitFor lets the main looper and background threads move forward until a condition
 * holds, and search submits a query through the action bar's SearchView and waits for the results
 * adapter to replace the history one. The tests cover highlighting and ordering of results,
 * suggestions, a build finished in the background or across a turn, the pie chart filter, and the
 * invalid and empty results messages.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.evbenix.be.search.BibleIndexerService;
import org.evbenix.be.search.SearchPieChartView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Building the index, searching from the action bar, the result chart and the invalid query.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs the main looper until the condition holds, while background threads do their work.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Each round moves the main looper 20 ms of clock time and sleeps 10 ms of real time for
        // background threads; 500 rounds cap the wait at about 5 s real and 10 s of looper time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so one that becomes true on the last
        // round still passes, and one that never does fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * From a fresh start: taps search, accepts building the index, runs the started service and
     * waits for the search to open.
     */
    static BibleActivity buildIndex() {
        BibleActivity bible = StartTest.start();
        acceptIndexBuild(bible);
        // Takes the intent that accepting the dialog started; Robolectric records started services
        // but does not run them.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 1 is the only start command, as on a freshly started service.
        Robolectric.buildService(BibleIndexerService.class, start).create().startCommand(0, 1);
        waitFor(() -> bible.getSupportFragmentManager().findFragmentByTag("indexDialog") == null);
        // The extra 200 ms lets work posted after the dialog closes run before the index is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(BibleIndexerService.isIndexAvailable(bible));
        return bible;
    }

    static SearchView searchView(BibleActivity bible) {
        return (SearchView) shadowOf(bible).getOptionsMenu().findItem(R.id.searchItem).getActionView();
    }

    static RecyclerView results(BibleActivity bible) {
        RecyclerView list = bible.findViewById(R.id.resultsList);
        // The history adapter may still be bound right after submitting, so the wait lasts until a
        // results adapter takes its place.
        waitFor(() -> !(list.getAdapter() instanceof org.evbenix.be.search.SearchHistoryAdapter));
        return list;
    }

    static RecyclerView search(BibleActivity bible, String query) {
        // true submits the query, as pressing the keyboard's search key would.
        searchView(bible).setQuery(query, true);
        return results(bible);
    }

    /**
     * Taps search and accepts building the index; the build is then started, not run.
     */
    static void acceptIndexBuild(BibleActivity bible) {
        shadowOf(bible).clickMenuItem(R.id.searchItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, including the service start that buildIndex and runBuilds
        // then read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String info(BibleActivity bible) {
        return ((TextView) bible.findViewById(R.id.infoText)).getText().toString();
    }

    @Test
    public void indexBuiltThenSearchHighlightsAndOpensVerse() {
        BibleActivity bible = buildIndex();
        RecyclerView list = search(bible, "cuv*");
        assertEquals("7 rezultate", info(bible));
        // Looking up the first row through row makes it lay the list out first, so the top child
        // is bound before its text is read.
        View first = StartTest.row(list, StartTest.title(list.getChildAt(0)));
        Spanned verse = (Spanned) ((TextView) first.findViewById(R.id.titleText)).getText();
        // The first bold span marks the word that matched the prefix query "cuv*"; the comparison
        // is in lower case so a capitalised match also passes.
        StyleSpan bold = verse.getSpans(0, verse.length(), StyleSpan.class)[0];
        assertEquals("cuvântul", verse.subSequence(verse.getSpanStart(bold), verse.getSpanEnd(bold)).toString().toLowerCase());

        bible.findViewById(R.id.orderButton).performClick();
        // Lays the list out again after the order change, so child 0 is the new first row.
        StartTest.row(list, StartTest.title(list.getChildAt(0)));
        assertEquals("Facerea 2, 4", ((TextView) list.getChildAt(0).findViewById(R.id.refText)).getText().toString());
        list.getChildAt(0).performClick();
        // The reference passed to VerseActivity is the abbreviated form of the row's "Facerea 2,
        // 4".
        assertEquals("Fc 2, 4", shadowOf(bible).getNextStartedActivity().getStringExtra(VerseActivity.ARG_REF));

        AutoCompleteTextView field = searchView(bible).findViewById(R.id.search_src_text);
        field.setText("dumn");
        // Suggestions are filled in later, so the test waits for the adapter to have at least one
        // entry.
        waitFor(() -> field.getAdapter().getCount() > 0);
        assertEquals("dumnezeu (13)", field.getAdapter().getItem(0).toString());

        // Closing the search brings the book list back, and back then leaves the app.
        shadowOf(bible).getOptionsMenu().findItem(R.id.searchItem).collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        bible.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The main fragment holds one child again once the search is closed.
        assertEquals(1, ((ViewGroup) bible.findViewById(R.id.main_fragment)).getChildCount());
        assertTrue(bible.isFinishing());
    }

    /**
     * Runs each build that was started, in order, on one service, as the system does.
     */
    static void runBuilds(int count) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the first intent queued; the loop then takes each intent in turn, giving
        // start ids 1, 2 and so on up to count.
        ServiceController<BibleIndexerService> service = Robolectric.buildService(BibleIndexerService.class,
                app.peekNextStartedService()).create();
        for (int id = 1; id <= count; id++) {
            service.withIntent(app.getNextStartedService()).startCommand(0, id);
        }
        // The service passes the id of the last command to stopSelf only after it has done all of
        // them; for count 2 the wait ends at id 2.
        waitFor(() -> shadowOf(service.get()).getStopSelfId() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void indexBuildFinishesInTheBackgroundAndAfterATurn() {
        ActivityController<BibleActivity> controller = StartTest.startController();
        acceptIndexBuild(controller.get());
        // The activity is paused and stopped before the build runs, so the build ends while the
        // app is in the background.
        controller.pause().stop();
        runBuilds(1);
        controller.start().resume();
        assertEquals(7, search(controller.get(), "cuv*").getAdapter().getItemCount());

        // A turn starts the build again from the recreated sheet, queued behind the first.
        BibleIndexerService.deleteIndex(controller.get());
        controller = StartTest.startController();
        acceptIndexBuild(controller.get());
        ReadingTest.turn(controller);
        // Two start intents are queued, the one from the first sheet and the one from the
        // recreated sheet, so both are run.
        runBuilds(2);
        assertTrue(BibleIndexerService.isIndexAvailable(controller.get()));
    }

    static void touch(View pie, float x, float y) {
        // Only an up event is sent, at the given pixel position inside the pie's bounds.
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void chartFiltersByTestamentAndBook() {
        BibleActivity bible = buildIndex();
        searchView(bible).setQuery("cuv*", true);
        // The chart may open before the list has bound a row.
        bible.findViewById(R.id.filterButton).performClick();
        RecyclerView list = results(bible);
        PopupWindow chart = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SearchPieChartView pie = chart.getContentView().findViewById(R.id.pie);
        // A 200 by 200 layout puts the centre at (100, 100); the point (110, 5) lies just right of
        // the top, inside the first slice clockwise.
        pie.layout(0, 0, 200, 200);
        // The first slice starts at the top, going clockwise: NT, then VT.
        touch(pie, 110, 5);
        // The first tap filters by testament, leaving 4 of the 7 results; the second tap on the
        // same spot picks a book inside it, leaving 2.
        assertEquals(4, list.getAdapter().getItemCount());
        touch(pie, 110, 5);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(info(bible), info(bible).contains("NT, In"));
        chart.getContentView().findViewById(R.id.backButton).performClick();
        // Each back press goes up one filter level, from book to testament to all 7 results.
        chart.getContentView().findViewById(R.id.backButton).performClick();
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void invalidQueryAndNoResultsShowTheirMessages() {
        BibleActivity bible = buildIndex();
        // The opening quote is never closed, which makes the query invalid.
        search(bible, "\"cuvântul");
        assertEquals("Căutarea nu este validă", info(bible));
        View help = bible.findViewById(R.id.helpButton);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals("org.evbenix.be.search.SearchHelpActivity",
                shadowOf(bible).getNextStartedActivity().getComponent().getClassName());
        // A query that matches nothing gives an empty result instead of an invalid one, with its
        // own message.
        search(bible, "xyzzy");
        assertEquals("Niciun rezultat", info(bible));
    }
}
