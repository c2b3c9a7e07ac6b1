package com.zenrano.radiogandharvagana.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.zenrano.radiogandharvagana.AppConfig;
import com.zenrano.radiogandharvagana.autov2.MusicService;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for what Android itself does for the app and Robolectric, the host here, leaves out:
 * granting the manifest's permissions, binding the real MusicService for MediaBrowserCompat,
 * routing media-session controller calls to the session's callback, and playing the config's
 * stream URLs (ShadowMediaPlayer, which plays nothing, with a preparation delay of PREPARATION_MS).
 * It also starts the metadata service stand-in, and counts the app's unfinished background work
 * (AndroidAnnotations' @Background methods) so that launch and settle can wait for it.
 */
public final class Host {
    public static final int PREPARATION_MS = 500;
    // The framework's binder holds the service weakly.
    private static MusicService service;
    private static final AtomicInteger busy = new AtomicInteger();

    /** Sets the host up for the current Robolectric application, before the app starts. */
    @SuppressWarnings("unchecked")
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Install-time permissions, granted as the system grants them.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        BackgroundExecutor.setExecutor(task -> {
            busy.incrementAndGet();
            BackgroundExecutor.DEFAULT_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        });
        Map<String, Object> config = AppConfig.getInstance(app).properties;
        MetadataServer.start((String) config.get("urlApi"));
        for (Map<String, Object> flux : (List<Map<String, Object>>) config.get("flux")) {
            for (String key : new String[]{"urlFlux", "urlFluxHD"}) {
                if (flux.get(key) != null) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(flux.get(key).toString()),
                            new ShadowMediaPlayer.MediaInfo(3600000, PREPARATION_MS));
                }
            }
        }
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, MusicService.class));
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, intent);
        routeSessions(controller.get().getSystemService(MediaSessionManager.class));
        service = controller.create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Starts the manifest's launcher activity, follows its intent to the screen it opens and waits
     * until that screen is connected to the media session and its background work is done.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(activityOf(launcher), launcher).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityOf(next), next).setup().get();
        for (int i = 0; i < 500 && MediaControllerCompat.getMediaController(screen) == null; i++) {
            idle(10);
        }
        for (int i = 0; i < 10; i++) {
            idle(10);
        }
        settle();
        return screen;
    }

    /** Waits until the app's background work is done, then runs what the main thread has due. */
    public static void settle() {
        for (int i = 0; i < 500 && busy.get() > 0; i++) {
            idle(10);
        }
        idle(10);
    }

    /** Runs what the main thread has due, after letting other threads work for a while. */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<? extends Activity> activityOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Media sessions get a system service whose controllers reach the session's callback: each
    // controller call X(package, args) becomes the callback's onX(package, pid, uid, args).
    private static void routeSessions(MediaSessionManager manager) {
        // Every session-manager call other than createSession returns false, 0 or null here, where
        // Android's system service does that call's work.
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class, (p, method, args) ->
                method.getName().equals("createSession") ? session((ISessionCallback) args[1]) : none(method)));
    }

    private static ISession session(ISessionCallback callback) {
        ISessionController controller = proxy(ISessionController.class, (p, method, args) -> {
            String name = method.getName();
            String target = "on" + (name.startsWith("send") ? name.substring(4) : Character.toUpperCase(name.charAt(0)) + name.substring(1));
            for (Method on : ISessionCallback.class.getMethods()) {
                if (args != null && on.getName().equals(target) && on.getParameterCount() == args.length + 2) {
                    Object[] onArgs = new Object[args.length + 2];
                    onArgs[0] = args[0];
                    // The callback always gets this process's own pid and uid as the caller's.
                    onArgs[1] = Process.myPid();
                    onArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, onArgs, 3, args.length - 1);
                    return on.invoke(callback, onArgs);
                }
            }
            // Any other controller call returns false, 0 or null, where a system session would
            // answer it.
            return name.equals("getPackageName") ? RuntimeEnvironment.getApplication().getPackageName() : none(method);
        });
        return proxy(ISession.class, (p, method, args) -> method.getName().equals("getController") ? controller : none(method));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getDeclaringClass() == Object.class ? method.invoke(binder, args) : handler.invoke(p, method, args)));
    }

    private static Object none(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
    }
}
