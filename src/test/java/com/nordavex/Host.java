/*
 * Drives activities and services inside a Robolectric test the way the Android system would
 * between calls. start pushes a controller onto the running list, whose last entry is the top, and
 * pauses the previous top. settle then loops the main looper and three passes: one launches newly
 * requested activities, one delivers onStartCommand to bound services, and one tears down
 * finishing activities and returns their results to whoever asked. before routes every AsyncTask
 * through a counted thread pool so settle can wait for background work, and after destroys
 * whatever is still running. Queued work takes effect only once a test calls settle or advance.
 */
package com.nordavex;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavex.apputils.AppConstant;
import com.nordavex.stubs.StandInDevice;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: what Android does for the app and Robolectric does not. It launches the
 * activities that startActivity / startActivityForResult ask for (and hands results back), runs
 * onStartCommand of started services on the instance that is bound, and lets the main looper run
 * while background tasks (HttpRequester, downloads, image loads) finish. Used by the tests as a
 * JUnit rule and by the start command (StartApp).
 */
public class Host extends ExternalResource {

    /** Implicit intents (mail, dial, browser, video app) that no activity of the app takes. */
    public final List<Intent> external = new ArrayList<>();
    /**
     * Activities in launch order; the last element is the top, and REORDER_TO_FRONT moves an
     * existing entry to the end.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * Started-service intents waiting until the bind has created their Service instance; they
     * carry over between settle passes.
     */
    private final List<Intent> pendingServices = new ArrayList<>();
    /**
     * Open startActivityForResult calls, each removed once the launched activity finishes and its
     * result has been delivered.
     */
    private final List<Request> requests = new ArrayList<>();
    /**
     * Activities this host paused when another started over them; an activity is resumed only if
     * it is listed here, so each gets one pause and one matching resume.
     */
    private final List<Activity> paused = new ArrayList<>();
    /**
     * Last startId handed to onStartCommand; it counts up from 1, e.g. 1 and then 2, for the life
     * of this host.
     */
    private int startId;
    /** Background tasks of AsyncTasks not finished yet (they run on this host's threads). */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * A cached pool grows as needed, so AsyncTasks run side by side instead of waiting on each
     * other.
     */
    private final Executor threads = Executors.newCachedThreadPool();

    @Override
    protected void before() {
        // Static app state survives from one test to the next in the same JVM, so each test starts
        // with no screen, the home controls' flag cleared and no progress dialog.
        App.screen = App.SCREEN.NONE;
        App.lastscreen = App.SCREEN.NONE;
        AppConstant.enableUIClickOfHomeFrg = false;
        AppConstant.removeSimpleProgressDialog();
        StandInDevice.reset();
        // The counter goes up before the task is queued and down in finally, so a task that throws
        // still lets settle finish.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            inFlight.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    inFlight.decrementAndGet();
                }
            });
        });
    }

    @Override
    protected void after() {
        // Iterates over a copy because close removes entries from running.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            close(controller);
        }
    }

    /** Starts an activity as the launcher would and lets it settle. */
    public <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        Activity top = top();
        // The paused check keeps a top from being paused a second time when start is called again
        // before it was resumed.
        if (top != null && !paused.contains(top)) {
            controllerOf(top).pause();
            paused.add(top);
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        running.add(controller);
        // setup runs create, start, postCreate, resume and visible; the settle that follows runs
        // the work the activity posted and any activity it started.
        controller.setup();
        settle();
        return controller.get();
    }

    /** The activity on top, or null. */
    public Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** Runs what is due now, and keeps doing so while background tasks finish (at most 30 s). */
    public void settle() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | runs all three passes on every loop, even when an earlier
            // one found work. launchStartedActivities can call start, which enters settle again,
            // so a chain of launches settles depth first.
            boolean busy = launchStartedActivities() | startCommands() | closeFinished();
            // While tasks run, the loop sleeps 5 ms instead of spinning, then goes round again; an
            // AsyncTask's onPostExecute is posted to the main looper, and the next idle runs it.
            if (inFlight.get() > 0) {
                busy = true;
                sleep(5);
            }
            // The loop ends on the first pass where no host pass did anything, no task is in
            // flight and the looper has nothing due.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("background tasks still running after 30 s");
    }

    /** Lets the app's clock run for the given time, in steps of 100 ms, settling after each. */
    public void advance(long millis) {
        // For example, advance(250) idles for 100, 100 and then 50 ms with a settle after each, so
        // timers and the work they trigger interleave as they would on a device.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            settle();
        }
    }

    /** What the screen shows: activity, fragments, the visible texts, and a dialog on top. */
    public String describe() {
        // Example result: "MainActivity / HomeFragment\n  shows: [0 %] <b80>", plus a dialog line
        // only when the latest dialog is still showing.
        Activity top = top();
        if (top == null) {
            return "(no activity)";
        }
        StringBuilder out = new StringBuilder(top.getClass().getSimpleName());
        // Only support-library fragments are listed; framework fragments are not examined.
        if (top instanceof android.support.v4.app.FragmentActivity) {
            for (android.support.v4.app.Fragment fragment : ((android.support.v4.app.FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                out.append(" / ").append(fragment.getClass().getSimpleName());
            }
        }
        out.append("\n  shows:");
        texts(top.getWindow().getDecorView(), out);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  dialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped along with its whole subtree, so only what the user could see
        // is listed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Only drawables created from a resource have an id above 0; others are left out. An
            // alpha below 1, such as a half-transparent pause button, marks the image as faded.
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (image > 0) {
                out.append(" <").append(view.getResources().getResourceEntryName(image))
                        .append(view.getAlpha() < 1 ? " faded" : "").append('>');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private boolean launchStartedActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Takes one started intent per call; settle keeps calling until the queue is empty.
        Intent intent = app.getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        // The for-result queue is separate, and its head is consumed only when it holds this very
        // intent object; a plain startActivity therefore leaves later for-result entries
        // untouched.
        ShadowActivity.IntentForResult withResult = app.peekNextStartedActivityForResult();
        if (withResult != null && withResult.intent == intent) {
            app.getNextStartedActivityForResult();
        }
        Class<? extends Activity> activityClass = activityClass(intent);
        // An intent with no component, or with a class that cannot be loaded, is recorded in
        // external and not launched.
        if (activityClass == null) {
            external.add(intent);
            return true;
        }
        Activity caller = top();
        // With REORDER_TO_FRONT, an existing unfinished instance of the class moves to the top and
        // receives onNewIntent instead of a new instance being built; in this path the old top is
        // not paused.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (ActivityController<? extends Activity> controller : running) {
                if (controller.get().getClass() == activityClass && !controller.get().isFinishing()) {
                    running.remove(controller);
                    running.add(controller);
                    controller.newIntent(intent);
                    return true;
                }
            }
        }
        Activity launched = start(activityClass, intent);
        // The request is recorded after start returns, with the activity that was on top before
        // the launch as the caller.
        if (withResult != null && withResult.intent == intent && caller != null) {
            requests.add(new Request(caller, launched, withResult.requestCode));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * onStartCommand on the bound instance of each started service, once the bind made it. The
     * bound instances are read from Robolectric 4.18.1's own records (bindRealServices).
     */
    private boolean startCommands() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every newly started service into pendingServices first, so an intent whose bind
        // is not done yet is kept for a later pass.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            pendingServices.add(intent);
        }
        boolean busy = false;
        Map<?, ?> records = ReflectionHelpers.getField(ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
        for (Intent intent : new ArrayList<>(pendingServices)) {
            // Looked up by the intent's ComponentName. A missing record or a null service means
            // the bind has not happened yet, and the intent waits for a later pass.
            Object record = records.get(intent.getComponent());
            Service service = record == null ? null : ReflectionHelpers.getField(record, "service");
            if (service != null) {
                pendingServices.remove(intent);
                service.onStartCommand(intent, 0, ++startId);
                busy = true;
            }
        }
        return busy;
    }

    /** Closes the activities that finished; a result goes back to the one that asked for it. */
    private boolean closeFinished() {
        boolean busy = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                busy = true;
                // Taken before close, because close changes what top() returns.
                boolean wasTop = activity == top();
                close(controller);
                for (Request request : new ArrayList<>(requests)) {
                    if (request.launched == activity) {
                        requests.remove(request);
                        ShadowActivity shadow = shadowOf(activity);
                        // onActivityResult is protected, hence the reflective call; the result
                        // code and data are what the finished activity passed to setResult.
                        ReflectionHelpers.callInstanceMethod(request.caller, "onActivityResult",
                                ClassParameter.from(int.class, request.code),
                                ClassParameter.from(int.class, shadow.getResultCode()),
                                ClassParameter.from(Intent.class, shadow.getResultIntent()));
                    }
                }
                Activity below = top();
                // The activity now on top is resumed only if it is not finishing and this host
                // paused it; a finishing activity left on top stays paused until its own close.
                if (wasTop && below != null && !below.isFinishing() && paused.remove(below)) {
                    controllerOf(below).resume();
                }
            }
        }
        return busy;
    }

    private void close(ActivityController<? extends Activity> controller) {
        running.remove(controller);
        // An activity this host already paused is not paused again; any other is paused first, so
        // pause, stop and destroy run in that order.
        if (!paused.remove(controller.get())) {
            controller.pause();
        }
        controller.stop().destroy();
    }

    /**
     * Throws for an activity that was already closed, so misuse shows up at once.
     */
    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not running: " + activity);
    }

    /** An activity started for a result, and who asked. */
    private static class Request {
        final Activity caller;
        final Activity launched;
        final int code;

        Request(Activity caller, Activity launched, int code) {
            this.caller = caller;
            this.launched = launched;
            this.code = code;
        }
    }

    /**
     * Restores the interrupt flag instead of swallowing it.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
