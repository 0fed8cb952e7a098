package com.taltalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import com.taltalia.data.ApiClient;
import com.taltalia.data.ApiError;
import com.taltalia.standin.BackendServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Starts the backend stand-in for a test and waits for the app's main-thread callbacks. */
public final class TestBackend {

    private TestBackend() {
    }

    /**
     * Starts a fresh stand-in on a free loopback port, points the app at it and drops the app's
     * singletons, which would otherwise keep the last test's context, session and caches.
     */
    public static BackendServer start() throws Exception {
        BackendServer server = BackendServer.start(0);
        ApiClient.BASE_URL = server.url();
        // The class's own file, four levels below the classes folder (the sandbox gives no code source).
        Path classes = Paths.get(ApiClient.class.getResource("ApiClient.class").toURI()).getParent().getParent().getParent().getParent();
        List<Field> singletons = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes.resolve("com/taltalia"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, TestBackend.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == type) {
                        field.setAccessible(true);
                        singletons.add(field);
                        cancelRequests(field.get(null));
                    }
                }
            }
        }
        // What the cancelled requests had already posted reaches the old instances, not the new ones.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        for (Field field : singletons) {
            field.set(null, freshOrNull(field.getType()));
        }
        return server;
    }

    /** The last test's requests still running would call back into this one: they are cancelled. */
    private static void cancelRequests(Object singleton) throws IllegalAccessException {
        if (singleton == null) {
            return;
        }
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (field.getType() == AsyncHttpClient.class) {
                field.setAccessible(true);
                ((AsyncHttpClient) field.get(singleton)).cancelAllRequests(true);
            }
        }
    }

    /**
     * A new instance where the class has a no-argument constructor (eager singletons such as
     * WaterRepository never make another), else null (lazy ones made from a Context).
     */
    private static Object freshOrNull(Class<?> type) throws Exception {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Signs in through ApiClient (/users/login), so later requests carry the session; returns the profile JSON. */
    public static JSONObject signIn(String phone, String password) throws InterruptedException {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("password", password);
        JSONObject[] profile = new JSONObject[1];
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).request(ApiClient.BASE_URL + "/users/login", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        profile[0] = result.optJSONObject("data");
                    }

                    @Override
                    public void onError(ApiError error) {
                        throw new AssertionError("sign-in failed: " + error.getCode());
                    }
                });
        await(() -> profile[0] != null);
        return profile[0];
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
