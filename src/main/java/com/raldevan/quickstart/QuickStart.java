/*
 * Launches, tracks and stops a local Minecraft server from the game client. Settings come from a
 * JSON file, and the server folder is resolved from them or from start scripts near the working
 * directory. A daemon thread ticks every 100 ms and moves the shared volatile flags between idle,
 * starting and running, using log markers, process liveness and connects to port 25565.
 * startServerProcess sets the starting flags at once and runs the script on its own thread, and
 * stopServerProcess kills the process tree. A lock file in the server folder lets a later client
 * session reclaim a server this client launched.
 */
package com.raldevan.quickstart;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("quick_start")
public class QuickStart {
    public static final Logger LOGGER = LoggerFactory.getLogger("quick_start");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("quick_start.json");

    /**
     * Picks the script type, the launch command, and whether the netstat port lookup and console
     * cleanup run at all.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
    /**
     * Excluded from process and port matches so the client never adopts or kills itself.
     */
    private static final long CURRENT_PID = ProcessHandle.current().pid();

    /**
     * Watcher ticks are 100 ms apart, so IDLE_SCAN_TICKS of 20 means an idle check every 2 s and
     * SHUTDOWN_SCAN_TICKS of 5 a log check every 0.5 s.
     */
    private static final int WATCHER_INTERVAL_MS = 100;
    private static final int IDLE_SCAN_TICKS = 20;
    private static final int SHUTDOWN_SCAN_TICKS = 5;
    private static final int STARTUP_TIMEOUT_SECONDS = 20;
    /**
     * forceCheckStatus reads this as 10 seconds, but the watcher compares it with a tick counter,
     * so there a missing PID is re-captured about once a second.
     */
    private static final int FORCE_SYNC_SECONDS = 10;
    private static final int LAUNCH_GRACE_PERIOD_MS = 7000;
    private static final int STOP_GRACE_PERIOD_MS = 3000;
    private static final int SERVER_PORT = 25565;
    private static final String LOCK_FILE_NAME = "quick_start.lock";

    /**
     * No path in this class sets isStarting and isServerRunning both to true; markRunning,
     * resetState and the launch and stop methods each set them as a pair.
     */
    public static volatile boolean isServerRunning = false;
    public static volatile boolean isStarting = false;
    public static volatile boolean skipConfirmation = false;
    public static volatile boolean localhostAdded = false;
    /**
     * Set when this client launched or reclaimed the server; only then does forceCheckStatus run a
     * full check while not starting.
     */
    public static volatile boolean isOwner = false;
    public static volatile String serverDir = "";
    /**
     * -1 means no server PID is known; isProcessAlive treats it as dead.
     */
    public static volatile long serverPid = -1;

    /**
     * -1 whenever no startup is pending; it drives the 20 s startup timeout and the 10 s force
     * sync.
     */
    private static volatile long lastStartingTimestamp = -1;
    private static volatile long lastLaunchClickTime = -1;
    /**
     * Log length when the launch began. Startup scans read from this point, so markers from an
     * earlier run are not matched.
     */
    private static volatile long logOffsetAtStart = 0;
    /**
     * Together these give checkExistingServer a 3 s window in which a just-killed process is not
     * taken for a new server.
     */
    private static volatile long lastStoppedPid = -1;
    private static volatile long lastStoppedTime = -1;

    /**
     * Plain ints, since only the watcher thread reads or writes them.
     */
    private static int idleScanCounter = 0;
    private static int startingScanCounter = 0;
    private static int shutdownScanCounter = 0;
    private static volatile ProcessHandle serverProcessHandle = null;
    /**
     * Cleared by saveConfig so a changed serverDir is resolved again on the next lookup.
     */
    private static volatile File cachedServerDir = null;

    private static ScheduledExecutorService statusWatcher;
    /**
     * Daemon threads do not keep the JVM alive when the game exits.
     */
    private static final ThreadFactory DAEMON_FACTORY = r -> {
        Thread t = new Thread(r, "QuickStart-Watcher");
        t.setDaemon(true);
        return t;
    };

    /**
     * Config is loaded before anything else, because the server folder depends on serverDir;
     * reclaiming happens before the watcher starts, so its first tick already sees a reclaimed
     * server as running.
     */
    public QuickStart() {
        loadConfig();
        LOGGER.info("[QuickStart] Mod initialized (1.21.1 NeoForge, OS: {}). Search Dir: {}",
                System.getProperty("os.name"), getEffectiveServerDir().getAbsolutePath());
        reclaimServer();
        startGlobalWatcher();
    }

    /**
     * Missing keys keep their defaults; a parse error is logged and keeps whatever was read before
     * it; with no file, the defaults are written out.
     */
    private static void loadConfig() {
        File configFile = CONFIG_PATH.toFile();
        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("skipConfirmation")) skipConfirmation = json.get("skipConfirmation").getAsBoolean();
                if (json.has("serverDir")) serverDir = json.get("serverDir").getAsString();
                if (json.has("localhostAdded")) localhostAdded = json.get("localhostAdded").getAsBoolean();
            } catch (Exception e) {
                LOGGER.error("[QuickStart] Failed to load config", e);
            }
        } else {
            saveConfig();
        }
    }

    /**
     * Writes all three settings, replacing the whole file.
     */
    public static void saveConfig() {
        cachedServerDir = null;
        JsonObject json = new JsonObject();
        json.addProperty("skipConfirmation", skipConfirmation);
        json.addProperty("serverDir", serverDir);
        json.addProperty("localhostAdded", localhostAdded);
        try (FileWriter writer = new FileWriter(CONFIG_PATH.toFile())) {
            GSON.toJson(json, writer);
        } catch (IOException e) {
            LOGGER.error("[QuickStart] Failed to save config", e);
        }
    }

    /**
     * Order: the cached result, then serverDir if it names an existing folder, then "." or ".." if
     * it holds a start script, else ".". A serverDir pointing at a missing folder falls through to
     * the script search, and the result stays cached until saveConfig.
     */
    private static File getEffectiveServerDir() {
        File cached = cachedServerDir;
        if (cached != null) return cached;

        if (serverDir != null && !serverDir.isEmpty()) {
            File customDir = new File(serverDir);
            if (customDir.exists() && customDir.isDirectory()) {
                cachedServerDir = customDir;
                return customDir;
            }
        }

        // Fall back to the working directory, then its parent, whichever contains a start script
        File currentDir = new File(".");
        File result;
        if (hasScriptFiles(currentDir)) {
            result = currentDir;
        } else {
            File parentDir = new File("..");
            result = hasScriptFiles(parentDir) ? parentDir : currentDir;
        }

        cachedServerDir = result;
        return result;
    }

    /**
     * listFiles returns null on an I/O error, which counts as no scripts.
     */
    private static boolean hasScriptFiles(File dir) {
        if (!dir.exists() || !dir.isDirectory()) return false;
        File[] scripts = dir.listFiles((d, name) -> isStartScript(name));
        return scripts != null && scripts.length > 0;
    }

    /**
     * Matching ignores case, so "Run.BAT" counts, while the Gradle wrapper scripts are left out.
     */
    private static boolean isStartScript(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals("gradlew.bat") || lower.equals("gradlew")) return false;
        return lower.endsWith(".bat") || lower.endsWith(".sh");
    }

    /**
     * Returns the first script of the OS's own type, else the first script of either type.
     * listFiles gives no order, so with several scripts of one type the choice is not fixed.
     */
    private static File findStartScript(File dir) {
        File[] files = dir.listFiles((d, name) -> isStartScript(name));
        if (files == null || files.length == 0) return null;

        // Prefer the script type native to the current OS
        File fallback = null;
        for (File f : files) {
            String lower = f.getName().toLowerCase(Locale.ROOT);
            // On Windows, "run.bat" gives true == true and wins; on Linux, "run.sh" gives false ==
            // false.
            if (IS_WINDOWS == lower.endsWith(".bat")) return f;
            if (fallback == null) fallback = f;
        }
        return fallback;
    }

    /**
     * On-demand check. While starting, it marks the server running without any probe once 10 s
     * have passed since launch; otherwise, only an owner triggers a full process and port check.
     */
    public static void forceCheckStatus() {
        if (isStarting) {
            if (lastStartingTimestamp != -1 && System.currentTimeMillis() - lastStartingTimestamp > FORCE_SYNC_SECONDS * 1000L) {
                markRunning();
            }
            return;
        }
        if (isOwner) {
            checkExistingServer();
        }
    }

    private static void startGlobalWatcher() {
        statusWatcher = Executors.newSingleThreadScheduledExecutor(DAEMON_FACTORY);
        // Every exception is caught inside the task, because a task run by scheduleAtFixedRate
        // that throws is never run again.
        statusWatcher.scheduleAtFixedRate(() -> {
            try {
                // Starting branch: up to 256 KiB of log written since the launch is scanned for a
                // ready marker.
                if (isStarting && !isServerRunning) {
                    if (scanLogForDone(256 * 1024)) {
                        markRunning();
                        startingScanCounter = 0;
                        // On Windows the launch records no PID, so the server is found by command
                        // line or port once it is ready.
                        captureServerPid();
                        LOGGER.info("[QuickStart] Server startup detected.");
                        return;
                    }
                    // Only a known PID can show the process died; with -1 this is skipped.
                    if (serverPid != -1 && !isProcessAlive(serverPid)) {
                        LOGGER.info("[QuickStart] Server process died during startup (PID {}).", serverPid);
                        resetState();
                        startingScanCounter = 0;
                        return;
                    }
                    startingScanCounter++;
                    if (serverPid == -1 && startingScanCounter >= FORCE_SYNC_SECONDS) {
                        startingScanCounter = 0;
                        captureServerPid();
                    }
                    // After 20 s, startup is abandoned only if no server process is alive and the
                    // port is still closed. If the port is open, the next scanLogForDone returns true.
                    if (lastStartingTimestamp != -1 && System.currentTimeMillis() - lastStartingTimestamp > STARTUP_TIMEOUT_SECONDS * 1000L) {
                        // isProcessAlive(-1) is false, so with no PID only the port decides.
                        if (!isProcessAlive(serverPid) && !isServerPortOpen()) {
                            LOGGER.info("[QuickStart] Server startup timed out. Port not available.");
                            resetState();
                            startingScanCounter = 0;
                        }
                    }
                    return;
                }

                // Running branch: a lost PID is searched for again, and state resets only when no
                // process is found and the port is closed.
                if (isServerRunning) {
                    if (!isProcessAlive(serverPid)) {
                        captureServerPid();
                        if (serverPid == -1 && !isServerPortOpen()) {
                            LOGGER.info("[QuickStart] Server port closed. Server stopped.");
                            resetState();
                        }
                        return;
                    }
                    if (++shutdownScanCounter >= SHUTDOWN_SCAN_TICKS) {
                        shutdownScanCounter = 0;
                        // A stop marker alone is not enough; the port must also be closed.
                        if (scanLogForShutdown() && !isServerPortOpen()) {
                            LOGGER.info("[QuickStart] Server shutdown detected via log.");
                            resetState();
                            return;
                        }
                    }
                    return;
                }

                // Idle branch: every 2 s, look for a server started outside this client.
                idleScanCounter++;
                if (idleScanCounter >= IDLE_SCAN_TICKS) {
                    idleScanCounter = 0;
                    checkExistingServer();
                }
            } catch (Exception e) {
                LOGGER.error("[QuickStart] Watcher error", e);
            }
        }, WATCHER_INTERVAL_MS, WATCHER_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Clearing the timestamp keeps the timeout and force-sync checks from firing later.
     */
    private static void markRunning() {
        isStarting = false;
        isServerRunning = true;
        lastStartingTimestamp = -1;
    }

    private static void adoptProcess(ProcessHandle handle) {
        serverPid = handle.pid();
        serverProcessHandle = handle;
    }

    /**
     * Only finds a PID on Windows; the handle may be null if the process exited after netstat ran.
     */
    private static boolean adoptPortProcess() {
        long portPid = findPidByPort(SERVER_PORT);
        if (portPid == -1) return false;
        serverPid = portPid;
        serverProcessHandle = ProcessHandle.of(portPid).orElse(null);
        return true;
    }

    private static void captureServerPid() {
        // Cleared first so a failed search leaves -1 rather than a stale PID.
        clearPidState();
        ProcessHandle found = findServerProcess();
        if (found != null) {
            adoptProcess(found);
            LOGGER.info("[QuickStart] Captured server process (PID: {})", serverPid);
        } else if (adoptPortProcess()) {
            LOGGER.info("[QuickStart] Captured server process via port (PID: {})", serverPid);
        }
    }

    private static void clearPidState() {
        serverPid = -1;
        serverProcessHandle = null;
    }

    /**
     * A found process with a new PID counts as starting if it has been up 20 s or less and the
     * last 1 MiB of log has no ready marker, and as running otherwise. A process up 5 s with no
     * marker is starting, and the watcher takes over from there. getProcessUpTime returns 0 when
     * the start time is unknown, so such a process counts as young. A PID equal to serverPid
     * changes nothing.
     */
    private static void checkExistingServer() {
        try {
            ProcessHandle found = findServerProcess();
            if (found != null) {
                long pid = found.pid();
                // Ignore a process that was just stopped and may still be shutting down
                if (pid == lastStoppedPid && System.currentTimeMillis() - lastStoppedTime < STOP_GRACE_PERIOD_MS) {
                    resetState();
                    return;
                }
                if (serverPid != pid) {
                    adoptProcess(found);
                    if (getProcessUpTime(pid) <= STARTUP_TIMEOUT_SECONDS && !scanLogForDone(1024 * 1024)) {
                        isStarting = true;
                        isServerRunning = false;
                        lastStartingTimestamp = System.currentTimeMillis();
                        LOGGER.info("[QuickStart] Captured server process (PID: {})", pid);
                    } else {
                        markRunning();
                    }
                }
            } else {
                // No matching process, but something answers on the port, so it is treated as a
                // running server.
                if (isServerPortOpen()) {
                    if (!isServerRunning) {
                        markRunning();
                        adoptPortProcess();
                        LOGGER.info("[QuickStart] Server detected via port check (PID: {}).", serverPid);
                    }
                } else if (!isStarting || System.currentTimeMillis() - lastLaunchClickTime >= LAUNCH_GRACE_PERIOD_MS) {
                    resetState();
                }
            }
        } catch (Exception e) {
            // Any failure during the check is treated as the server being gone.
            resetState();
        }
    }

    private static void resetState() {
        // Does nothing when nothing is tracked, so repeated calls neither delete the lock file nor
        // log again.
        if (serverPid != -1 || isStarting || isServerRunning) {
            clearPidState();
            isStarting = false;
            isServerRunning = false;
            isOwner = false;
            lastStartingTimestamp = -1;
            deleteLockFile();
            LOGGER.info("[QuickStart] Server process lost or stopped.");
        }
    }

    /**
     * The file is empty; reclaimServer only checks that it exists.
     */
    private static void writeLockFile() {
        try {
            File lockFile = new File(getEffectiveServerDir(), LOCK_FILE_NAME);
            new FileWriter(lockFile).close();
        } catch (Exception e) {
            LOGGER.warn("[QuickStart] Failed to write lock file", e);
        }
    }

    private static void deleteLockFile() {
        try { new File(getEffectiveServerDir(), LOCK_FILE_NAME).delete(); } catch (Exception ignored) {}
    }

    /**
     * Runs once at construction. A lock file means an earlier session launched a server; it is
     * adopted by command line or by port, or else the leftover lock is removed.
     */
    private static void reclaimServer() {
        File lockFile = new File(getEffectiveServerDir(), LOCK_FILE_NAME);
        if (!lockFile.exists()) return;

        ProcessHandle found = findServerProcess();
        if (found != null) {
            adoptProcess(found);
            isOwner = true;
            markRunning();
            LOGGER.info("[QuickStart] Reclaimed server (PID: {})", serverPid);
        } else if (isServerPortOpen()) {
            adoptPortProcess();
            isOwner = true;
            markRunning();
            LOGGER.info("[QuickStart] Reclaimed server via port (PID: {})", serverPid);
        } else {
            lockFile.delete();
            LOGGER.info("[QuickStart] Cleaned up stale lock file.");
        }
    }

    /**
     * Combines the command line and executable path, lowercased. A match needs "java" or "cmd"
     * plus a server keyword, and the first one found in stream order is taken. Processes whose
     * info is unreadable give a blank string and are skipped.
     */
    private static ProcessHandle findServerProcess() {
        try {
            return ProcessHandle.allProcesses()
                    .filter(ph -> ph.pid() != CURRENT_PID)
                    .filter(ph -> {
                        String cmd = (ph.info().commandLine().orElse("") + " " + ph.info().command().orElse("")).toLowerCase(Locale.ROOT);
                        if (cmd.isBlank()) return false;
                        // Skip game clients, which are launched with an access token
                        if (cmd.contains("--accesstoken")) return false;
                        return (cmd.contains("java") || cmd.contains("cmd"))
                                && (cmd.contains("server.jar") || cmd.contains("minecraft_server")
                                    || cmd.contains("paper") || cmd.contains("spigot")
                                    || cmd.contains("forge") || cmd.contains("fabric"));
                    })
                    .findFirst().orElse(null);
        } catch (Exception e) { return null; }
    }

    private static boolean isProcessAlive(long pid) {
        if (pid == -1L) return false;
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * In whole seconds; 0 when the PID is gone or its start time is not available.
     */
    private static long getProcessUpTime(long pid) {
        return ProcessHandle.of(pid)
                .flatMap(h -> h.info().startInstant())
                .map(start -> Duration.between(start, Instant.now()).getSeconds())
                .orElse(0L);
    }

    /**
     * Scans the tail of logs/latest.log for any of four ready markers, lowercased. Once a startup
     * is past its 20 s timeout, only the port result counts.
     */
    private static boolean scanLogForDone(int maxBytes) {
        File logFile = new File(getEffectiveServerDir(), "logs/latest.log");
        if (!logFile.exists()) return false;

        // After the startup timeout, rely on the port instead of the log
        if (isStarting && lastStartingTimestamp != -1 && System.currentTimeMillis() - lastStartingTimestamp > STARTUP_TIMEOUT_SECONDS * 1000L) {
            if (isServerPortOpen()) {
                LOGGER.info("[QuickStart] Startup timeout reached. Port open, server is running.");
                return true;
            }
            return false;
        }

        String content = "";
        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            long len = raf.length();
            // A log shorter than at launch means latest.log was replaced, so the saved offset no
            // longer applies.
            if (len < logOffsetAtStart) logOffsetAtStart = 0;
            // Example: len 300000, offset 290000, maxBytes 262144 gives startPos max(37856,
            // 290000) = 290000, so 10000 bytes are read.
            long startPos = Math.max(0, len - maxBytes);
            // While starting, only read what was written since the launch
            if (isStarting && logOffsetAtStart > 0) {
                // Example: len 300000, offset 290000, maxBytes 262144 gives startPos max(37856,
                // 290000) = 290000, so 10000 bytes are read.
                startPos = Math.max(startPos, logOffsetAtStart);
            }
            // startPos is never below len - maxBytes, so readLen fits in an int.
            int readLen = (int) (len - startPos);
            if (readLen > 0) {
                raf.seek(startPos);
                byte[] bytes = new byte[readLen];
                raf.readFully(bytes);
                // A multibyte character cut at startPos decodes to a replacement character, which
                // cannot affect the ASCII markers.
                content = new String(bytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            }
        } catch (Exception e) { LOGGER.warn("[QuickStart] Failed to read log file directly", e); }

        if (content.isEmpty()) return false;
        return content.contains("done (")
                || content.contains("for help, type \"help\"")
                || content.contains("startup done")
                || content.contains("server started");
    }

    /**
     * Only the last 16 KiB are read, and only stop messages after the last "done (" count, so a
     * stop from an earlier run that is followed by a newer startup is ignored.
     */
    private static boolean scanLogForShutdown() {
        File logFile = new File(getEffectiveServerDir(), "logs/latest.log");
        if (!logFile.exists()) return false;

        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            long len = raf.length();
            int tailSize = 16 * 1024;
            long startPos = Math.max(0, len - tailSize);
            int readLen = (int) (len - startPos);
            if (readLen <= 0) return false;
            raf.seek(startPos);
            byte[] bytes = new byte[readLen];
            raf.readFully(bytes);
            String content = new String(bytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            int lastDone = content.lastIndexOf("done (");
            if (lastDone == -1) return false;
            String afterStartup = content.substring(lastDone);
            return afterStartup.contains("stopping the server")
                    || afterStartup.contains("stopping server");
        } catch (Exception e) { return false; }
    }

    /**
     * Any listener on localhost:25565 counts; the connect waits at most 200 ms.
     */
    private static boolean isServerPortOpen() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", SERVER_PORT), 200);
            return true;
        } catch (Exception e) { return false; }
    }

    private static long findPidByPort(int port) {
        if (!IS_WINDOWS) return -1;
        try {
            Process p = new ProcessBuilder("cmd.exe", "/c",
                    "netstat -aon | findstr :" + port + " | findstr LISTENING"
            ).redirectErrorStream(true).start();
            // Output is read before waitFor, so the child cannot block on a full pipe.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(1, TimeUnit.SECONDS);
            for (String line : output.split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 5 && parts[1].endsWith(":" + port)) {
                    try {
                        long pid = Long.parseLong(parts[parts.length - 1]);
                        if (pid != CURRENT_PID) return pid;
                    } catch (NumberFormatException ignored) {}
                }
            }
        } catch (Exception ignored) {}

        return -1;
    }

    /**
     * Returns early if a server is tracked or pending. Flags are set before the launch thread
     * runs, so the watcher and a second click see the starting state at once. The log length is
     * saved first, so the startup scan only sees new output.
     */
    public static void startServerProcess() {
        if (isProcessAlive(serverPid)) return;
        if (isStarting || isServerRunning) return;

        addLocalhostServerIfNeeded();

        File dir = getEffectiveServerDir();
        File logFile = new File(dir, "logs/latest.log");
        logOffsetAtStart = logFile.exists() ? logFile.length() : 0;

        isStarting = true;
        isServerRunning = false;
        isOwner = true;
        lastLaunchClickTime = System.currentTimeMillis();
        lastStartingTimestamp = System.currentTimeMillis();

        new Thread(() -> {
            File scriptFile = findStartScript(dir);
            if (scriptFile == null) {
                abortLaunch();
                LOGGER.error("[QuickStart] No start script found in: {}", dir.getAbsolutePath());
                return;
            }

            try {
                ProcessBuilder pb;
                if (IS_WINDOWS) {
                    // "start" opens a new titled console that runs the script, and the cmd process
                    // started here exits at once, so no PID is kept; the watcher finds the server
                    // later.
                    pb = new ProcessBuilder("cmd.exe", "/c", "start",
                        "\"QuickStart Server\"", "cmd.exe", "/c", scriptFile.getName());
                } else {
                    scriptFile.setExecutable(true);
                    // On other systems bash runs the script as a direct child, whose handle is
                    // adopted.
                    pb = new ProcessBuilder("bash", scriptFile.getName());
                }
                pb.directory(dir);
                Process process = pb.start();
                if (!IS_WINDOWS) adoptProcess(process.toHandle());
                // Written only after the process started without error.
                writeLockFile();
                LOGGER.info("[QuickStart] Launched server in: {}", dir.getAbsolutePath());
            } catch (Exception e) {
                abortLaunch();
                LOGGER.error("[QuickStart] Failed to launch server", e);
            }
        }).start();
    }

    /**
     * Drops the starting and ownership state so the watcher goes back to its idle branch.
     */
    private static void abortLaunch() {
        isStarting = false;
        isOwner = false;
        clearPidState();
    }

    /**
     * Flags are cleared first so the watcher stops tracking the server right away. The handle is
     * looked up from the stored handle, then the PID, then a command-line search, then the port.
     * The killed PID and time feed the 3 s grace check in checkExistingServer.
     */
    public static void stopServerProcess() {
        isStarting = false;
        isServerRunning = false;
        lastStartingTimestamp = -1;

        ProcessHandle handle = serverProcessHandle;
        if (handle == null && serverPid != -1) {
            handle = ProcessHandle.of(serverPid).orElse(null);
        }
        if (handle == null) handle = findServerProcess();
        if (handle == null) {
            long portPid = findPidByPort(SERVER_PORT);
            if (portPid != -1) handle = ProcessHandle.of(portPid).orElse(null);
        }

        if (handle != null) {
            lastStoppedPid = handle.pid();
            lastStoppedTime = System.currentTimeMillis();
            if (IS_WINDOWS) {
                // Also close the console window the server was started in
                handle.parent().ifPresent(parent -> {
                    try {
                        long ppid = parent.pid();
                        if (ppid > 4 && ppid != CURRENT_PID) {
                            Process p = new ProcessBuilder("tasklist", "/FI", "PID eq " + ppid, "/FO", "CSV", "/NH")
                                    .redirectErrorStream(true).start();
                            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                            p.waitFor(2, TimeUnit.SECONDS);
                            if (output.contains("cmd.exe")) {
                                new ProcessBuilder("taskkill", "/F", "/T", "/PID", String.valueOf(ppid))
                                        .redirectErrorStream(true).start().waitFor(3, TimeUnit.SECONDS);
                                LOGGER.info("[QuickStart] Killed CMD tree (PID {})", ppid);
                            }
                        }
                    } catch (Exception ignored) {}
                });
            }
            // Descendants are killed before the process itself.
            handle.descendants().forEach(ProcessHandle::destroyForcibly);
            handle.destroyForcibly();
        }

        clearPidState();
        isOwner = false;
        deleteLockFile();
    }

    /**
     * Runs once per config. An entry is added only if no saved server uses localhost or 127.0.0.1.
     * The flag is saved even when an entry already existed, so later launches skip loading the
     * list, and after an error the flag stays false so the next launch tries again.
     */
    private static void addLocalhostServerIfNeeded() {
        if (localhostAdded) return;

        try {
            Minecraft mc = Minecraft.getInstance();
            ServerList serverList = new ServerList(mc);
            serverList.load();

            boolean found = false;
            for (int i = 0; i < serverList.size(); i++) {
                ServerData info = serverList.get(i);
                if (info.ip.equalsIgnoreCase("localhost") || info.ip.equals("127.0.0.1")) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                ServerData localhost = new ServerData(Component.translatable("quick_start.localhost.name").getString(), "localhost", ServerData.Type.OTHER);
                serverList.add(localhost, false);
                serverList.save();
                LOGGER.info("[QuickStart] Added localhost to server list.");
            }

            localhostAdded = true;
            saveConfig();
        } catch (Exception e) {
            LOGGER.error("[QuickStart] Failed to add localhost server", e);
        }
    }
}
