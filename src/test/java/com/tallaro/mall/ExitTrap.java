package com.tallaro.mall;

import java.security.Permission;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

/**
 * Refuses System.exit while the app's code (a com.tallaro.mall frame) is on the stack, and keeps
 * the status asked for, so that tests can assert that a job ends the process. Surefire's own exit
 * passes. The trap is one for the whole JVM while each Robolectric sandbox loads its own test
 * classes, so tests reach its record through a java.* interface.
 */
public final class ExitTrap extends SecurityManager implements Supplier<BlockingQueue<Integer>> {

    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

    /** Installs the trap once per JVM and returns its record of asked exits, emptied. */
    @SuppressWarnings("unchecked")
    public static BlockingQueue<Integer> install() {
        if (!(System.getSecurityManager() instanceof Supplier)) {
            System.setSecurityManager(new ExitTrap());
        }
        BlockingQueue<Integer> statuses = ((Supplier<BlockingQueue<Integer>>) System.getSecurityManager()).get();
        statuses.clear();
        return statuses;
    }

    @Override
    public BlockingQueue<Integer> get() {
        return statuses;
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith("com.tallaro.mall.") && !name.equals(ExitTrap.class.getName())) {
                statuses.add(status);
                throw new SecurityException("exit(" + status + ") asked by the app");
            }
        }
    }
}
