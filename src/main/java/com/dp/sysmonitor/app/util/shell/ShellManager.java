/*
 * Keeps shell sessions in a static table keyed by integer id, guarded by one lock, opening them on
 * demand and closing them by id. Id 1 holds the root session, which getRootSession opens lazily. A
 * JVM shutdown hook closes ids 0 and 1, and nextSessionId hands out ids from 2 upward. runCommand
 * instead uses a throwaway root session for each call.
 */
package com.dp.sysmonitor.app.util.shell;

import android.util.SparseArray;

import java.io.IOException;

public class ShellManager {
    // session ids
    private static int nextId = 2;
    private final static Object lock = new Object();
    private static SparseArray<ShellRunner> sessions = new SparseArray<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                closeSession(0);
                closeSession(1);
            }
        });
    }

    /**
     * Root sessions launch su instead of the default sh. A failure to start returns null rather
     * than throwing.
     */
    private static ShellRunner createSession(final boolean useRoot) {
        ShellRunner session = null;
        try {
            ShellBuilder builder = ShellBuilder.create();
            if (useRoot) {
                builder = builder.builder().args("su").build();
            }
            session = new ShellRunner(builder);
        } catch (IOException | NumberFormatException ignored) { }
        return session;
    }

    public static void closeSession(final int sessionId) {
        ShellRunner session = null;
        synchronized (lock) {
            session = sessions.get(sessionId);
        }
        // The session is closed outside the lock and removed from the table only after closing.
        if (session != null) {
            session.close();
            synchronized (lock) {
                sessions.remove(sessionId);
            }
        }
    }

    public static ShellRunner getRootSession() {
        ShellRunner s = getSession(1);
        if (s == null)
            if (openRootShell(1))
                s = getSession(1);
        return s;
    }

    public static ShellRunner getSession(final int sessionId) {
        synchronized (lock) {
            return sessions.get(sessionId);
        }
    }

    private static boolean openSession(final int sessionId, final boolean useRoot) {
        ShellRunner session;
        synchronized (lock) {
            session = sessions.get(sessionId);
        }
        // An existing session is reused even if it was opened with the other root setting.
        if (session != null)
            return true;

        session = createSession(useRoot);
        if (session == null)
            return false;

        synchronized (lock) {
            sessions.put(sessionId, session);
        }
        return true;
    }

    public static boolean openShell(final int sessionId) {
        return openSession(sessionId, false);
    }

    public static boolean openRootShell(final int sessionId) {
        return openSession(sessionId, true);
    }

    public static int nextSessionId() {
        synchronized (lock) {
            return nextId++;
        }
    }

    public static CommandResult runCommand(final String cmd) {
        // This session is never stored; the finally block closes it whether run returns or throws.
        ShellRunner session = createSession(true);
        if (session == null) {
            return CommandResult.failure();
        }
        try {
            return session.run(cmd);
        } catch (IOException e) {
            return CommandResult.failure();
        } finally {
            session.close();
        }
    }
}
