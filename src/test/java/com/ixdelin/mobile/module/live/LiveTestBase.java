package com.ixdelin.mobile.module.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Shared set-up of the Robolectric tests: the stub server (REST + chat relay) on the ports that the
 * app's settings name, reset before each test, and the signed-in user written where the host app's sign-in
 * writes it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class LiveTestBase {
    protected static StubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        if (server == null) {
            String chat = context.getString(R.string.im_server_address);
            server = StubServer.start(Uri.parse(context.getString(R.string.api_base_url)).getPort(),
                    Integer.parseInt(chat.substring(chat.lastIndexOf(':') + 1)));
        }
        server.reset();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(openActivities);
        signIn("1", "Alice", "/files/icon-u1.png", "1000");
    }

    /**
     * Destroys the screens a test left open, as leaving the app would, and lets their last calls
     * (exitRoom, leaveRoom) land before the next test resets the server.
     */
    @After
    public void closeScreens() throws Exception {
        if (!openActivities.open.isEmpty()) {
            for (Activity activity : new ArrayList<>(openActivities.open)) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            }
            settle();
        }
    }

    private final OpenActivities openActivities = new OpenActivities();

    private static class OpenActivities implements Application.ActivityLifecycleCallbacks {
        final List<Activity> open = new ArrayList<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            open.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            open.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }
    }

    /** What the host app's sign-in stores for the module. */
    protected void signIn(String id, String name, String icon, String integral) {
        context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", id).putString("user_name", name).putString("user_icon", icon)
                .putString("user_token", "token-" + id).putString("integral", integral).commit();
    }

    /** Runs the main looper until the condition holds or 10 s pass; returns whether it held. */
    protected static boolean await(Callable<Boolean> condition) throws Exception {
        return await(condition, 10_000);
    }

    protected static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets pending network answers arrive for a while, for checks that nothing happens. */
    protected static void settle() throws Exception {
        await(() -> false, 700);
    }

    /** Runs the action with the stub server's HTTP side stopped, then serves again on the same port. */
    protected void whileServerIsDown(Callable<?> action) throws Exception {
        Field http = StubServer.class.getDeclaredField("http");
        http.setAccessible(true);
        ((HttpServer) http.get(server)).stop(0);
        try {
            action.call();
        } finally {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Uri.parse(context.getString(R.string.api_base_url)).getPort()), 0);
            h.createContext("/", server);
            h.start();
            http.set(server, h);
        }
    }

    /** Reads a private field, e.g. a listener that a stand-in player keeps. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
