/*
 * Drives the feedback form the way a user would: it types into the message field, presses send and
 * checks what leaves the screen. A blank message puts an error on the field and starts nothing. A
 * written one becomes a mailto view intent, and the test pulls its address, subject and body apart
 * as a mail app would. With no app able to take that intent, the form shows a toast and stays
 * open.
 */
package com.talrivel.video.activities.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.talrivel.video.BuildConfig;
import com.talrivel.video.R;
import com.utils.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FeedbackActivity feedback;
    private EditText message;

    @Before
    public void setUp() {
        PackageUtils.setAppContext(app);
        // Building with setup runs the form's creation, so the app context above is in place
        // before that.
        feedback = Robolectric.buildActivity(FeedbackActivity_.class).setup().get();
        message = feedback.findViewById(R.id.edit_message);
    }

    @Test
    public void aBlankMessageIsNotSentAWrittenOneGoesToTheEmailApp() {
        // Only spaces: the form counts this as blank, so the field gets the error, no intent is
        // started and the form stays open.
        message.setText("   ");
        feedback.findViewById(R.id.btn_send).performClick();
        assertEquals(app.getString(R.string.feedback_empty), message.getError().toString());
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertFalse(feedback.isFinishing());

        // Spaces at both ends, an ampersand and a question mark. The body must come back trimmed,
        // and its ampersand must be encoded in the URI, or the split on '&' below would cut the
        // body in two.
        message.setText(" More music & longer films, please? ");
        feedback.findViewById(R.id.btn_send).performClick();

        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // As a mail app reads it: the address, then the fields, each decoded on its own.
        String[] addressAndFields = mail.getData().getEncodedSchemeSpecificPart().split("\\?", 2);
        assertEquals(app.getString(R.string.feedback_email), Uri.decode(addressAndFields[0]));
        Map<String, String> fields = new HashMap<>();
        for (String field : addressAndFields[1].split("&")) {
            // Split at the first '=' only, so an '=' inside a value stays part of it.
            String[] nameAndValue = field.split("=", 2);
            fields.put(nameAndValue[0], Uri.decode(nameAndValue[1]));
        }
        assertEquals(app.getString(R.string.feedback_subject, app.getString(R.string.app_name), BuildConfig.VERSION_NAME), fields.get("subject"));
        assertEquals("More music & longer films, please?", fields.get("body"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void withoutAnEmailAppTheFormStaysAndSaysSo() {
        // Robolectric now throws ActivityNotFoundException when no activity resolves a started
        // intent, as on a device with no mail app.
        shadowOf(app).checkActivities(true);
        message.setText("Thanks");
        feedback.findViewById(R.id.btn_send).performClick();
        // Runs whatever the send left on the main looper before the toast is read.
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.feedback_no_email_app), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
    }
}
