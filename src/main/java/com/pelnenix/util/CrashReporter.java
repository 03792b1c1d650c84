/*
 * Writes the latest crash as a single text report in the app's files directory and lets the user
 * send it through a share chooser with the report attached. saveCrashReportToFile replaces any
 * previous report, and sendCrashReportViaEmail attaches the file only if it exists at send time.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {

    private static CrashReporter instance;

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static CrashReporter getInstance() {

        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    /**
     * The header lists the crash time in UTC with the zone name appended, then app and build
     * identifiers, then the selected event oid only when one is set, then blank lines and the
     * stack trace. An IOException is ignored, so the report may be missing or cut short.
     */
    public void saveCrashReportToFile(Throwable throwable) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(timeZone);
        String date = "CC App Crash Date: " + dateFormat.format(Calendar.getInstance(timeZone).getTime());
        String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        String eventOidLine = "CC Event Oid: " + Event.getSelectedEventOid();
        PrintWriter writer;
        File crashReportFile = getCrashFile();

        // The old report is deleted first so the file holds only the latest crash.
        if (crashReportExists()) {
            crashReportFile.delete();
        }

        if (crashReportFile.getParentFile() != null && !crashReportFile.getParentFile().exists()) {
            crashReportFile.getParentFile().mkdirs();
        }

        try {
            crashReportFile.createNewFile();
            writer = new PrintWriter(crashReportFile);
            writer.println(date);
            writer.println(appOid);
            writer.println(environment);
            writer.println(buildSha);
            writer.println(releaseVersion);

            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                writer.println(eventOidLine);
            }

            // println adds its own line separator after the two newlines, leaving blank lines
            // between the header and the trace.
            writer.println("\n\n");
            throwable.printStackTrace(writer);
            writer.close();
        } catch (IOException ignored) {
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        // The one fixed report location, shared by saving, the existence check and sending.
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    /**
     * The new-task flag is needed because the chooser starts from the application context, and the
     * read grant lets the chosen app open the attached report. If no app can handle the chooser, a
     * toast is shown instead.
     */
    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        intent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File crashReport = getCrashFile();

        if (crashReportExists()) {
            Uri reportUri = FileProvider.getUriForFile(context, "com.pelnenix.app9DTcDJDTov.file.provider", crashReport);
            intent.putExtra(Intent.EXTRA_STREAM, reportUri);
        }

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.universal_action_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * App-level admins receive the report at their own display email; everyone else gets the fixed
     * support address.
     */
    protected String getEmailRecipient() {
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        }
        return "help@support.example";
    }

    /**
     * Fills the subject string resource template with the app's display name.
     */
    protected String getCrashReportEmailSubject() {

        String displayName = ApplicationDelegate.getContext().getString(R.string.app_display_name);

        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, displayName);
    }

    /**
     * Fills the body template with the app's display name in the same way as the subject.
     */
    protected String getCrashReportEmailBody() {

        String displayName = ApplicationDelegate.getContext().getString(R.string.app_display_name);

        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, displayName);
    }
}
