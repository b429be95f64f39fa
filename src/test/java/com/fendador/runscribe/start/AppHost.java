package com.fendador.runscribe.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.LaunchActivity;
import com.fendador.runscribe.activity.SignInActivity;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.service.RunscribeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.pod.PodStandIn;
import stubs.server.RestServer;

/**
 * The host's part of a run of the app under Robolectric, as Android would do it: the app is created
 * from the manifest (by Robolectric), the REST server stand-in is started (pods are added with the
 * pod stand-in, stubs.pod.PodStandIn, before the launch) and the app pointed at it
 * through the global preference scribe.prefs.api.url, RunscribeService is created and handed to every
 * bindService, services that the app starts are created, and LaunchActivity is launched as the
 * launcher does; then every activity the app starts is created, results go back to their callers and
 * finished activities are destroyed. The start (StartApp) and the job tests drive the app through it.
 */
public final class AppHost implements AutoCloseable {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        final Intent intent;
        /** 2 resumed, 1 paused, 0 stopped, -1 destroyed. */
        int state = 2;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    public final Application app;
    public final RestServer server;
    public final RunscribeService service;
    private final Deque<Entry> stack = new ArrayDeque<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private int toastsSeen;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    /** What the phone showed or did outside the app since the last describe(). */
    private final List<String> system = new ArrayList<>();
    /** The intents that the phone took outside the app (choosers, shares, settings), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    private AppHost(Application app, RestServer server, RunscribeService service) {
        this.app = app;
        this.server = server;
        this.service = service;
    }

    /** Starts the stand-ins, points the app at the server and launches LaunchActivity. */
    public static AppHost launch() throws IOException {
        AppHost host = start();
        try {
            host.launchFromLauncher();
        } catch (RuntimeException | Error e) {
            host.close();
            throw e;
        }
        return host;
    }

    /** As launch(), without launching: for a test that sets up phone state first. */
    public static AppHost start() throws IOException {
        AppStatics.beforeRun();
        Application app = RuntimeEnvironment.getApplication();
        RestServer server = RestServer.start(0);
        app.getSharedPreferences("scribe.shared_prefs.global", Context.MODE_PRIVATE).edit()
                .putString("scribe.prefs.api.url", server.baseUrl()).commit();
        // The client was built in RunscribeApp.onCreate with the default host: build it again, as the
        // app does after a server switch.
        RunscribeApiManager.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        ServiceController<RunscribeService> serviceController = Robolectric.buildService(RunscribeService.class).create();
        RunscribeService service = serviceController.get();
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunscribeService.class),
                service.onBind(new Intent(app, RunscribeService.class)));
        AppHost host = new AppHost(app, server, service);
        host.services.add(serviceController);
        return host;
    }

    public void launchFromLauncher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(launcher, null, -1);
        settle();
    }

    /** The user leaves the app (every activity finishes) and starts it again from the launcher. */
    public void relaunch() {
        while (!stack.isEmpty()) {
            finish(stack.pop());
        }
        settle();
        launchFromLauncher();
    }

    /** The user goes to the phone's home screen: the app's activity on top stops, the app stays open. */
    public AppHost pressHome() {
        stop(stack.peek());
        return settle();
    }

    /** The user turns the phone: the activity on top is recreated, its state saved and restored. */
    public AppHost rotate() {
        stack.peek().controller.recreate();
        return settle();
    }

    /** The user brings the app back from the recent apps: its activity on top starts and resumes. */
    public AppHost returnToApp() {
        resume(stack.peek());
        return settle();
    }

    // ---------------------------------------------------------------------------------------------
    // Time and the host's part
    // ---------------------------------------------------------------------------------------------

    /** Lets the app run: the main looper's clock and real time advance together by about ms. */
    public AppHost pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step(20);
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Runs until the app is quiet for a moment (at most 10 s). */
    public AppHost settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() < end) {
            if (step(20)) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                break;
            }
        }
        return this;
    }

    /**
     * Runs until the condition holds, or fails after timeoutMs, the time that a quiet machine needs;
     * a busy one gets three times as long.
     */
    public AppHost until(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3 * timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "\n" + describe());
            }
            step(20);
        }
        return this;
    }

    /** One slice of time; true when an activity or service came or went. */
    private boolean step(long ms) {
        try {
            Thread.sleep(ms / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        boolean changed = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startService(started);
            changed = true;
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Entry caller = null;
            int requestCode = -1;
            for (Entry e : stack) {
                ShadowActivity.IntentForResult forResult = shadowOf(e.activity()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(started)) {
                    shadowOf(e.activity()).getNextStartedActivityForResult();
                    caller = forResult.requestCode >= 0 ? e : null;
                    requestCode = forResult.requestCode;
                    break;
                }
            }
            open(started, caller, requestCode);
            changed = true;
        }
        for (Iterator<Entry> it = stack.iterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (e.activity().isFinishing() || e.activity().isDestroyed()) {
                boolean wasTop = e == stack.peek();
                it.remove();
                finish(e);
                if (wasTop && !stack.isEmpty()) {
                    resume(stack.peek());
                }
                changed = true;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!stack.isEmpty()) {
            // A frame is drawn as on a phone: scroll-driven animations (drawers, pagers) advance in draw.
            current().getWindow().getDecorView().draw(frame);
        }
        return changed;
    }

    private void startService(Intent intent) {
        if (intent.getComponent().getClassName().equals(service.getClass().getName())) {
            // Robolectric lists every bindService as a start; Android keeps one RunscribeService.
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create()
                    .startCommand(0, services.size());
            services.add(controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void open(Intent intent, Entry caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                system(intent, caller, requestCode);
                return;
            }
            component = new ComponentName(app, info.activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry top = stack.peek();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                finish(stack.pop());
            }
            top = null;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean below = false;
            for (Entry e : stack) {
                below |= e.activity().getClass() == cls;
            }
            while (below && stack.peek().activity().getClass() != cls) {
                finish(stack.pop());
            }
            top = stack.peek();
        }
        if (top != null && top.activity().getClass() == cls && isSingleTop(cls, intent)) {
            pause(top);
            top.controller.newIntent(intent);
            resume(top);
            return;
        }
        if (top != null) {
            // A finishing activity is paused too before the next one resumes, as on a phone.
            pause(top);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (top != null && !top.activity().isFinishing()) {
            stop(top);
        }
        stack.push(new Entry(controller, caller, requestCode, intent));
    }

    /** What the phone itself does for an intent that no activity of the app takes. */
    private void system(Intent intent, Entry caller, int requestCode) {
        outside.add(intent);
        String action = String.valueOf(intent.getAction());
        Activity activity = caller != null ? caller.activity() : current();
        if (action.equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            // The user allows every permission asked for.
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app).grantPermissions(names);
            system.add("permissions allowed: " + String.join(", ", names));
            if (activity != null) {
                activity.onRequestPermissionsResult(requestCode, names, new int[names.length]);
            }
            return;
        }
        int result = Activity.RESULT_CANCELED;
        if (action.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
            setBluetooth(true);
            result = Activity.RESULT_OK;
        } else if (action.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
        Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        system.add(action + (target != null ? " " + target.getAction() + " " + target.getType() : "")
                + (intent.getData() != null ? " " + intent.getData() : ""));
        if (caller != null && requestCode >= 0) {
            shadowOf(caller.activity()).receiveResult(intent, result, null);
        }
    }

    /** Turns the phone's Bluetooth on or off, with the broadcast that Android sends. */
    public void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    private boolean isSingleTop(Class<?> cls, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            return true;
        }
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception e) {
            return false;
        }
    }

    private void finish(Entry e) {
        Activity activity = e.activity();
        if (e.caller != null && e.requestCode >= 0 && !e.caller.activity().isDestroyed()) {
            shadowOf(e.caller.activity()).receiveResult(e.intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        destroy(e);
    }

    private static void pause(Entry e) {
        if (e.state == 2) {
            e.controller.pause();
            e.state = 1;
        }
    }

    private static void stop(Entry e) {
        pause(e);
        if (e.state == 1) {
            e.controller.stop();
            e.state = 0;
        }
    }

    private static void resume(Entry e) {
        if (e.state == 0) {
            e.controller.restart();
        }
        if (e.state >= 0 && e.state < 2) {
            e.controller.resume();
            e.state = 2;
        }
    }

    private static void destroy(Entry e) {
        stop(e);
        if (e.state == 0) {
            e.controller.destroy();
            e.state = -1;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // What the user does
    // ---------------------------------------------------------------------------------------------

    /** Signs in on SignInActivity as the user does and waits until Home has opened. */
    public AppHost signIn(String email, String password) {
        current(SignInActivity.class);
        tap("sign_in").type("email_address", email).type("password", password).tap("action_button");
        return until("Home", 20000, () -> isOpen(HomeActivity.class)).settle();
    }

    /** Whether an activity of this class is open (on top or below). */
    public boolean isOpen(Class<? extends Activity> cls) {
        for (Entry e : stack) {
            if (cls.isInstance(e.activity())) {
                return true;
            }
        }
        return false;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().activity();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> cls) {
        until(cls.getSimpleName() + " on top", 10000, () -> cls.isInstance(current()));
        return (T) current();
    }

    /** Taps the view with this id name (R.id.name) or, failing that, the one showing this text. */
    public AppHost tap(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new AssertionError("Nothing to tap: " + idOrText + "\n" + describe());
        }
        view.performClick();
        return settle();
    }

    /**
     * The end of a pull on this layout: its listener hears of it, as when the spinner's view
     * animation ends, an end that Robolectric's drawing never reaches.
     */
    public AppHost refresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /**
     * The user picks the app's dynamic shortcut with this short label on the launcher, once the
     * launcher shows it.
     */
    public AppHost shortcut(String label) {
        android.content.pm.ShortcutManager manager = app.getSystemService(android.content.pm.ShortcutManager.class);
        List<android.content.pm.ShortcutInfo> found = new ArrayList<>();
        until("shortcut " + label, 5000, () -> {
            manager.getDynamicShortcuts().stream().filter(s -> label.equals(String.valueOf(s.getShortLabel())))
                    .findFirst().ifPresent(found::add);
            return !found.isEmpty();
        });
        app.startActivity(new Intent(found.get(0).getIntent()));
        return settle();
    }

    /** Taps the toolbar's navigation button (the drawer's menu button, or up). */
    public AppHost navigate() {
        View toolbar = find(androidx.appcompat.widget.Toolbar.class, current().getWindow().getDecorView());
        View button = null;
        if (toolbar != null) {
            android.graphics.drawable.Drawable icon = ((androidx.appcompat.widget.Toolbar) toolbar).getNavigationIcon();
            for (int i = 0; i < ((ViewGroup) toolbar).getChildCount(); i++) {
                View child = ((ViewGroup) toolbar).getChildAt(i);
                if (child instanceof android.widget.ImageButton && ((android.widget.ImageButton) child).getDrawable() == icon) {
                    button = child;
                }
            }
        }
        if (button == null) {
            throw new AssertionError("No navigation button\n" + describe());
        }
        button.performClick();
        return settle();
    }

    public AppHost longTap(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new AssertionError("Nothing to long-tap: " + idOrText + "\n" + describe());
        }
        view.performLongClick();
        return settle();
    }

    public AppHost type(String id, String text) {
        View view = find(id);
        if (!(view instanceof EditText)) {
            throw new AssertionError("No text field " + id + "\n" + describe());
        }
        ((EditText) view).setText(text);
        return settle();
    }

    /** Chooses the menu item with this id name (R.id.name) or this title. */
    public AppHost menu(String idOrTitle) {
        int item = app.getResources().getIdentifier(idOrTitle, "id", app.getPackageName());
        if (item != 0) {
            // What the app's handlers return doesn't tell whether the item exists (some return false).
            shadowOf(current()).clickMenuItem(item);
            return settle();
        }
        View toolbar = find(androidx.appcompat.widget.Toolbar.class, current().getWindow().getDecorView());
        if (toolbar != null) {
            android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) toolbar).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (idOrTitle.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    return settle();
                }
            }
        }
        throw new AssertionError("No menu item " + idOrTitle + "\n" + describe());
    }

    private static View find(Class<?> type, View view) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(type, ((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public AppHost back() {
        Dialog dialog = openDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        return settle();
    }

    /** The view with this id name, or the first shown view whose text is this, in a dialog first. */
    public View find(String idOrText) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        for (View root : roots) {
            View view = id != 0 ? root.findViewById(id) : null;
            if (view == null) {
                view = findText(root, idOrText);
            }
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The entries of a zip that the app shares through its FileProvider (files/log-zip), each as text. */
    public java.util.Map<String, String> sharedZip(android.net.Uri uri) throws IOException {
        java.util.Map<String, String> entries = new java.util.TreeMap<>();
        File archive = new File(app.getFilesDir(), "log-zip/" + uri.getLastPathSegment());
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(archive))) {
            for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    // ---------------------------------------------------------------------------------------------
    // What the user sees
    // ---------------------------------------------------------------------------------------------

    /** The current activity, its fragments and the texts shown, with a dialog and new toasts. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("Screen: ").append(activity == null ? "(none)" : activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            List<String> names = new ArrayList<>();
            fragments(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), names);
            if (!names.isEmpty()) {
                out.append(" ").append(names);
            }
        }
        out.append('\n');
        if (activity != null) {
            texts(activity.getWindow().getDecorView(), out, "  ");
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("  Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out, "    ");
        }
        for (String line : system) {
            out.append("  Phone: ").append(line).append('\n');
        }
        system.clear();
        if (ShadowToast.shownToastCount() > toastsSeen) {
            out.append("  Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            toastsSeen = ShadowToast.shownToastCount();
        }
        return out.toString();
    }

    private static void fragments(List<Fragment> list, List<String> names) {
        for (Fragment f : list) {
            if (f.isVisible()) {
                names.add(f.getClass().getSimpleName());
                fragments(f.getChildFragmentManager().getFragments(), names);
            }
        }
    }

    private static void texts(View view, StringBuilder out, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(indent).append(text.toString().trim().replace('\n', ' '));
                if (view instanceof EditText) {
                    out.append("  [field]");
                } else if (view.isClickable()) {
                    out.append("  [button]");
                }
                out.append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out, indent);
            }
        }
    }

    /** Saves the current screen as a PNG; only where the native graphics runtime draws (x86_64). */
    public File screenshot(File file) throws IOException {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Dialog dialog = openDialog();
        if (dialog != null) {
            View dv = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    /** Closes the run: activities and services destroyed, the server stopped, the app's singletons reset. */
    @Override
    public void close() {
        try {
            while (!stack.isEmpty()) {
                destroy(stack.pop());
            }
            for (ServiceController<? extends Service> s : services) {
                s.destroy();
            }
            // The process ends: the timer that the last pause started dies with it, rather than
            // telling the next run's app (through the static bus) that it went to the background.
            ((RunscribeApp) app).stopActivityTransitionTimer();
        } finally {
            server.stop();
            PodStandIn.reset();
            AppStatics.afterRun();
        }
    }
}
