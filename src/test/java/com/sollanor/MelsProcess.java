/*
 * Runs one of the program's main classes in a separate JVM with a fresh temporary home and a free
 * port, which the constructor writes to the config file before any launch. Callers may add JVM
 * options and environment variables, then call launch or start. Tests talk to the process over
 * HTTP with get, connect and body, and stop it with close; output, waitFor and exitValue need a
 * prior launch.
 */
package com.sollanor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Le programme démarré par son main, dans une autre JVM, avec un user.home et un port à lui.
 */
public class MelsProcess implements AutoCloseable {

    /**
     * Temporary folder used as the child's user.home and java.io.tmpdir; launch logs are written
     * here too.
     */
    public final File home;
    public final int port;
    private final List<String> jvmOptions = new ArrayList<>();
    private final Map<String, String> environment = new HashMap<>();
    private Process process;
    private File output;

    public MelsProcess(Properties config) throws IOException {
        home = Files.createTempDirectory("mels").toFile();
        // Port 0 makes the system pick a free port, which is released when the socket closes.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Overrides any port in the given Properties, which are modified in place.
        config.setProperty("port", Integer.toString(port));
        writeConfig(config);
    }

    public MelsProcess() throws IOException {
        this(new Properties());
    }

    public File configDir() {
        // config.properties is written to this folder under the child's user.home.
        return new File(home, ".MyEasyLocalService");
    }

    public void writeConfig(Properties config) throws IOException {
        configDir().mkdirs();
        try (OutputStream os = new FileOutputStream(new File(configDir(), "config.properties"))) {
            config.store(os, null);
        }
    }

    public MelsProcess option(String... options) {
        // Added after the fixed options and before the main class, so they reach the JVM rather
        // than main.
        jvmOptions.addAll(Arrays.asList(options));
        return this;
    }

    /** Ajoute une variable d'environnement au programme lancé (PATH avec les stand-ins de stubs/bin, …). */
    public MelsProcess env(String name, String value) {
        // Added on top of the environment inherited from the test JVM.
        environment.put(name, value);
        return this;
    }

    /** Lance le main sans attendre. */
    public Process launch() throws IOException {
        return launch("com.sollanor.MyEasyLocalService");
    }

    /** Lance une classe main du programme, avec ses arguments, sans attendre. */
    public Process launch(String... mainEtArguments) throws IOException {
        // Uses surefire's test class path when that property is set, otherwise the current one;
        // wrapper.jar is appended to either.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", classpath + File.pathSeparator + "/usr/share/java/wrapper.jar",
                "-Djava.library.path=/usr/lib/jni", "-Duser.home=" + home, "-Djava.io.tmpdir=" + home,
                "--add-opens", "java.smartcardio/sun.security.smartcardio=ALL-UNNAMED"));
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList(mainEtArguments));
        // Each launch gets a new log file in home, and output() reads the latest one.
        output = File.createTempFile("mels", ".log", home);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        // stderr is merged into the same log file.
        process = builder.redirectErrorStream(true).redirectOutput(output).start();
        return process;
    }

    /** Lance le main et attend que /ready réponde. */
    public MelsProcess start() throws Exception {
        launch();
        long limit = System.currentTimeMillis() + 60000;
        // Polls /ready until it answers errCode 0, stopping if the child exits or 60 seconds pass.
        // A refused connection throws IOException, which leads to a 300 ms pause.
        while (System.currentTimeMillis() < limit && process.isAlive()) {
            try {
                if (get("/ready").contains("\"errCode\":0")) {
                    return this;
                }
            } catch (IOException notYet) {
                Thread.sleep(300);
            }
        }
        // The log is included so the child's startup error shows in the test failure.
        throw new IllegalStateException("Le programme n'a pas démarré :\n" + output());
    }

    public String output() throws IOException {
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }

    public boolean waitFor(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    public int exitValue() {
        return process.exitValue();
    }

    public String get(String pathAndQuery) throws IOException {
        return body(connect("GET", pathAndQuery));
    }

    public HttpURLConnection connect(String method, String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        // Long read timeout because routes such as /nidek block until their answer file appears.
        connection.setReadTimeout(120000);
        return connection;
    }

    public static String body(HttpURLConnection connection) throws IOException {
        // Statuses from 400 up are read from the error stream instead of throwing; a null stream
        // yields an empty string.
        try (InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, n);
                }
            }
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() throws Exception {
        // Nothing to stop if nothing was launched. Otherwise the process gets a normal
        // termination, then a forced one if it is still alive after 20 seconds.
        if (process != null) {
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }
}
