/*
 * Subscribes to Play services activity recognition for enter and exit transitions of still,
 * walking, in-vehicle, bicycle and running. The transitions arrive through a receiver registered
 * at run time on a private action. Each batch is reduced to its last event: entering STILL becomes
 * STATE_IDLE, and entering any other activity type becomes STATE_MOVING, both passed to one
 * listener. A single shared instance holds the context, the receiver, one PendingIntent and the
 * `active` flag, which keeps the receiver and the request from being registered twice. A
 * stopTransitionUpdates call does nothing until startTransitionUpdates has activated the manager;
 * it then reports STATE_IDLE, unregisters, cancels the request and clears the listener.
 */
package com.solbedex.managers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects movement of the user and provides it to listener
 */
public class ActivityTransitionManager {

    private final String logTag = ActivityTransitionManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept afterwards, so the context given on that
     * first call is the one used for registering, unregistering and the PendingIntent.
     */
    private static ActivityTransitionManager instance;

    /**
     * Shared by the PendingIntent and the receiver's IntentFilter; onReceive also checks it, so
     * all three must match or no events get through.
     */
    private final String transitionAction = "com.solbedexTRANSITIONS_RECEIVER_ACTION";
    private TransitionReceiver transitionReceiver;

    private Context context;

    private PendingIntent pendingIntent;

    /**
     * Set only after a non-null listener starts updates and cleared only by stopTransitionUpdates;
     * it decides whether start registers anything and whether stop has anything to undo.
     */
    private boolean active = false;

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static ActivityTransitionManager getInstance(Context context) {

        if (instance == null) {
            instance = new ActivityTransitionManager(context);
        }

        return instance;
    }

    private ActivityTransitionManager(Context context) {
        this.context = context;
        this.transitionReceiver = new TransitionReceiver();
        Intent intent = new Intent(transitionAction);
        // Built once with request code 0 and no flags, so stopTransitionUpdates removes updates
        // with the same PendingIntent that started them.
        pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
    }

    private ActivityStateListener listener = null;

    /**
     * Each call replaces the listener. Passing null while inactive starts nothing; passing null
     * while active only detaches the listener and leaves the subscription running.
     */
    public void startTransitionUpdates(ActivityStateListener activityStateListener) {

        this.listener = activityStateListener;
        // Already subscribed: the new listener gets STATE_IDLE at once as its starting state, and
        // nothing is registered again.
        if (active) {
            if (listener != null) {
                notifyState(ActivityState.STATE_IDLE);
            }
            return;
        }
        if (listener == null) {
            return;
        }
        active = true;
        // The receiver is registered before updates are requested, so it is in place before any
        // transition broadcast can arrive.
        context.registerReceiver(transitionReceiver, new IntentFilter(transitionAction));

        ActivityRecognitionClient client = ActivityRecognition.getClient(context);

        // Ten transitions, an enter and an exit for each of five activity types. Exit events are
        // still delivered but handleActivityTransitionEvent ignores them.
        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.RUNNING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
        Task<Void> task = client.requestActivityTransitionUpdates(
                request,
                pendingIntent);

        // Success and failure are only logged; `active` is already true, so a failed request still
        // needs stopTransitionUpdates before a new start will register again.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // handle success
                Log.d(logTag, "start ActivityRecognition onSuccess");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // handle error
                Log.d(logTag, "start ActivityRecognition error : " + e.getMessage());
            }
        });
    }

    public void stopTransitionUpdates() {
        if(!active) {
            return;
        }
        // The listener is told STATE_IDLE before it is cleared, so it does not stay in
        // STATE_MOVING after updates end.
        if (listener != null) {
            notifyState(ActivityState.STATE_IDLE);
        }

        context.unregisterReceiver(transitionReceiver);

        Task<Void> task = ActivityRecognition.getClient(context).removeActivityTransitionUpdates(
                pendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // handle error
                Log.d(logTag, "stop ActivityRecognition error : " + e.getMessage());
            }
        });

        // Cleared last, so a later startTransitionUpdates registers the receiver and the request
        // again.
        listener = null;
        active = false;
    }

    private void notifyState(ActivityState state) {
        if (listener != null) {
            listener.onActivityStateChanged(state);
        }
    }

    /**
     * Listener for activity state change
     */
    public interface ActivityStateListener {
        /**
         * Provides the latest activity state of the user
         *
         * @param activityState - current activity state
         */
        void onActivityStateChanged(ActivityState activityState);
    }

    /**
     * Detector of activity transition state
     */
    final class TransitionReceiver extends BroadcastReceiver {
        /**
         * Broadcast receiver listener for activity transition event
         *
         * @param intent  - intent holding info about event
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any broadcast whose action differs from the one this manager requested.
            if (!TextUtils.equals(transitionAction, intent.getAction())) {
                return;
            }
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                if (result != null) {
                    List<ActivityTransitionEvent> events = result.getTransitionEvents();
                    if (!events.isEmpty()) {
                        // Only the last event of the batch counts; for a batch [enter WALKING,
                        // enter STILL] the listener gets only STATE_IDLE.
                        ActivityTransitionEvent newEvent = events.get(events.size() - 1);
                        Log.d(logTag, "handleActivityTransitionResult: " + newEvent.getActivityType());
                        handleActivityTransitionEvent(newEvent);
                    }
                }
            }
        }
    }

    /**
     * Handles current activity transition event
     *
     * @param newEvent  - activity recognition transition event
     */
    private void handleActivityTransitionEvent(ActivityTransitionEvent newEvent) {
        // Exit transitions produce no state change; only an enter decides the reported state.
        if (newEvent.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            if (newEvent.getActivityType() == DetectedActivity.STILL) {
                Log.d(logTag, "handleActivityTransitionEvent: " + ActivityState.STATE_IDLE);
                notifyState(ActivityState.STATE_IDLE);
            } else {
                Log.d(logTag, "handleActivityTransitionEvent: " + ActivityState.STATE_MOVING);
                notifyState(ActivityState.STATE_MOVING);
            }
        }
    }

    /**
     * Current activity state of the user
     */
    public enum ActivityState {
        /**
         * Is not moving
         */
        STATE_IDLE,
        /**
         * Is moving
         */
        STATE_MOVING
    }
}
