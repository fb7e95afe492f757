package com.wellebex.gmubase.manager;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Waits for background work, and writes sandbox files. */
final class CoreTestSupport {

    private CoreTestSupport() {
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The start's copy of the bundled files has finished (the test application already waits for it). */
    static void awaitDeployed() throws Exception {
        await("bundled resources deployed", () -> "false".equals(HybridCore.getInstance().readConfig("APP_IS_FIRST_RUNNING")));
    }

    static void write(String path, String text) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
