/*
 * Carries the user's notes from the existing bible.realm into a fresh copy of the bundled
 * bible.realm asset, then replaces the old file with it. The old file is opened as a DynamicRealm
 * and the new one in the cache directory at newVersion. Each Note is recreated and linked to the
 * new Verse with the same id, all in one transaction. The result is written to a temporary file,
 * both databases are deleted, and the temporary file is renamed to bible.realm. The rename outcome
 * reaches the callback on the main thread.
 */
package org.evbenix.be;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;

import org.evbenix.be.model.Note;
import org.evbenix.be.model.Verse;

class BibleMigrationAsyncTask extends AsyncTask<Void, Integer, Boolean> {

  @FunctionalInterface
  public interface Callback {
    void onFinish(boolean success);
  }

  private final int newVersion;
  /**
   * Released in onPostExecute, once the callback has run.
   */
  private Context context;

  private File getCacheDir() {
    return context.getCacheDir();
  }

  private File getFilesDir() {
    return context.getFilesDir();
  }

  private Callback callback;

  BibleMigrationAsyncTask(int newVersion, Context context, Callback callback) {
    this.newVersion = newVersion;
    this.context = context;
    this.callback = callback;
  }

  @Override protected Boolean doInBackground(Void... v) {
    RealmConfiguration oldConfiguration =
        new RealmConfiguration.Builder().name("bible.realm").build();
    // A DynamicRealm needs no model classes or migration, so the older schema can be read as it
    // stands.
    DynamicRealm oldRealm = DynamicRealm.getInstance(oldConfiguration);
    long oldVersion = oldRealm.getVersion();

    RealmConfiguration newConfiguration =
        new RealmConfiguration.Builder().assetFile("bible.realm").name("migration.realm")
            .schemaVersion(newVersion)
            .directory(getCacheDir())
            .build();
    // Deletes any leftover copy from an earlier run so the asset is copied afresh.
    Realm.deleteRealm(newConfiguration);
    Realm newRealm = Realm.getInstance(newConfiguration);
    Log.d("BE", String.format(">>> Migrate from schema %d to schema %d ...\n", oldVersion,
        newRealm.getVersion()));
    RealmResults<DynamicRealmObject> dynamicResults =
        oldRealm.where("Note").findAll();
    Log.d("BE", ">>> Objects that need migration " + dynamicResults.size());
    newRealm.beginTransaction();
    for (DynamicRealmObject note : dynamicResults) {
      // Only the verse id is carried over; the link is rebuilt against the new database's verse
      // with that id.
      int verseId = note.getObject("verse").getInt("id");
      Note copy = newRealm.createObject(Note.class);
      copy.setCreated(note.getDate("created"));
      copy.setModified(note.getDate("modified"));
      copy.setText(note.getString("text"));
      copy.setTitle(note.getString("title"));

      Verse verse = newRealm.where(Verse.class).equalTo("id", verseId).findFirst();
      // Both sides of the note–verse link are set.
      verse.setNote(copy);
      copy.setVerse(verse);
    }
    newRealm.commitTransaction();

    // A timestamped name keeps the copy apart from bible.realm until the rename.
    File tempFile = new File(getFilesDir(), System.currentTimeMillis() + ".realm");
    newRealm.writeCopyTo(tempFile);
    newRealm.close();
    oldRealm.close();
    // Both realms are closed first because Realm only deletes files of closed instances.
    Realm.deleteRealm(oldConfiguration);
    Realm.deleteRealm(newConfiguration);
    // renameTo reports failure as false, which becomes the task's result.
    boolean success = tempFile.renameTo(new File(getFilesDir(), "bible.realm"));
    Log.d("BE", ">>> Migration with success? " + success);
    return success;
  }

  @Override protected void onPostExecute(Boolean r) {
    callback.onFinish(r);
    // Dropped so the finished task holds no reference to the context.
    context = null;
  }
}
