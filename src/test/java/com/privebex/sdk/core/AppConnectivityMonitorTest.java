package com.privebex.sdk.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConnectivityMonitorTest {
    private static List<Thread> probeLoops() {
        List<Thread> loops = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && "chsdk-conn-probe".equals(thread.getName())) loops.add(thread);
        }
        return loops;
    }

    @Test
    public void stopThenStartLeavesOneProbeLoop() throws Exception {
        List<Thread> before = probeLoops();
        AppConnectivityMonitor monitor = new AppConnectivityMonitor("", "app");
        monitor.start();
        monitor.stop();
        monitor.start();
        try {
            List<Thread> mine;
            long end = System.currentTimeMillis() + 5_000;
            do {
                Thread.sleep(50);
                mine = probeLoops();
                mine.removeAll(before);
            } while (mine.size() > 1 && System.currentTimeMillis() < end);
            assertEquals(1, mine.size());
        } finally {
            monitor.stop();
        }
    }
}
