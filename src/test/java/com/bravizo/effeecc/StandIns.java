package com.bravizo.effeecc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts a stand-in from stubs/ as the README does, in its own process, and keeps what it prints.
 * Also seeds the web stand-in over HTTP and runs the main looper while a test waits.
 */
public class StandIns implements AutoCloseable {

    public static final int WEB_PORT = java.net.URI.create(System.getProperty("effeecc.base_url")).getPort();

    private final Process process;
    /**
     * Every line the child has printed so far. The reader thread appends to it, lines() reads it,
     * and all access synchronises on this list.
     */
    private final List<String> lines = new ArrayList<>();

    private StandIns(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // Uses the java launcher of the JVM running the tests; because the first argument is a
        // .java path, the launcher compiles and runs that one source file.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        for (String a : args) cmd.add(a);
        // stderr is merged into stdout, so usage and startup errors also land in lines and one
        // reader drains the only pipe, which keeps the child from stalling on a full pipe.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Reads until end of stream, which comes once the child exits; a read error just
                // ends the thread.
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) { lines.add(line); }
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a reader still blocked on the pipe does not keep the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // A deadline of 60 s expressed in nanoseconds, checked every 50 ms.
        long end = System.nanoTime() + 60_000_000_000L;
        // The leading space means the word must follow other text on the line, as in
        // ControllerStandIn's "ControllerStandIn ready on <ip>".
        while (!printed(" ready") && !printed(" listening")) {
            // A child that has already exited fails at once rather than at the deadline, for
            // example ControllerStandIn given a serial that is not 8 hex digits. The message
            // carries everything the child printed.
            if (System.nanoTime() > end || !process.isAlive()) throw new IllegalStateException("stand-in did not start: " + lines());
            Thread.sleep(50);
        }
    }

    public static StandIns web() throws Exception {
        // The relative stubs/ path resolves against the test JVM's working directory, which the
        // child inherits.
        return new StandIns("stubs/webapi/WebApiStandIn.java", String.valueOf(WEB_PORT));
    }

    public static StandIns controller(String address, String serial, int code, String... flags) throws Exception {
        // Four fixed arguments (source path, address, serial, product code) come first, then any
        // flags such as --no-esptouch, giving 4 + flags.length entries.
        String[] args = new String[4 + flags.length];
        args[0] = "stubs/controller/ControllerStandIn.java";
        args[1] = address;
        args[2] = serial;
        args[3] = String.valueOf(code);
        System.arraycopy(flags, 0, args, 4, flags.length);
        return new StandIns(args);
    }

    public List<String> lines() {
        // Returns a copy made under the lock, so callers can iterate while the reader keeps
        // appending.
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    public boolean printed(String text) {
        // A substring match over every line since start, so text printed before the current test
        // step also counts.
        for (String l : lines()) if (l.contains(text)) return true;
        return false;
    }

    @Override
    public void close() throws Exception {
        // destroy does not wait; waitFor blocks until the child has exited, so its sockets are
        // closed before another test binds the same ports.
        process.destroy();
        process.waitFor();
    }

    /** Registers and signs in an account on the web stand-in; returns {id, token}. */
    public static String[] signUp(String email, String password) throws Exception {
        // Both calls send the same form. The registration answer is not checked, so only the login
        // answer decides the result.
        String form = "E=" + email + "&P=" + password;
        call("POST", "Registrazione", form, null);
        // If login fails, call returns "HTTP <code>" and field throws with that text in its
        // message.
        String answer = call("POST", "Login", form, null);
        return new String[]{field(answer, "Id"), field(answer, "Token")};
    }

    public static void addProduct(String[] user, String serial, int code, String description) throws Exception {
        // user is the {id, token} pair from signUp. The body starts with '{', so call sends it as
        // JSON.
        call("POST", "Prodotto", "{\"SerialeProdotto\":\"" + serial + "\",\"CodiceProdotto\":" + code
                + ",\"Descrizione\":\"" + description + "\",\"Utc\":1}", user);
    }

    /** Calls the web stand-in with a form (or JSON when it starts with '{') body, or GET when body is null. */
    public static String call(String method, String path, String body, String[] user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WEB_PORT + "/API/" + path).openConnection();
        c.setRequestMethod(method);
        if (user != null) {
            // The credentials are Base64 of "id:token", sent after the word Token; for example
            // {"7", "abc"} encodes "7:abc".
            String creds = Base64.getEncoder().encodeToString((user[0] + ":" + user[1]).getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Authorization", "Token " + creds);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // A status of 300 or more comes back as text such as "HTTP 404" rather than as the
        // exception that reading an error response's body stream would raise.
        if (c.getResponseCode() >= 300) return "HTTP " + c.getResponseCode();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String field(String json, String name) {
        // Captures the value after "name": up to a quote, comma or closing brace, so it reads
        // strings and numbers alike. With {"Id":12,"Token":"ab"}, Id gives "12" and Token gives
        // "ab"; only the first match counts.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        if (!m.find()) throw new IllegalStateException(name + " not in " + json);
        return m.group(1);
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // A deadline of 20 s. The condition is checked before each step, so a condition that
        // already holds returns without running the looper.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            // Each pass sleeps first and then advances the looper by the same 10 ms. A task posted
            // with a delay therefore runs after about that much real time, giving the child
            // process time to answer.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
