package com.lanmezo.universal.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.util.Feature;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * The waiting screen shown while a scenario runs between screens (connecting, queueing): a spinner
 * and a cancel button that stops the scenario. It closes when the scenario ends or the call becomes
 * active, the call screen then taking over. Shown only when the loading activity feature is on, or
 * when a link of the SDK opens it (the manifest's deep link aliases), which it starts.
 */
public class UniversalLoadingActivity extends AppCompatActivity {

  public static void start(Context context) {
    // With the feature off, nothing is shown and the scenario runs without this screen.
    if (!Feature.LOADING_ACTIVITY.isEnabled(context)) {
      return;
    }
    final Intent intent = new Intent(context, UniversalLoadingActivity.class);
    // NEW_TASK lets a non-activity context start it. SINGLE_TOP keeps a second start from stacking
    // another copy on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final FrameLayout root = new FrameLayout(this);
    final ProgressBar progress = new ProgressBar(this);
    progress.setIndeterminate(true);
    root.addView(progress, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    final Button cancel = new Button(this);
    cancel.setText(R.string.universal_cancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Universal.stop();
      }
    });
    root.addView(cancel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    setContentView(root);
    // A link opened on the phone comes in through the manifest's deep link filters.
    if (savedInstanceState == null && getIntent().getData() != null && Feature.DEEPLINK.isEnabled(this)) {
      Universal.start(getIntent());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registering before the check leaves no gap: an end before it is caught by the check, and one
    // after it by the event.
    Universal.register(this);
    // The scenario may have ended while this screen was hidden.
    if (!Universal.scenario().is(Scenario.Status.ACTIVE)) {
      finish();
    }
  }

  @Override
  protected void onStop() {
    // Events are missed while stopped, which is why onStart checks the status again.
    Universal.unregister(this);
    super.onStop();
  }

  @Event
  public void onScenarioStatusEvent(Scenario.StatusEvent event) {
    if (event.status() == Scenario.Status.ENDED) {
      finish();
    }
  }

  @Event
  public void onCallStatusEvent(StatusEvent event) {
    // The call screen takes over once the call is active.
    if (event.status() == net.midanex.sdk.Call.Status.ACTIVE) {
      finish();
    }
  }
}
