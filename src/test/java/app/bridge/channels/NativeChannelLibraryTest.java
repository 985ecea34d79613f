package app.bridge.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import androidx.lifecycle.c1_2;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.components.ComponentContainer;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;

import crypto.hmac.ConfigurableHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import results.CallResult;
import storage.EventDatabase;

@RunWith(RobolectricTestRunner.class)
public class NativeChannelLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Task succeeded(Object value) {
        TaskCompletionSource source = new TaskCompletionSource();
        source.setResult(value);
        return source.task;
    }

    private static Task failed(Exception error) {
        TaskCompletionSource source = new TaskCompletionSource();
        source.setException(error);
        return source.task;
    }

    @Test
    public void keyEventReplyTellsWhetherHandled() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        NativeChannelHandler reply = new NativeChannelHandler(0, new NativeChannelHandler(0, (KeyEventChannel.EventResponseHandler) handled::add));
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{\"other\":1}"));
        reply.reply(null);
        assertEquals(List.of(true, false, false), handled);
        assertSame(handled, new NativeChannelHandler(1, handled).create(new ComponentContainer()));
    }

    @Test
    public void executeClearsDroppedEventsAndStampsUploadOrSchedulesContexts() {
        x1.f_2 store = new x1.f_2(new EventDatabase(EventDatabase.schemaVersion, context, "events.db"), new shared.CaseAction(27));
        SQLiteDatabase db = store.a();
        db.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", new Object[]{"source", 1, 3});
        db.execSQL("UPDATE global_log_event_state SET last_metrics_upload_ms = ?", new Object[]{5});
        long before = System.currentTimeMillis();
        assertNull(new NativeChannelHandler(12, new w1.i_2(store)).execute());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "log_event_dropped"));
        long stamped = DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null);
        assertTrue(stamped >= before && stamped <= System.currentTimeMillis());

        store.activeContexts.addAll(List.of(new q1.i_2("cct"), new q1.i_2("fcm")));
        List<String> scheduled = new ArrayList<>();
        new NativeChannelHandler(0, new j4.b0_2(store, (transport, attempt, force) -> scheduled.add(transport.backendName + attempt + force))).execute();
        assertEquals(List.of("cct1false", "fcm1false"), scheduled);
        db.close();
    }

    @Test
    public void taskListenersByKind() {
        Intent intent = new Intent("message");
        PowerManager.WakeLock wakeLock = context.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        wakeLock.acquire();
        j4.k0.wakeLocks.put(intent, wakeLock);
        new NativeChannelHandler(2, intent).onComplete(succeeded("id"));
        assertFalse(wakeLock.isHeld());

        TaskCompletionSource pending = new TaskCompletionSource();
        new NativeChannelHandler(3, new j4.m0_2(pending)).onComplete(failed(new IOException("ignored")));
        assertTrue(pending.task.isSuccessful());
        assertNull(pending.task.getResult());

        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        ScheduledFuture<?> timeout = executor.schedule(() -> { }, 1, TimeUnit.HOURS);
        new NativeChannelHandler(4, timeout).onComplete(succeeded("id"));
        assertTrue(timeout.isCancelled());
        executor.shutdownNow();

        List<Object> resumed = new ArrayList<>();
        d6.l_2 continuation = resumed::add;
        new NativeChannelHandler(5, continuation).onComplete(succeeded("id"));
        new NativeChannelHandler(5, continuation).onComplete(failed(null));
        assertEquals("id", ((s5.e_2) resumed.get(0)).a);
        assertEquals("Unknown error", s5.e_2.a(((s5.e_2) resumed.get(1)).a).getMessage());

        List<Object> answers = new ArrayList<>();
        CallResult result = new CallResult() {
            public void success(Object value) {
                answers.add(value);
            }

            public void error(String code, String message, Object details) {
                answers.add(Arrays.asList(code, message, details));
            }

            public void notImplemented() {
            }
        };
        new NativeChannelHandler(0, result).onComplete(succeeded("token"));
        new NativeChannelHandler(0, result).onComplete(failed(new IOException("SERVICE_NOT_AVAILABLE")));
        new NativeChannelHandler(0, result).onComplete(failed(null));
        assertEquals(List.of("token",
          Arrays.asList("firebase_messaging", "SERVICE_NOT_AVAILABLE", Map.of("code", "unknown", "message", "SERVICE_NOT_AVAILABLE")),
          Arrays.asList("firebase_messaging", null, Map.of("code", "unknown", "message", "An unknown error has occurred."))), answers);
    }

    @Test
    public void fidAlreadyUsedClearsTheCachedIdAndRetries() throws Exception {
        File cache = new File(context.getFilesDir(), "installation-id");
        Files.write(cache.toPath(), "old-id".getBytes(StandardCharsets.UTF_8));
        NativeChannelHandler retry = new NativeChannelHandler(0, new j4.u_2(new e4.d_2(new e4.c_2(cache))));
        Task otherFailure = failed(new IOException("SERVICE_NOT_AVAILABLE"));
        assertSame(otherFailure, retry.then(otherFailure));
        assertTrue(cache.exists());

        Task retried = (Task) retry.then(failed(new IOException("FID_ALREADY_USED: taken")));
        assertTrue(retried.isSuccessful());
        assertNotEquals("old-id", retried.getResult());
        assertEquals(retried.getResult(), new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
    }

    private int status;
    private boolean gzipReply;

    private static g4.d_2 post(URL url) throws IOException {
        y3.d_2 encoders = new y3.d_2(Map.of(p1.i_2.class, batch -> Map.of("logRequest", ((p1.i_2) batch).requests)), Map.of(), null, true);
        o1.b_2 backend = new o1.b_2(new ConfigurableHolder(7, encoders), 5000);
        return new NativeChannelHandler(0, backend).b(new c1_2(url, new p1.i_2(List.of(Map.of("source", 1))), "key"));
    }

    @Test
    public void gzipJsonPostFollowsResponseBranches() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("X-Goog-Api-Key") + " "
              + new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (OutputStream out = gzipReply ? new GZIPOutputStream(body) : body) {
                out.write("{\"nextRequestWaitMillis\":250}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", gzipReply ? "gzip" : "identity");
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1/moved");
            exchange.sendResponseHeaders(status, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/log");
        try {
            status = 200;
            for (boolean gzip : new boolean[]{true, false}) {
                gzipReply = gzip;
                assertEquals(250L, post(url).nextRequestWaitMillis);
            }
            assertEquals("key {\"logRequest\":[{\"source\":1}]}", received.get(0));
            for (int code : new int[]{301, 302, 307}) {
                status = code;
                assertEquals(new URL("http://127.0.0.1/moved"), post(url).redirect);
            }
            status = 404;
            g4.d_2 other = post(url);
            assertEquals(404, other.status);
            assertNull(other.redirect);
            assertEquals(0L, other.nextRequestWaitMillis);
        } finally {
            server.stop(0);
        }
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        assertEquals(500, post(new URL("http://127.0.0.1:" + closed.getLocalPort() + "/log")).status);
    }
}
