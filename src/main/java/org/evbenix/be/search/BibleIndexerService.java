/*
 * Builds a Lucene index of the verses stored in the Realm database on the IntentService worker
 * thread, and reports progress through local broadcasts. startIndexing queues a start intent, and
 * onHandleIntent passes it to handleActionStart. That method takes a static lock, deletes the old
 * index, walks books, chapters and verses adding one document per verse, and stores the Bible's
 * name, build and id as commit data. Progress values go into instance fields, and a Runnable
 * posted to the main looper copies them into a broadcast. stopIndexing interrupts the worker
 * thread, and isIndexAvailable checks the index against the Realm verse count.
 */
package org.evbenix.be.search;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.util.Version;
import org.evbenix.be.model.Bible;
import org.evbenix.be.model.Book;
import org.evbenix.be.model.Chapter;
import org.evbenix.be.model.Verse;

public class BibleIndexerService extends IntentService {

	public static final String ACTION_START_INDEXING = "org.evbenix.be.action.START_INDEXING";
	public static final String ACTION_INDEX_PROGRESS = "org.evbenix.be.action.INDEX_PROGRESS";
	public static final String EXTRA_PROGRESS = "progress";
	public static final String EXTRA_TIME = "time";
	public static final String EXTRA_BOOK = "book";
	public static final String EXTRA_FINISHED = "finished";

	private static final String TAG = "BibleIndexer";

	/**
	 * Worker thread of the build in progress, or null; stopIndexing interrupts it and isRunning
	 * tests it, both without taking the lock.
	 */
	private static Thread runningThread;
	/**
	 * Static, so every service instance shares it; it is held for the whole build and released in
	 * the finally block of handleActionStart.
	 */
	private static Lock lock = new ReentrantLock();

	/**
	 * Caches a positive index check: set after a completed build or a matching count, and cleared
	 * by deleteIndex.
	 */
	private static boolean indexAvailable = false;

	public enum CommitData {
		Build,
		Version,
		Name
	}

	/**
	 * Built once per build and reused for each post; it reads the progress fields when it runs on
	 * the main thread, so a broadcast carries the latest values, not those current at post time.
	 */
	private Runnable message;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Written on the worker thread by publishProgress and read on the main thread by message.
	 */
	private float progress;
	private long remainingTime;
	private boolean finished;
	private String book;

	public BibleIndexerService() {
		super("BibleIndexerService");
	}

	public static void startIndexing(Context context) {
		Intent intent = new Intent(context, BibleIndexerService.class);
		intent.setAction(ACTION_START_INDEXING);
		context.startService(intent);
	}

	/**
	 * Only sets the interrupt flag; the indexing loop notices it after adding its current verse,
	 * and a call made before runningThread is set has no effect.
	 */
	public static void stopIndexing() {
		Thread thread = runningThread;
		if (thread != null)
			thread.interrupt();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && ACTION_START_INDEXING.equals(intent.getAction())) {
			handleActionStart();
			Log.d(TAG, "Done.");
		}
	}

	public static boolean isRunning() {
		Thread thread = runningThread;
		return thread != null && thread.isAlive();
	}

	/**
	 * Deletes only the files directly inside the index root, then the root itself, and marks the
	 * index unavailable. Returns false when the root does not exist.
	 */
	private static boolean deleteIndex(File indexRoot) {
		indexAvailable = false;
		if (!indexRoot.exists())
			return false;
		File[] files = indexRoot.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		return indexRoot.delete();
	}

	@NonNull
	public static File getIndexRootFile(@Nonnull Context context) {
		return new File(context.getFilesDir(), "bible-index");
	}

	public static boolean deleteIndex(@Nonnull Context context) {
		return deleteIndex(getIndexRootFile(context));
	}

	/**
	 * True when the Realm verse count equals the index document count, e.g. 31000 verses and
	 * maxDoc 31000; any IOException while opening the index gives false.
	 */
	public static boolean isIndexAvailable(@Nonnull Context context) {
		if (indexAvailable) return true;

		File indexRoot = getIndexRootFile(context);
		if (!indexRoot.exists()) return false;

		try (Realm realm = Realm.getDefaultInstance();
		     Directory dir = FSDirectory.open(indexRoot);
		     DirectoryReader reader = IndexReader.open(dir)) {
			indexAvailable = realm.where(Verse.class).count() == reader.maxDoc();
			return indexAvailable;
		} catch (IOException e) {
			indexAvailable = false;
			return false;
		}
	}

	private void handleActionStart() {
		// tryLock rather than lock, so a start that finds another build still holding the lock
		// returns at once instead of waiting for it.
		if (!lock.tryLock()) {
			Log.d(TAG, "Indexing in progress exit...");
			return;
		}

		File indexRoot = getIndexRootFile(this);
		if (deleteIndex(indexRoot))
			Log.d(TAG, "Deleted old index");

		try (Realm realm = Realm.getDefaultInstance();
		     Directory indexDir = FSDirectory.open(indexRoot)) {
			// Lucene's write lock is turned off, so within this class two builds are kept apart
			// only by the static lock.
			indexDir.setLockFactory(NoLockFactory.getNoLockFactory());
			runningThread = Thread.currentThread();
			// A request queued behind an earlier build on this instance needs these again.
			mainHandler = new Handler(Looper.getMainLooper());
			finished = false;
			message = new Runnable() {
				private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
				private Intent intent = new Intent(ACTION_INDEX_PROGRESS);

				@Override
				public void run() {
					intent.putExtra(EXTRA_PROGRESS, progress);
					intent.putExtra(EXTRA_TIME, remainingTime);
					intent.putExtra(EXTRA_FINISHED, finished);
					intent.putExtra(EXTRA_BOOK, book);
					broadcastManager.sendBroadcast(intent);
				}
			};
			BibleAnalyzer analyzer = new BibleAnalyzer();
			IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, analyzer);
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			// With no Bible stored this is null and the getName call below throws, which the
			// IOException handler does not catch; the finally block still releases the lock.
			final Bible bible = realm.where(Bible.class).findFirst();

			double startTime = System.currentTimeMillis();
			IndexWriter writer = new IndexWriter(indexDir, config);
			Map<String, String> data = new HashMap<>();
			data.put(CommitData.Name.name(), bible.getName());
			data.put(CommitData.Build.name(), String.valueOf(bible.getBuild()));
			data.put(CommitData.Version.name(), String.valueOf(bible.getId()));
			// Stored with the commit made when the writer closes, keyed by the CommitData names.
			writer.setCommitData(data);

			// Held as a float so that currentCount / count below divides in floating point.
			float count = realm.where(Verse.class).count();
			BibleDocumentBuilder docBuilder = new BibleDocumentBuilder();
			boolean canceled = false;
			Log.d(TAG, "Start indexing...");
			int currentCount = 0;
			long lastTime = 0;
			for (Book book : realm.where(Book.class).findAll()) {
				docBuilder.setRef(book.getRef());
				for (Chapter chapter : book.getChapters()) {
					docBuilder.setChapterNumber(chapter.getNumber());
					for (Verse verse : chapter.getVerses()) {
						docBuilder.setVerseId(verse.getId());
						docBuilder.setVerseNumber(verse.getNumber());
						docBuilder.setText(verse.getContent());
						writer.addDocument(docBuilder.getDocument());

						++currentCount;

						// check if canceled
						if (canceled = Thread.currentThread().isInterrupted()) {
							break;
						}

						long currentTime = System.currentTimeMillis();
						// Limits progress to one broadcast per 300 ms; lastTime starts at 0, so
						// the first verse always publishes.
						if (currentTime - lastTime > 300L) {
							float p = currentCount / count * 100.0f;
							// Elapsed time per verse times verses left: 1000 of 31000 done after
							// 2000 ms gives p of about 3.23 and t = 2 × 30000 = 60000 ms.
							long t = (long) ((currentTime - startTime) / currentCount * (count - currentCount));
							publishProgress(p, t, book.getLongRef());
							lastTime = currentTime;
						}
					}

					if (canceled) break;
				}

				if (canceled) break;
			}

			if (canceled)
				Log.d(TAG, "Indexing was canceled!");

			Log.d(TAG, "Indexing ended. Canceled? " + canceled);
			if (canceled) {
				publishProgress(-1.0f, 0, null);
				// An empty commit is written before the files are removed, and deleteIndex clears
				// indexAvailable.
				writer.deleteAll();
				writer.close();
				deleteIndex(indexRoot);
			}
			else {
				publishProgress(-1.0f, 0, null);
				writer.close();
				indexAvailable = true;
			}

			Log.d(TAG, "Index closed.");
			// Set before the last publish so the final broadcast reports finished with progress
			// 100.
			finished = true;
			publishProgress(100.0f, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit from the try, including runtime exceptions, releasing the lock;
			// mainHandler and message are rebuilt at the next start.
			runningThread = null;
			message = null;
			mainHandler = null;
			lock.unlock();
		}
	}

	private void publishProgress(float p, long t, String ref) {
		progress = p;
		remainingTime = t;
		book = ref;
		mainHandler.post(message);
	}

}
