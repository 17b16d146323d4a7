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
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * From a fresh start: taps search, accepts building the index, runs the started service and
     * waits for the search to open.
     */
    static BibleActivity buildIndex() {
        BibleActivity bible = StartTest.start();
        shadowOf(bible).clickMenuItem(R.id.searchItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BibleIndexerService.class, start).create().startCommand(0, 1);
        waitFor(() -> bible.getSupportFragmentManager().findFragmentByTag("indexDialog") == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(BibleIndexerService.isIndexAvailable(bible));
        return bible;
    }

    static RecyclerView search(BibleActivity bible, String query) {
        SearchView searchView = (SearchView) shadowOf(bible).getOptionsMenu().findItem(R.id.searchItem).getActionView();
        searchView.setQuery(query, true);
        RecyclerView list = bible.findViewById(R.id.resultsList);
        waitFor(() -> !(list.getAdapter() instanceof org.evbenix.be.search.SearchHistoryAdapter));
        return list;
    }

    static String info(BibleActivity bible) {
        return ((TextView) bible.findViewById(R.id.infoText)).getText().toString();
    }

    @Test
    public void indexBuiltThenSearchHighlightsAndOpensVerse() {
        BibleActivity bible = buildIndex();
        RecyclerView list = search(bible, "cuv*");
        assertEquals("7 rezultate", info(bible));
        View first = StartTest.row(list, StartTest.title(list.getChildAt(0)));
        Spanned verse = (Spanned) ((TextView) first.findViewById(R.id.titleText)).getText();
        StyleSpan bold = verse.getSpans(0, verse.length(), StyleSpan.class)[0];
        assertEquals("cuvântul", verse.subSequence(verse.getSpanStart(bold), verse.getSpanEnd(bold)).toString().toLowerCase());

        bible.findViewById(R.id.orderButton).performClick();
        StartTest.row(list, StartTest.title(list.getChildAt(0)));
        assertEquals("Facerea 2, 4", ((TextView) list.getChildAt(0).findViewById(R.id.refText)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals("Fc 2, 4", shadowOf(bible).getNextStartedActivity().getStringExtra(VerseActivity.ARG_REF));

        SearchView searchView = (SearchView) shadowOf(bible).getOptionsMenu().findItem(R.id.searchItem).getActionView();
        AutoCompleteTextView field = searchView.findViewById(R.id.search_src_text);
        field.setText("dumn");
        waitFor(() -> field.getAdapter().getCount() > 0);
        assertEquals("dumnezeu (13)", field.getAdapter().getItem(0).toString());
    }

    static void touch(View pie, float x, float y) {
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void chartFiltersByTestamentAndBook() {
        BibleActivity bible = buildIndex();
        RecyclerView list = search(bible, "cuv*");
        bible.findViewById(R.id.filterButton).performClick();
        PopupWindow chart = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SearchPieChartView pie = chart.getContentView().findViewById(R.id.pie);
        pie.layout(0, 0, 200, 200);
        // The first slice starts at the top, going clockwise: NT, then VT.
        touch(pie, 110, 5);
        assertEquals(4, list.getAdapter().getItemCount());
        touch(pie, 110, 5);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(info(bible), info(bible).contains("NT, In"));
        chart.getContentView().findViewById(R.id.backButton).performClick();
        chart.getContentView().findViewById(R.id.backButton).performClick();
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void invalidQueryAndNoResultsShowTheirMessages() {
        BibleActivity bible = buildIndex();
        search(bible, "\"cuvântul");
        assertEquals("Căutarea nu este validă", info(bible));
        View help = bible.findViewById(R.id.helpButton);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals("org.evbenix.be.search.SearchHelpActivity",
                shadowOf(bible).getNextStartedActivity().getComponent().getClassName());
        search(bible, "xyzzy");
        assertEquals("Niciun rezultat", info(bible));
    }
}
