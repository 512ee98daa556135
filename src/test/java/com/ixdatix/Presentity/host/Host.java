package com.ixdatix.Presentity.host;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric does not do by itself: it launches the app's launcher activity from the
 * manifest, brings up the activities that the app starts, creates the services it starts, hands the work
 * enqueued for a JobIntentService to that service and fires the alarms that are due.
 */
public final class Host {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public Host() {
        // bindService to one of the app's own services creates that service and connects its binder, as Android does
        // (otherwise Robolectric connects a null component and a null binder)
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Starts the activity that the manifest names as launcher, as Android does when the user taps the icon. */
    public Activity launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main);
        idle();
        return current();
    }

    /** Runs the main looper and all that the app asked of the host, until nothing is left to do. */
    public void idle() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class));
        for (int round = 0; round < 200; round++) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            Intent intent;
            // Robolectric hands out the newest start first; they start in the app's order (startActivities: the task stack)
            List<Intent> started = new ArrayList<>();
            while ((intent = shadowApp.getNextStartedActivity()) != null) started.add(0, intent);
            for (Intent next : started) start(next);
            busy |= !started.isEmpty();
            busy |= stopServices(shadowApp);
            while ((intent = shadowApp.getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // one instance per service class, as Android keeps it: a running service gets onStartCommand again
                ServiceController<? extends Service> running = services.get(cls);
                if (running == null) services.put(cls, running = Robolectric.buildService(cls, intent).create());
                startIds.merge(cls, 1, Integer::sum);
                running.withIntent(intent).startCommand(0, startIds.get(cls));
                busy = true;
            }
            busy |= stopServices(shadowApp);
            busy |= runEnqueuedWork();
            busy |= removeFinished();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                    busy = true;
                }
            }
            if (!busy) {
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();

    /** stopService, and stopSelf (with an id: the last start's), destroy the running service, as Android does. */
    private boolean stopServices(ShadowApplication shadowApp) throws Exception {
        boolean stopped = false;
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> running = services.remove(Class.forName(intent.getComponent().getClassName()));
            if (running != null) running.destroy();
            stopped |= running != null;
        }
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> e = it.next();
            ShadowService shadow = Shadows.shadowOf(e.getValue().get());
            if (!shadow.isStoppedBySelf() || (shadow.getStopSelfId() != 0 && shadow.getStopSelfId() != startIds.get(e.getKey()))) continue;
            it.remove();
            e.getValue().destroy();
            stopped = true;
        }
        return stopped;
    }

    private boolean runEnqueuedWork() throws Exception {
        List<Object[]> work;
        synchronized (WorkRecordingJobScheduler.WORK) {
            work = new ArrayList<>(WorkRecordingJobScheduler.WORK);
            WorkRecordingJobScheduler.WORK.clear();
        }
        for (Object[] item : work) {
            String name = ((JobInfo) item[0]).getService().getClassName();
            Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            Method handle = findMethod(service.getClass(), "onHandleWork");
            handle.setAccessible(true);
            handle.invoke(service, ((JobWorkItem) item[1]).getIntent());
            service.onDestroy();
            ShadowLooper.idleMainLooper();
        }
        return !work.isEmpty();
    }

    private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Intents for other apps (dialer, browser, mail, ...) that the app started; nothing on this host handles them. */
    public final List<Intent> external = new ArrayList<>();

    private void start(Intent intent) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                external.add(intent);
                return;
            }
            intent.setClassName(app, info.activityInfo.name);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!activities.isEmpty()) destroy(activities.remove(activities.size() - 1));
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                if (activities.get(i).get().getClass() == cls) {
                    while (activities.size() > i) destroy(activities.remove(activities.size() - 1));
                    break;
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().stop();
        activities.add(controller.setup());
    }

    private static void destroy(ActivityController<? extends Activity> controller) {
        Activity a = controller.get();
        if (a.isDestroyed()) return;
        controller.pause().stop().destroy();
    }

    /** Activities that finished go away, and the one under them comes back, as the back stack does. */
    private boolean removeFinished() {
        boolean changed = false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing() || activities.get(i).get().isDestroyed()) {
                boolean top = i == activities.size() - 1;
                Activity finished = activities.get(i).get();
                destroy(activities.remove(i));
                if (top && !activities.isEmpty()) deliverResult(finished, activities.get(activities.size() - 1).get());
                if (top && !activities.isEmpty()) activities.get(activities.size() - 1).restart().start().resume().postResume();
                changed = true;
            }
        }
        return changed;
    }

    /** An activity started for a result hands it to the activity under it before that one resumes, as Android does. */
    private static void deliverResult(Activity finished, Activity under) {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
            Method target = instrumentation.getClass().getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            target.setAccessible(true);
            Object request = target.invoke(instrumentation, finished.getIntent());
            java.lang.reflect.Field code = request.getClass().getDeclaredField("requestCode");
            code.setAccessible(true);
            if (code.getInt(request) < 0) return;
        } catch (ReflectiveOperationException | RuntimeException notForResult) {
            return;
        }
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(finished);
        Shadows.shadowOf(under).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The user leaves the app and comes back to it: the top activity stops and starts again. */
    public void leaveAndReturn() throws Exception {
        activities.get(activities.size() - 1).pause().stop().restart().start().resume().postResume();
        idle();
    }

    /** The activity on top that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The windows that show now, the activity's first and its dialogs after it. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        Activity top = current();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            Activity owner = owner(root == null ? null : root.getContext());
            if (root != null && root.isShown() && (owner == null || owner == top) && !isWindowOfOther(root, top)) roots.add(root);
        }
        // the activity's window (TYPE_BASE_APPLICATION) under the dialogs (TYPE_APPLICATION and above)
        roots.sort(java.util.Comparator.comparingInt(r -> ((WindowManager.LayoutParams) r.getLayoutParams()).type));
        return roots;
    }

    /** The window of an activity under the top one (its decor view's context is no activity, so owner() misses it). */
    private boolean isWindowOfOther(View root, Activity top) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() != top && c.get().getWindow() != null && c.get().getWindow().peekDecorView() == root) return true;
        }
        return false;
    }

    private static Activity owner(android.content.Context context) {
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The texts that the screen shows, window by window. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows()) collect(root, out);
        return out;
    }

    /** The texts that this view and its children show. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getText().length() > 0) out.add(t.getText().toString());
            else if (t instanceof EditText && t.getHint() != null) out.add("[" + t.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the windows that show into a PNG file, the dialogs centred over the activity. */
    public File screenshot(String path) throws Exception {
        List<View> roots = windows();
        View base = roots.get(0);
        int w = base.getWidth() > 0 ? base.getWidth() : 480, h = base.getHeight() > 0 ? base.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            int save = canvas.save();
            canvas.translate(Math.max(0, (w - root.getWidth()) / 2f), Math.max(0, (h - root.getHeight()) / 2f));
            if (root != base) canvas.drawColor(0x66000000);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
