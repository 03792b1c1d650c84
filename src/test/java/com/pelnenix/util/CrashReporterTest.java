/*
 * Robolectric tests of the crash reporter singleton. The default uncaught-exception handler should
 * write a report file with a header of app and build details, the selected event when one is
 * stored, and the stack trace. Sending by email should start a chooser wrapping an email intent
 * whose recipient changes for an app-level admin, and a toast should appear when no app can take
 * it.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final CrashReporter reporter = CrashReporter.getInstance();

    private String crash() throws Exception {
        // Calling the installed default handler directly keeps the test thread alive; if no
        // handler were installed this would throw a NullPointerException.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The report is read back in the platform default charset.
        return new String(Files.readAllBytes(new File(application.getFilesDir(), "crash_report.txt").toPath()));
    }

    @Test
    public void anUncaughtExceptionLeavesACrashReport() throws Exception {
        assertFalse(reporter.crashReportExists());
        String report = crash();
        assertTrue(reporter.crashReportExists());
        assertTrue(report.startsWith("CC App Crash Date: "));
        assertTrue(report.contains("CC App Oid: 9DTcDJDTov\nCC Build Environment: development\n"
                + "CC Build Sha: local-build\nCC Release Version: 1.0\n\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));

        // commit writes synchronously, so the stored event is in place before the next crash
        // builds its header.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("selected_event_oid", "event7").commit();
        // The event line sits right after the release version line.
        assertTrue(crash().contains("CC Release Version: 1.0\nCC Event Oid: event7\n"));
    }

    @Test
    public void sendsTheReportByEmail() {
        // A saved report gives the email something to attach.
        reporter.saveCrashReportToFile(new RuntimeException());
        reporter.sendCrashReportViaEmail();
        Intent chooser = shadowOf(application).getNextStartedActivity();
        // Started from the application context, the chooser needs a task of its own.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The email intent is nested inside the chooser as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@support.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bearing "));
        Uri report = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served through a file provider, so the URI carries that provider's
        // authority rather than a file path.
        assertEquals("com.pelnenix.app9DTcDJDTov.file.provider", report.getAuthority());

        // With the app-level admin flag and a display email stored, the recipient switches to that
        // user's address.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean("user_admin_at_app_level", true).putString("user_display_email", "admin@example.com").commit();
        reporter.sendCrashReportViaEmail();
        email = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"admin@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void withNoEmailAppAToastSaysSo() {
        // Activity checking makes starting an unresolvable intent fail, sending the reporter down
        // its no-email path.
        shadowOf(application).checkActivities(true);
        reporter.sendCrashReportViaEmail();
        assertEquals(application.getString(R.string.no_email_app_toast), ShadowToast.getTextOfLatestToast());
    }
}
