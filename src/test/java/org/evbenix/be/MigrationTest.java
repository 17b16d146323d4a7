/*
 * Checks that a newer bundled Bible replaces the stored one while the user's notes survive and the
 * search index is dropped. The test first builds the index and adds two notes to chapter id 5. It
 * then makes the install look older by writing VERSION_CODE 1 to the "application" preferences and
 * "0" to bible.version. After a fresh process, the launcher must rewrite the version, keep both
 * notes and move on to BibleActivity. A second launch then starts BibleActivity straight away, and
 * the notes are still there.
 */
package org.evbenix.be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.evbenix.be.model.Verse;
import org.evbenix.be.search.BibleIndexerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A newer bundled Bible keeps the user's notes.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    static String noteOf(int verseId) {
        // The try-with-resources closes this Realm instance once the note text has been read.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Verse.class).equalTo("id", verseId).findFirst().getNote().getText();
        }
    }

    @Test
    public void updateKeepsNotesAndDropsTheIndex() throws IOException {
        BibleActivity bible = SearchTest.buildIndex();
        WebView page = NotesTest.pageView(ReadingTest.open(
                new Intent(bible, VerseActivity.class).putExtra(VerseActivity.ARG_CHAPTER_ID, 5)));
        NotesTest.addNote(page, 22, "Prima");
        NotesTest.addNote(page, 24, "A doua");

        // As an older install would look.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("application", Context.MODE_PRIVATE).edit().putInt("VERSION_CODE", 1).commit();
        File version = new File(app.getFilesDir(), "bible.version");
        Files.write(version.toPath(), "0".getBytes());

        StartTest.newProcess();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's update does not finish within setup, so this polls until an activity
        // start is recorded. peek leaves it queued for the getNextStartedActivity call below.
        SearchTest.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(BibleActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The stored version now reads "1", so the next launch sees nothing to update.
        assertEquals("1", new String(Files.readAllBytes(version.toPath())));
        assertFalse(BibleIndexerService.isIndexAvailable(app));
        assertEquals("Prima", noteOf(22));
        assertEquals("A doua", noteOf(24));

        StartTest.newProcess();
        LauncherActivity next = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // With matching versions the start is recorded right after setup, with no waiting.
        assertEquals(BibleActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Prima", noteOf(22));
    }
}
