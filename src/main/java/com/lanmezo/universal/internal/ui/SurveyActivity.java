/*
 * Offers a survey for a session. launch builds it from the guest use case, skips a missing or
 * invalid one, and starts this activity in a new task with the survey as extra. An immediate
 * survey opens at once; otherwise each start shows a non-cancelable prompt, whose confirm opens
 * the survey link and whose cancel finishes. The link opens in a custom tab when a preferred
 * package is found, else through a plain VIEW intent, and either way the activity finishes.
 */
package com.lanmezo.universal.internal.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.helpers.CustomTabsHelper;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.util.Utils;

public class SurveyActivity extends AppCompatActivity {

    public static void launch(final Context context, final Session session) {
        final Usecase.Guest guest = session.usecase.guest();
        final Survey survey = Survey.with(guest != null ? guest.survey() : null);
        if (survey == null || !survey.isValid())
            return;
        // The survey is updated with the context and session before it is put into the intent.
        survey.update(context, session);

        final Intent intent = createIntent(context, survey);
        context.startActivity(intent);
    }

    private static Intent createIntent(final Context context, final Survey survey) {
        final Intent intent = new Intent(context, SurveyActivity.class);
        // NEW_TASK lets launch start the activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_SURVEY, survey);
        return intent;
    }

    private static final String EXTRA_SURVEY = "extra.survey";

    private Survey survey;
    private AlertDialog dialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);

        // A missing extra closes the activity at once.
        survey = getIntent().getParcelableExtra(EXTRA_SURVEY);
        if (survey == null) {
            finish();
            return;
        }

        // openSurvey calls finish here, so the onStart dialog is skipped by its isFinishing check.
        if (survey.immediate)
            openSurvey();
    }

    private void openSurvey() {
        final Uri uri = survey.uri(this);
        Universal.logger().i(String.format("Survey redirection: %s", uri));

        final String customTabsPackage;
        // Custom tabs are looked up only when Utils.hasIcsMr1() holds; otherwise the plain VIEW
        // intent is used.
        if (Utils.hasIcsMr1()) {
            customTabsPackage = CustomTabsHelper.getPreferredPackage(this);
        } else {
            customTabsPackage = null;
        }
        if (customTabsPackage == null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failed launch is only logged; the activity still finishes below.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Universal.logger().e(e);
            }
        } else {
            final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .enableUrlBarHiding()
                .setToolbarColor(ContextCompat.getColor(this, R.color.universal_colorPrimary))
                .setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out)
                .build();
            // Pins the tab to the preferred package so that package handles the URL.
            customTabsIntent.intent.setPackage(customTabsPackage);
            try {
                customTabsIntent.launchUrl(this, uri);
            } catch (ActivityNotFoundException e) {
                Universal.logger().e(e);
            }
        }

        // don't return to the empty screen
        finish();
    }

    /**
     * Skipped while finishing so no prompt appears over a closing activity; hideDialog clears the
     * field, so each start builds a new dialog.
     */
    private void showDialog() {
        if (isFinishing())
            return;
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this)
                .setMessage(survey.title)
                .setPositiveButton(survey.button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSurvey();
                    }
                })
                .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
            ;
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void hideDialog() {
        // Dismissed in onStop so the dialog window does not outlive the activity's visible state.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showDialog();
    }

    @Override
    protected void onStop() {
        hideDialog();
        super.onStop();
    }

}
