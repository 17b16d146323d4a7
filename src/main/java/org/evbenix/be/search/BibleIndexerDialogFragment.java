/*
 * Shows a non-cancelable bottom sheet that starts the index build and reports its progress. Once
 * the view exists it registers a local receiver for INDEX_PROGRESS broadcasts and then starts
 * BibleIndexerService; each broadcast either updates the progress bar and text or, when marked
 * finished, closes the sheet and calls the optional Callback. The screen is kept on from onStart
 * to onStop, the action button stops indexing and closes, and the receiver is unregistered in
 * onDetach.
 */
package org.evbenix.be.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.evbenix.be.R;
import org.evbenix.be.utils.WordUtils;

public class BibleIndexerDialogFragment extends BottomSheetDialogFragment {
    private ProgressBar progressBar;
    private TextView progressText;

    private Callback callback;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to -1 for progress and time and false for finished, so a
            // broadcast with no progress shows the indeterminate bar and the finalize text.
            float progress = intent.getFloatExtra("progress", -1f);
            long remainingTime = intent.getLongExtra("time", -1L);
            boolean finished = intent.getBooleanExtra("finished", false);
            String book = intent.getStringExtra("book");

            if (finished) {
                // The build may end while the app is in the background, after the state was saved.
                dismissAllowingStateLoss();
                if (callback != null) {
                    callback.indexingFinished();
                }
                return;
            }

            progressBar.setIndeterminate(progress <= 0);
            progressBar.setProgress((int)progress);

            StringBuilder sb = new StringBuilder();
            if (book != null) {
                sb.append(book).append("\n");
            }
            if (progress < 0) {
                sb.append(getString(R.string.search_finalize));
            } else {
                // Milliseconds are rounded up to whole seconds before formatting: 61500 ms becomes
                // 61.5 and then 62. A progress of exactly 0 still takes this branch while the bar
                // is indeterminate.
                sb.append(getString(R.string.search_finishing_in)).append(" ~ ").append(WordUtils.timeToRelativeTime((int)Math.ceil(remainingTime / 1000f)));
            }

            progressText.setText(sb.toString());
        }
    };

    /**
     * The callback is kept only in a field, not in the arguments bundle, so a fragment recreated
     * by the system has none; passing null just leaves it unset.
     */
    public static BibleIndexerDialogFragment newInstance(@Nullable Callback callback) {
        BibleIndexerDialogFragment bibleIndexerDialogFragment = new BibleIndexerDialogFragment();
        if (callback != null) {
            bibleIndexerDialogFragment.callback = callback;
        }
        return bibleIndexerDialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setCancelable(false);

        return inflater.inflate(R.layout.bible_indexer_fragment, container, false);
    }

    @Override
    public void onViewCreated(@Nonnull View view, @Nullable Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.progressText);

        view.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BibleIndexerService.stopIndexing();
                dismiss();
            }
        });

        // The receiver is registered before the service starts so that its first broadcasts are
        // not missed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("org.evbenix.be.action.INDEX_PROGRESS"));
        BibleIndexerService.startIndexing(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @FunctionalInterface
    public interface Callback {
        void indexingFinished();
    }
}
