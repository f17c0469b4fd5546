package com.talrivel.video.activities.feedback;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.talrivel.video.BuildConfig;
import com.talrivel.video.R;
import com.talrivel.video.activities.BaseActivity;
import com.utils.CommonUtils;
import com.utils.ViewUtils;

/**
 * Feedback form: the user's message is sent with the e-mail app, to the app's feedback address.
 */
public class FeedbackActivity extends BaseActivity {

    protected Toolbar toolbar;

    protected EditText editMessage;

    protected void onInitFeedback() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * An empty message is not sent; the field says why. Otherwise the e-mail app opens with the
     * message and this screen closes.
     */
    protected void sendClicked() {
        String message = editMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            editMessage.setError(getString(R.string.feedback_empty));
            return;
        }

        String subject = getString(R.string.feedback_subject, getString(R.string.app_name), BuildConfig.VERSION_NAME);
        try {
            // The values go into a mailto URI, so they are encoded.
            CommonUtils.sendEmail(this, getString(R.string.feedback_email), Uri.encode(subject), Uri.encode(message));
            finish();
        } catch (ActivityNotFoundException e) {
            ViewUtils.showToast(R.string.feedback_no_email_app);
        }
    }

    protected void homeSelected() {
        finish();
    }
}
