package com.raldevan.quickstart.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickStartCore {

	public static final Logger LOGGER = LoggerFactory.getLogger("quick_start");
	static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static volatile Path configPath = null;

	// ==================== Constants ====================
	static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
	private static final long CURRENT_PID = ProcessHandle.current().pid();

	// ==================== Timing Configuration (Ticks / ms) ====================
    private static final int WATCHER_INTERVAL_MS = 100; // Unified scheduler rate (100ms = 2 ticks)
    private static final int IDLE_SCAN_TICKS = 20;      // Every 20 watcher cycles when IDLE (~2s)
    private static final int SHUTDOWN_SCAN_TICKS = 5;   // Log scanning every 5 watcher cycles when RUNNING (~0.5s)
    private static final int STARTUP_TIMEOUT_SECONDS = 20;
    private static final int LAUNCH_GRACE_PERIOD_MS = 7000;
    private static final int STOP_GRACE_PERIOD_MS = 3000;
    private static final int GRACEFUL_STOP_TIMEOUT_SECONDS = 8;
    private static final int SERVER_PORT = 25565;
    private static final String LOCK_FILE_NAME = "quick_start.lock";

	// ==================== State Variables ====================
	public static volatile boolean isServerRunning = false;
	public static volatile boolean isStarting = false;
	public static volatile boolean skipConfirmation = false;
	public static volatile boolean localhostAdded = false;
	public static volatile boolean isOwner = false;
	public static volatile String serverDir = "";

	// World-lock list (Set for O(1) lookups)
	// Use lowercase for case-insensitive comparison
	private static final Set<String> lockedWorlds = ConcurrentHashMap.newKeySet();

	// Track last time server exited
	public static volatile long lastServerExitTime = 0L;

	// ==================== Internal State ====================
	
	// Unified Process Tracking
	public static volatile long serverPid = -1L;
	private static volatile long lastStartingTimestamp = -1L;
	private static volatile long lastLaunchClickTime = -1L;
	private static volatile long logOffsetAtStart = 0L;

	// Stopper Logic
	private static volatile long lastStoppedPid = -1L;
	private static volatile long lastStoppedTime = -1L;

	// Watcher cycle counters
	private static int idleScanCounter = 0;
	private static int startingScanCounter = 0;
	private static int shutdownScanCounter = 0;

	// ProcessHandle Cache (Avoids full OS refresh on every tick)
	private static volatile ProcessHandle serverProcessHandle = null;

	// Cached server directory (Avoids File I/O in Watcher loop)
	private static volatile File cachedServerDir = null;

	// The script this launch adopted, and when. Window cleanup matches BOTH so it
	// never kills a different server started by another launcher in the same folder.
	private static volatile String launchedScript = "";
	private static volatile long launchedAt = 0L;

	private static ScheduledExecutorService statusWatcher;

	// Daemon thread factory — watcher threads never block JVM exit
	private static final ThreadFactory DAEMON_FACTORY = r -> {
		Thread t = new Thread(r, "QuickStart-Watcher");
		t.setDaemon(true);
		return t;
	};

	// The single (client/version) seam. Everything version- or client-specific is
	// reached through this; set by a version layer during the handshake. NOOP until one is installed.
	private static volatile ClientAdapter adapter = ClientAdapter.NOOP;

	public static void setAdapter(ClientAdapter impl) {
		adapter = impl;
	}

	// ==================== Initialization ====================

	/**
	 * The single version handshake: logs which layer is running, wires the matching
	 * {@link ClientAdapter} (chosen by {@link McVersion#isModern}), then runs the common init.
	 */
	public static void start(String loader, String legacyRange, String legacyAdapter, String modernAdapter) {
		boolean modern = McVersion.isModern();
		String layer = modern ? "26.x" : legacyRange;
		try {
			// If the adapter cannot be loaded, NOOP stays installed and init still runs.
			setAdapter((ClientAdapter) Class.forName(modern ? modernAdapter : legacyAdapter).getDeclaredConstructor().newInstance());
		} catch (Throwable t) {
			LOGGER.error("[QuickStart] Failed to install the {} layer for Minecraft {}", layer, McVersion.raw(), t);
		}
		init(loader + ", " + layer + " layer, Minecraft " + McVersion.raw());
	}

	public static void init(String layerName) {
		loadConfig();

		LOGGER.info("[QuickStart] Mod initialized ({}, OS: {}). Search Dir: {}", layerName, System.getProperty("os.name"), getEffectiveServerDir().getAbsolutePath());

		reclaimServer();
		startGlobalWatcher();
	}

	// ==================== Config & Path Helpers ====================

	private static Path configPath() {
		Path cached = configPath; // Cache read
		if (cached == null) {
			cached = Platform.get().configDir().resolve("quick_start.json");
			configPath = cached;
		}
		return cached;
	}

	private static void loadConfig() {
		File configFile = configPath().toFile();
		if (configFile.exists()) {
			try (FileReader reader = new FileReader(configFile)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				if (json.has("skipConfirmation")) skipConfirmation = json.get("skipConfirmation").getAsBoolean();
				if (json.has("serverDir")) serverDir = json.get("serverDir").getAsString();
				if (json.has("localhostAdded")) localhostAdded = json.get("localhostAdded").getAsBoolean();
				// Read world-lock list (defensive: tolerates missing/wrong-typed field,
				// matching the forgiving style of the fields above)
				lockedWorlds.clear();
				JsonElement locked = json.get("lockedWorlds");
				if (locked != null && locked.isJsonArray()) {
					for (JsonElement element : locked.getAsJsonArray()) {
						// A non-string element throws here. The outer catch then leaves the lock
						// list partly filled, keeping the fields already read.
						lockedWorlds.add(lockKey(element.getAsString()));
					}
				}
			} catch (Exception e) {
				LOGGER.error("[QuickStart] Failed to load config", e);
			}
		} else {
			// A missing config file is created with the current defaults.
			saveConfig();
		}
	}

	public static void saveConfig() {
		// Invalidate cached server dir whenever config changes
		cachedServerDir = null;
		JsonObject json = new JsonObject();
		json.addProperty("skipConfirmation", skipConfirmation);
		json.addProperty("serverDir", serverDir);
		json.addProperty("localhostAdded", localhostAdded);
		// Persist the world-lock list as a plain JSON array of lowercase world names
		JsonArray locked = new JsonArray();
		for (String world : lockedWorlds) {
			locked.add(world);
		}
		json.add("lockedWorlds", locked);
		try (FileWriter writer = new FileWriter(configPath().toFile())) {
			GSON.toJson(json, writer);
		} catch (Throwable t) {
			LOGGER.error("[QuickStart] Failed to save config", t);
		}
	}

	// ==================== World-Lock Logic ====================

	private static String lockKey(String world) {
		return world.toLowerCase(Locale.ROOT);
	}

	/**
	 * True while the managed server is running or still starting. Shared "is the
	 * server busy" predicate.
	 */
	public static boolean serverBusy() {
		return isServerRunning || isStarting;
	}

	public static boolean isWorldLocked(String world) {
		return lockedWorlds.contains(lockKey(world));
	}

	/** Add/remove a world from the lock list and persist immediately. */
	public static void setWorldLocked(String world, boolean locked) {
		// Only a real change is written to disk, so re-locking an already locked world does no
		// I/O.
		boolean changed = locked ? lockedWorlds.add(lockKey(world)) : lockedWorlds.remove(lockKey(world));
		if (changed) saveConfig();
	}

	// ==================== Server Directory & Scripts Helpers ====================

	public static File getEffectiveServerDir() {
		File cached = cachedServerDir;
		if (cached != null) return cached;

		File result = null;

		// Try user-configured directory
		if (serverDir != null && !serverDir.isEmpty()) {
			File customDir = new File(serverDir);
			if (customDir.exists() && customDir.isDirectory()) result = customDir;
		}

		// Fallback: current and parent dirs
		if (result == null) {
			File currentDir = new File(".");
			File parentDir = new File("..");
			// The parent directory is used only when the current one has no scripts and the parent
			// does. Otherwise "." is used even with no scripts.
			result = !hasScriptFiles(currentDir) && hasScriptFiles(parentDir) ? parentDir : currentDir;
		}

		// The fallback result is cached too. It is reconsidered only after saveConfig clears the
		// cache.
		cachedServerDir = result;
		return result;
	}

	private static File getLogFile() {
		return new File(getEffectiveServerDir(), "logs/latest.log");
	}

	private static File getLockFile() {
		return new File(getEffectiveServerDir(), LOCK_FILE_NAME);
	}

	private static boolean hasScriptFiles(File dir) {
		if (!dir.exists() || !dir.isDirectory()) return false;
		File[] scripts = dir.listFiles((d, name) -> isStartScript(name));
		return scripts != null && scripts.length > 0;
	}

	private static boolean isStartScript(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		// Gradle wrappers share these extensions but are not server start scripts.
		if (lower.equals("gradlew.bat") || lower.equals("gradlew")) return false;
		return lower.endsWith(".bat") || lower.endsWith(".sh");
	}

	private static File findStartScript(File dir) {
        // Optimization: Single scan filtering
		File[] files = dir.listFiles((d, name) -> isStartScript(name));
		if (files == null || files.length == 0) return null;

		// Sort priority:
		// 1. Priority: Match OS (Win -> bat, Mac/Linux -> sh)
		// 2. Fallback: The other type (if no match found)
		
        File fallback = null;

		for (File f : files) {
			String file = f.getName().toLowerCase(Locale.ROOT);
			boolean isWinScript = file.endsWith(".bat");
			
			// On Windows .bat matches first, elsewhere .sh does. The fallback is whichever other
			// script listFiles returns first, and its order is not defined.
			if (IS_WINDOWS == isWinScript) return f; // Best match found immediately
            
            if (fallback == null) {
                fallback = f; // Keep first as fallback
            }
		}
		
		return fallback;
	}

	// ==================== Watcher Logic ====================

	public static void forceCheckStatus() {
		// This runs on the watcher thread, so state is changed by one thread only. It requires
		// init to have started the watcher first.
		statusWatcher.execute(() -> {
			if (isStarting) {
				if (isServerPortOpen()) {
					markRunning();
					adoptPortProcess();
				}
			} else if (isOwner) {
				checkExistingServer();
			}
		});
	}

	private static void startGlobalWatcher() {
		// Single thread: the plain int scan counters are read and written only by this thread.
		statusWatcher = Executors.newSingleThreadScheduledExecutor(DAEMON_FACTORY);
		// Scheduler: 100ms tick rate
		statusWatcher.scheduleAtFixedRate(() -> {
			// Everything is caught, because an exception escaping a scheduleAtFixedRate task
			// cancels all later runs.
			try {
				DeleteCountdown.ACTIVE.poll();
				if (isStarting && !isServerRunning) {
					// === Startup Monitoring (fastest path — prioritise log check first) ===
					// Scan the last 256KB of the log.
					if (scanLogForDone(256 * 1024)) {
						markRunning();
						startingScanCounter = 0;
						captureServerPid();
						LOGGER.info("[QuickStart] Server startup detected.");
						return; // IMPORTANT: return here to avoid double-assignment with checkExistingServer()
					}

					// === Crash Detection Check ===
                    // If we own the process, and it has died, it's a crash or failed launch.
					if (serverPid != -1 && !isProcessAlive(serverPid)) {
						LOGGER.info("[QuickStart] Server process died during startup (PID {}).", serverPid);
						resetState();
						startingScanCounter = 0;
						return;
					}

					// === PID Discovery ===
					startingScanCounter++;
					// 10 ticks of 100 ms: a PID that was not captured at launch is searched for
					// about once a second.
					if (serverPid == -1 && startingScanCounter >= 10) {
						startingScanCounter = 0;
						captureServerPid();
					}

					// === Timeout Check (Fallback) ===
					// Give up if enough time passed, no server process is alive and the port is
					// still closed. A live process may be a slow server still starting.
					if (lastStartingTimestamp != -1L &&
							(System.currentTimeMillis() - lastStartingTimestamp > STARTUP_TIMEOUT_SECONDS * 1000L) &&
							!isProcessAlive(serverPid) && !isServerPortOpen()) {
						LOGGER.info("[QuickStart] Server startup timed out. Port not available.");
						resetState();
						startingScanCounter = 0;
					}

				} else if (isServerRunning) {
					// === Running: Detect server death and log-based shutdown ===
					if (!isProcessAlive(serverPid)) {
						captureServerPid();
						// PID gone (terminal closed). 
						// Do NOT reset immediately. Check if port is still alive.
						// If we truly lost the server, reset.
						if (serverPid == -1 && !isServerPortOpen()) {
							LOGGER.info("[QuickStart] Server port closed. Server stopped.");
							resetState();
						}
					} else {
						// Server is running. Check log for "stopping the server" for faster detect!
						shutdownScanCounter++;
						if (shutdownScanCounter >= SHUTDOWN_SCAN_TICKS) {
							shutdownScanCounter = 0;
							// A "stopping" line while the port still accepts connections does not
							// reset the state. Both signals are required.
							if (scanLogForShutdown() && !isServerPortOpen()) {
								LOGGER.info("[QuickStart] Server shutdown detected via log.");
								resetState();
							}
						}
					}
				} else {
					// === Idle: Check for Manual/External Start ===
                    // Low frequency return check
					idleScanCounter++;
					if (idleScanCounter >= IDLE_SCAN_TICKS) {
						idleScanCounter = 0;
						checkExistingServer();
					}
				}
			} catch (Exception e) {
				LOGGER.error("[QuickStart] Watcher error", e);
			}
		}, WATCHER_INTERVAL_MS, WATCHER_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/** Transition helper: FSM "Start successful, enter running state" */
	private static void markRunning() {
		isStarting = false;
		isServerRunning = true;
		lastStartingTimestamp = -1L;
	}

	/** Transition helper: FSM "Launch in progress, wait for server ready" */
	private static void markStarting() {
		isStarting = true;
		isServerRunning = false;
		lastStartingTimestamp = System.currentTimeMillis();
	}

    /** Call this whenever the server shuts down or dies */
    private static void noteServerExit() {
        lastServerExitTime = System.currentTimeMillis();
    }

    /** Acquire process: Adopt handle and update cache */
    private static void adoptProcess(ProcessHandle handle) {
        serverPid = handle.pid();
        serverProcessHandle = handle;
    }

    /** Acquire process: Find by port and update cache */
    private static boolean adoptPortProcess() {
        long portPid = findPidByPort(SERVER_PORT);
        if (portPid == -1) return false;
        
        serverPid = portPid;
        serverProcessHandle = ProcessHandle.of(portPid).orElse(null);
        return true;
    }

	/**
	 * Capture the server PID for liveness checks and stopping.
	 * 1. Try to find a process that looks like a Minecraft Server.
	 * 2. Fallback to Port-based PID (Windows netstat).
	 */
	private static void captureServerPid() {
		clearPidState();
        
		// 1. Process scan
		ProcessHandle found = findServerProcess();
		if (found != null) {
            adoptProcess(found);
			LOGGER.info("[QuickStart] Captured server process (PID: {})", serverPid);
			return;
		}

		// 2. Port scan
		if (adoptPortProcess()) {
			LOGGER.info("[QuickStart] Captured server process via port (PID: {})", serverPid);
		}
	}

	/** Clear PID state only — does NOT reset FSM state flags (used for resets/sub-logic) */
	private static void clearPidState() {
		serverPid = -1;
		serverProcessHandle = null;
	}

	/**
	 * Check if a server was started externally.
	 * If the server is found running, transition state to RUNNING.
	 */
	private static void checkExistingServer() {
		try {
			ProcessHandle found = findServerProcess();
			
			if (found != null) {
                long pid = found.pid();

				// Ignore if we just stopped this PID (grace period)
				if (pid == lastStoppedPid && (System.currentTimeMillis() - lastStoppedTime < STOP_GRACE_PERIOD_MS)) {
					resetState();
					return;
				}

				// If we aren't tracking this PID yet, capture it!
				if (serverPid != pid) {
					adoptProcess(found);
					// Determine if we sync to Running or Starting?
					// If it's brand new (start < 20s) and not yet done, assume starting to use Log Scanner.
                    // Otherwise, assume running.
					if (getProcessUpTime(pid) <= STARTUP_TIMEOUT_SECONDS && !scanLogForDone(1024 * 1024)) {
						// The startup timestamp is taken now, not from the process start time. An
						// adopted process therefore gets a full 20 s from adoption.
						markStarting(); 
						LOGGER.info("[QuickStart] Captured server process (PID: {})", pid);
					} else {
						markRunning(); 
					}
				}
                
			} else if (isServerPortOpen()) {
                // Not found via process scan... but PORT IS OPEN!
                if (!isServerRunning) {
                    markRunning();
                    adoptPortProcess(); // Try to grab PID anyway
                    LOGGER.info("[QuickStart] Server detected via port check (PID: {}).", serverPid);
                }
			} else {
				// No PID found AND port closed. Server is dead or unreachable.
                // Give grace period for launching (prevent premature reset since port takes time to open)
				boolean isAlive = isServerRunning && isProcessAlive(serverPid);
				// Not reset while a launch is under LAUNCH_GRACE_PERIOD_MS old, because the port
				// opens late.
				boolean isLaunchingInGrace = isStarting && (System.currentTimeMillis() - lastLaunchClickTime < LAUNCH_GRACE_PERIOD_MS);

				if (!isAlive && !isLaunchingInGrace) {
					resetState();
				}
			}
		} catch (Exception ignored) {
			// Any failure during detection is treated as the server being gone.
			resetState();
		}
	}

	private static void resetState() {
		// The guard makes repeated calls from an idle watcher harmless. The lock file is deleted,
		// the exit time stamped and the message logged only once per live state.
		if (serverPid != -1 || isStarting || isServerRunning) {
            // Called on server death/crash/port-close. No process to touch — just clear state.
			clearPidState(); // PID is invalid, clear it

			isStarting = false;
			isServerRunning = false;
			// Ownership ends with the process, so a later external server is only tracked, not
			// stoppable, until it is adopted again.
			isOwner = false;
			lastStartingTimestamp = -1L;
			deleteLockFile();
			noteServerExit(); // Set exit time
			LOGGER.info("[QuickStart] Server process lost or stopped.");
		}
	}

	// ==================== Lock File Logic ====================

	private static void writeLockFile() {
		try {
			new FileWriter(getLockFile()).close();
		} catch (Exception e) {
			LOGGER.warn("[QuickStart] Failed to write lock file", e);
		}
	}

	private static void deleteLockFile() {
		try { getLockFile().delete(); } catch (Exception ignored) {}
	}

	private static void reclaimServer() {
        File lockFile = getLockFile();
		// The lock file exists only for a server this mod launched and has not yet seen stop.
		// Without it, nothing is reclaimed at startup.
		if (!lockFile.exists()) return;
        
		ProcessHandle found = findServerProcess();
		if (found != null) {
			// Process found! Claim it.
            adoptProcess(found);
		} else if (isServerPortOpen()) {
            // Process not found, but Port is OPEN!
            // Trust the Lockfile and try to grab PID from port anyway.
            adoptPortProcess();
        } else {
			// Stale lock file. Delete it.
			lockFile.delete();
			LOGGER.info("[QuickStart] Cleaned up stale lock file.");
			return;
		}
        
        // If we reached here, we trust the server exists (PID or Port based).
		isOwner = true;
		markRunning();
		LOGGER.info("[QuickStart] Reclaimed server (PID: {})", serverPid);
	}

	// ==================== Process Hunter ====================

	private static ProcessHandle findServerProcess() {
		try {
			return ProcessHandle.allProcesses()
					.filter(ph -> ph.pid() != CURRENT_PID) // Exclude self
					.filter(ph -> {
						String lower = processText(ph);
						// With no command info, the text is a single space. isBlank catches that,
						// where isEmpty would not.
						if (lower.isBlank()) return false;
						// Skip client JVMs (launched with --accessToken)
						if (lower.contains("--accesstoken")) return false;

						// Accept raw java processes as well as cmd wrappers
						boolean isJava = lower.contains("java") || lower.contains("cmd");
						if (!isJava) return false;

						// Match known server signatures
						return lower.contains("server.jar") ||
								lower.contains("minecraft_server") ||
								lower.contains("paper") ||
								lower.contains("spigot") ||
								lower.contains("forge") ||
								lower.contains("fabric");
					})
					.findFirst().orElse(null);
		} catch (Exception e) {
			return null;
		}
	}

	private static String processText(ProcessHandle process) {
		ProcessHandle.Info info = process.info();
		return (info.command().orElse("") + " " + info.commandLine().orElse(""))
				.toLowerCase(Locale.ROOT);
	}

	/** Force-kill a process and all its sub-processes */
	private static void killTree(ProcessHandle process) {
		// Descendants are gathered while the parent is still alive. Once it dies its children may
		// be reparented and no longer appear as its descendants.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	private static ProcessHandle resolveServerHandle(ProcessHandle cachedHandle, long cachedPid) {
		// Explicitly use parameters, not static variable
		ProcessHandle handle = cachedHandle;
		// Lookup order: cached handle, cached PID, process scan, then the port owner (Windows
		// only). Null means nothing could be found.
		if (handle == null && cachedPid != -1) handle = ProcessHandle.of(cachedPid).orElse(null);
		if (handle == null) handle = findServerProcess();
		if (handle == null) {
			long portPid = findPidByPort(SERVER_PORT);
			if (portPid != -1) handle = ProcessHandle.of(portPid).orElse(null);
		}
		return handle;
	}

	// ==================== Process Utils ====================

	private static boolean isProcessAlive(long pid) {
		if (pid == -1) return false;
		ProcessHandle cached = serverProcessHandle;
		// The cached handle is used only when it refers to the same PID. Otherwise a fresh lookup
		// is made.
		if (cached != null && cached.pid() == pid) return cached.isAlive();
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	private static long getProcessUpTime(long pid) {
		return ProcessHandle.of(pid)
				.flatMap(h -> h.info().startInstant())
				.map(start -> Duration.between(start, Instant.now()).getSeconds())
				.orElse(0L);
	}

	// ==================== Log Scanner & Network Utils ====================

	/** Parse recent log content for "done" signatures. Kept private to Watcher. */
	private static boolean scanLogForDone(int maxBytes) {
		File logFile = getLogFile();
		if (!logFile.exists()) return false;

		// Optimization: Timeout check to skip log scanning if stuck
		if (isStarting && lastStartingTimestamp != -1L && 
			(System.currentTimeMillis() - lastStartingTimestamp > STARTUP_TIMEOUT_SECONDS * 1000L)) {
			// If port is open, we are effectively running. Mark running immediately.
			if (isServerPortOpen()) {
				LOGGER.info("[QuickStart] Startup timeout reached. Port open, server is running.");
				return true;
			}
			return false; 
		}

		// Read the log tail
		String content = "";
		try (FileChannel ch = FileChannel.open(logFile.toPath(), StandardOpenOption.READ)) {
			long len = ch.size();
			
			// Safety: If file shrank (rotated/cleared), reset offset
			if (len < logOffsetAtStart) {
                // Log rotation happened during startup — offset is stale, scan from beginning
				logOffsetAtStart = 0;
			}

			long startPos = Math.max(0, len - maxBytes);
			
			// While starting, skip content written before the launch, so the previous run's
			// "done" line is not taken for this one.
			if (isStarting && logOffsetAtStart > 0) {
				startPos = Math.max(startPos, logOffsetAtStart);
			}
			// The cast cannot overflow, because startPos is never below len - maxBytes, so readLen
			// is at most maxBytes.
			int readLen = (int) (len - startPos);

			if (readLen > 0) content = readChannel(ch, startPos, readLen);
		} catch (Exception e) {
			LOGGER.warn("[QuickStart] Failed to read log file directly", e);
		}

		if (content.isEmpty()) return false;

        // Quick substring checks (no regex needed)
        return content.contains("done (") ||
               content.contains("for help, type \"help\"") ||
               content.contains("startup done") ||
               content.contains("server started");
	}

	/**
	 * Scan log for Minecraft server shutdown messages.
	 * Requires a "stopping" message after the last "done (" to confirm shutdown.
	 */
	private static boolean scanLogForShutdown() {
		File logFile = getLogFile();
		if (!logFile.exists()) return false;

		// Read recent chunk
		int maxBytes = 16 * 1024; // 16KB
		try (FileChannel ch = FileChannel.open(logFile.toPath(), StandardOpenOption.READ)) {
			long len = ch.size();
			long startPos = Math.max(0, len - maxBytes);
			int readLen = (int) (len - startPos);
			if (readLen <= 0) return false;

			String content = readChannel(ch, startPos, readLen);
			
			// 1. Find the last occurrence of "done ("
			int lastDone = content.lastIndexOf("done (");
			if (lastDone == -1) return false; // No done found, can't be running
			
			// 2. Slice from "done (" to the end
			String afterStartup = content.substring(lastDone);
			
			// 3. If "stopping the server" or "stopping server" exists after "done (", it's shutting down!
			return afterStartup.contains("stopping the server") || afterStartup.contains("stopping server");
			
		} catch (Exception e) {
			return false;
		}
	}

	private static String readChannel(FileChannel ch, long startPos, int readLen) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(readLen);
		ch.position(startPos);
		while (buf.hasRemaining() && ch.read(buf) != -1) { /* read */ }
		// Only the bytes actually read are decoded, so a file that shrank mid-read yields a
		// shorter string. A multi-byte character cut at startPos decodes to a replacement
		// character, which the ASCII needles ignore. Lowercasing here is why every search string
		// in this class is lowercase.
		return new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
	}

	private static boolean isServerPortOpen() {
        // Quick check using a local socket connection
		try (Socket socket = new Socket()) {
			// This blocks for up to 200 ms on the watcher thread, which is longer than one 100 ms
			// tick.
			socket.connect(new InetSocketAddress("localhost", SERVER_PORT), 200);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

    /** Windows only: Find PID by port using netstat */
	private static long findPidByPort(int port) {
		if (!IS_WINDOWS) return -1;
		try {
			Process p = new ProcessBuilder("cmd.exe", "/c", "netstat -aon | findstr :" + port + " | findstr LISTENING")
					.redirectErrorStream(true).start();
			// Read output BEFORE waitFor to prevent pipe deadlock
			// (if output fills the pipe buffer, the process blocks writing and waitFor never returns)
			String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The wait is bounded at 1 s, and the result is not checked. Parsing uses whatever
			// output was already collected.
			p.waitFor(1, TimeUnit.SECONDS);

			for (String line : output.split("\n")) {
				String[] parts = line.trim().split("\\s+");
				// The netstat columns are protocol, local address, foreign address, state and PID.
				// findstr ":25565" also matches ":255650" or a foreign address, so the local
				// address must end with the exact ":port", and the PID is taken from the last
				// column.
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

	// ==================== Launcher Logic ====================

	public static void startServerProcess() {
		if (isProcessAlive(serverPid)) return;
		if (isStarting || isServerRunning) return;

		File dir = getEffectiveServerDir();
		File logFile = getLogFile();
		// Recorded before launch, so the startup scan skips "done" lines left over from a previous
		// run.
		logOffsetAtStart = logFile.exists() ? logFile.length() : 0L;
        
		// The state is set before the background thread starts, so a second click is rejected by
		// the guard above and the button disables at once.
		markStarting(); 
        isOwner = true;
        lastLaunchClickTime = System.currentTimeMillis();

		// The port probe, the op update and the process start all block, so they run off the
		// caller's thread.
		new Thread(() -> {
			// Check 1: Is server already running?
			if (isServerPortOpen()) {
				LOGGER.info("[QuickStart] Port {} still in use. Skipping launch.", SERVER_PORT);
				abortLaunch();
				return;
			}

			adapter.addLocalhostServerIfNeeded();
			ServerOps.ensureLauncherIsOp(effectiveUuid(), adapter.playerName());

			File scriptFile = findStartScript(dir);
			if (scriptFile == null) {
				abortLaunch();
				LOGGER.error("[QuickStart] No start script found in: {}", dir.getAbsolutePath());
				return;
			}

			try {
				ProcessBuilder pb;
				if (IS_WINDOWS) {
					// cmd's start takes the first quoted argument as the window title, so the
					// title must come before the command.
					pb = new ProcessBuilder("cmd.exe", "/c", "start", "\"QuickStart Server\"", "cmd.exe", "/c", scriptFile.getName());
				} else {
					scriptFile.setExecutable(true);
					pb = new ProcessBuilder("bash", scriptFile.getName());
				}
				pb.directory(dir);
				// Record what we adopted so close-on-stop can pair window + server exactly.
				launchedScript = scriptFile.getName();
				launchedAt = System.currentTimeMillis();
				Process process = pb.start();
				// On Windows the spawn is a cmd.exe "start" wrapper that exits immediately —
				// do NOT treat its handle as the server. captureServerPid() finds the real java.exe.
				if (!IS_WINDOWS) {
					adoptProcess(process.toHandle());
				}
				// Written only after a successful start. Every abort path above leaves no lock
				// file.
				writeLockFile();
				LOGGER.info("[QuickStart] Launched server in: {}", dir.getAbsolutePath());
			} catch (Exception e) {
				abortLaunch();
				LOGGER.error("[QuickStart] Failed to launch server", e);
			}
		}).start();
	}

	/** The UUID the op system keys the launching account under (offline-mode name UUID, or the account uuid). */
	private static UUID effectiveUuid() {
		UUID account = adapter.playerUuid();
		String name = adapter.playerName();
		// With no name, the account UUID is used unchanged, and it may be null.
		return (account != null && name != null && !name.isEmpty()) ? ServerOps.effectiveUuid(account, name) : account;
	}

	/**
	 * Would hitting Stop kill the server rather than shut it down cleanly?
	 * True when the launching account is not an operator.
	 */
	public static boolean stopWouldForceKill() {
		try {
			return !ServerOps.isOp(effectiveUuid());
		} catch (Exception e) {
			return false; // never block the user on our own check failing
		}
	}

	/** Whether the mainline button is clickable. */
	public static boolean buttonEnabled() {
		// A running server that is not owned cannot be stopped from here, so the button is
		// disabled.
		return !isStarting && (!isServerRunning || isOwner);
	}

	/**
	 * Translation key of the server button's chip: it previews/announces
	 * the action a click would perform, or the current state.
	 */
	public static String serverButtonKey() {
		if (isServerRunning) return isOwner ? "quick_start.button.stop" : "quick_start.button.running";
		return isStarting ? "quick_start.button.starting" : "quick_start.button.start";
	}

	/** Chip label of the skip-setting button — the action toggling it performs. */
	public static String skipButtonKey() {
		return skipConfirmation ? "quick_start.button.config.log_off" : "quick_start.button.config.log_on";
	}

	/**
	 * One-character state marker for the mini menu — text (Unicode glyph) rather
	 * than an icon texture.
	 */
	public static String miniLabel() {
		if (isServerRunning) return isOwner ? "■" : "●";
		return isStarting ? "…" : "▶";
	}

	/** Flip and persist the "skip launch/stop confirmation" preference. */
	public static void toggleSkipConfirmation() {
		skipConfirmation = !skipConfirmation;
		saveConfig();
	}

	/** Rollback for a launch that never produced a server (port already in use, script missing, start error). */
	private static void abortLaunch() {
		isStarting = false;
		isOwner = false;
		clearPidState();
	}

	// ==================== Stopper Logic ====================

	/**
	 * Stop the server.
	 * 
	 * Strategy:
	 * 1. Preferred: send the "stop" command through the adapter, then wait
	 *    for the process to exit on its own.
	 * 2. Fallback: if no stop command could be sent, or the graceful stop
	 *    times out, force kill the process.
	 */
	public static void stopServerProcess() {
		// Flags are cleared synchronously so the UI and the watcher stop treating the server as
		// live at once. Waiting and killing happen on the daemon thread.
		isStarting = false;
		isServerRunning = false;
		lastStartingTimestamp = -1L;

        // Try in-game "stop" command, fallback to process kill.
		Object connection = adapter.trySendStopCommand();
		
		// Capture state for async killer (Must capture BEFORE clearing)
        ProcessHandle cachedHandle = serverProcessHandle;
        long cachedPid = serverPid;
        clearPidState();
		isOwner = false;
		deleteLockFile(); // Remove lock file
		
		// Grace period or forced kill
		Thread stopper = new Thread(() -> {
			ProcessHandle handle = resolveServerHandle(cachedHandle, cachedPid);
			ProcessHandle wrapper = (handle != null) ? getWrapperCmd(handle) : null;

			if (handle != null) {
				// Recorded before the 400 ms wait and the graceful wait, so the idle scan ignores
				// this PID from the moment the stop begins.
				lastStoppedPid = handle.pid(); // Set IMMEDIATE to stop polling
				lastStoppedTime = System.currentTimeMillis();
			}
			
			if (connection != null) {
				// Wait for server to receive the stop message before disconnecting
				try { Thread.sleep(400); } catch (InterruptedException ignored) {}
				
				// Disconnect from the server
				try {
					adapter.disconnectWithStopMessage(connection);
				} catch (Exception ignored) {}
			}

            if (handle == null) return;
			
			if (connection != null) {
				// Graceful Stop: Wait for the process to die on its own (up to 8s).
                // Killing the cmd wrapper here would terminate the child java.exe as well.
                try {
                    // A timeout or interruption throws and falls through to the forced kill below.
                    // Success means the server exited by itself.
                    handle.onExit().get(GRACEFUL_STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    LOGGER.info("[QuickStart] Server stopped gracefully.");

                    // Server has exited; close its console window
                    closeWrapperCmd(wrapper);

                    noteServerExit(); // Server exit detected, note it
                } catch (Exception ignored) {
                    // Timeout: fallback to forced kill
                    LOGGER.warn("[QuickStart] Graceful stop timed out. Force killing.");
                    forceKill(handle, wrapper);
                }
			} else {
                // Not connected, force kill immediately
				forceKill(handle, wrapper);
			}
		}, "QuickStart-Stopper");
		stopper.setDaemon(true);
		stopper.start();
	}

	/** Force kill logic shared by timeout & no-connection cases */
    private static void forceKill(ProcessHandle handle, ProcessHandle wrapper) {
        // The console window is closed before the server tree is killed. In the graceful path it
        // is closed only after the server has exited.
        closeWrapperCmd(wrapper);
        killTree(handle);
        noteServerExit(); // Process dead, note it
    }

    // ==================== Window Utils (Windows Only) ====================

	/** Get wrapper cmd.exe of the server process without killing it. */
	private static ProcessHandle getWrapperCmd(ProcessHandle server) {
        if (!IS_WINDOWS) return null;
        ProcessHandle parent = server.parent().orElse(null);
        if (parent == null) return null;
		
        long ppid = parent.pid();
        // Filter out System idle process (0) or system processes (4) or self.
        if (ppid <= 4 || ppid == CURRENT_PID) return null;
        
        return parent;
    }

	/** Close wrapper cmd.exe window if we have its handle; otherwise use the script-name fallback. */
	private static void closeWrapperCmd(ProcessHandle wrapper) {
		boolean closed = false;

        // 1. If this wrapper is live and a cmd.exe, kill its tree to close the window.
		if (wrapper != null && wrapper.isAlive() && processText(wrapper).contains("cmd.exe")) {
			killTree(wrapper);
			closed = true;
			LOGGER.info("[QuickStart] Closed server console window (PID {})", wrapper.pid());
		}

        // 2. Fallback: Match the window by our launched script name if we haven't got a handle or it was dead
		if (!closed) {
			closeConsoleWindowByScript();
		}
	}

	/**
	 * Close the server's console window without holding its handle.
	 * Matches cmd.exe processes whose command line contains the launched script name
	 * AND that started at/after our launch time, so we never close an unrelated
	 * terminal or an older server window. Best-effort; failures are logged.
	 */
	private static void closeConsoleWindowByScript() {
        if (!IS_WINDOWS) return;
		String script = launchedScript;
		// A launchedAt of 0 means no launch happened in this session.
		if (script == null || script.isEmpty() || launchedAt == 0L) {
            // We have no idea what to look for, so give up.
            // The server (java.exe) might survive as an orphan, but not killing a wrong window is safer.
            return;
        }
		String needle = script.toLowerCase(Locale.ROOT);
		Instant launched = Instant.ofEpochMilli(launchedAt);
		try {
			ProcessHandle.allProcesses()
					.filter(ph -> ph.pid() != CURRENT_PID)
					.filter(ph -> {
						String text = processText(ph);
						if (!text.contains("cmd.exe") || !text.contains(needle)) return false;
						// A process whose start time cannot be read is excluded. Only windows
						// started at or after this launch are closed.
						return ph.info().startInstant()
								.map(start -> !start.isBefore(launched))
								.orElse(false);
					})
					.forEach(ph -> {
						killTree(ph);
						LOGGER.info("[QuickStart] Closed server console window (PID {})", ph.pid());
					});
		} catch (Exception e) {
			LOGGER.warn("[QuickStart] Failed to close the server console window", e);
		}
	}

}
