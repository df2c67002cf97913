package com.mitavio.stunnel;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Stunnel runs from the cache directory (here a script in its place, as the binary cannot run). */
@RunWith(RobolectricTestRunner.class)
public class StunnelServiceTest {

    @Test
    public void stunnelWritingMuchLogGoesOnRunning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File stunnel = new File(context.getCacheDir(), "stunnel");
        // more log than a pipe holds, then a mark that it went on
        Files.write(stunnel.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero >&2\ntouch \"$1.running\"\nsleep 5\n".getBytes());
        stunnel.setExecutable(true);
        File running = new File(context.getCacheDir(), "stunnel.conf.running");

        StunnelService.init(context);
        StunnelService.getInstance().startStunnel();
        for (int i = 0; i < 50 && !running.exists(); i++) Thread.sleep(100);
        assertTrue(running.exists());
        StunnelService.getInstance().stopStunnel();
    }
}
