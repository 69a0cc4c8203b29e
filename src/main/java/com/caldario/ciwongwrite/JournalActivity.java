package com.caldario.ciwongwrite;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.caldario.ciwongwrite.widget.JournalView;
import com.caldario.epaper.R;

import java.io.IOException;

/**
 * Writing pad for answering by hand on a tablet. The caller names the picture file in the
 * "PHOTOPATH" extra; saving writes the writing there as a PNG and answers RESULT_OK, leaving
 * answers RESULT_CANCELED.
 */
public class JournalActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_PHOTO_PATH = "PHOTOPATH";

    private JournalView journalView;
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal);
        photoPath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
        journalView = (JournalView) findViewById(R.id.journal_view);
        findViewById(R.id.journal_clear).setOnClickListener(this);
        findViewById(R.id.journal_cancel).setOnClickListener(this);
        findViewById(R.id.journal_save).setOnClickListener(this);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.journal_clear) {
            journalView.clear();
        } else if (id == R.id.journal_cancel) {
            finish();
        } else if (id == R.id.journal_save) {
            save();
        }
    }

    private void save() {
        if (journalView.isEmpty()) {
            Toast.makeText(this, R.string.journal_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(photoPath)) {
            Toast.makeText(this, R.string.journal_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            journalView.saveTo(photoPath);
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, R.string.journal_save_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
