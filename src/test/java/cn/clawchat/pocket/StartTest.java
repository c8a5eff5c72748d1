/*
 * Checks that the started activity answers channel calls: the recordings directory is an existing
 * folder under files, and an unknown method answers notImplemented.
 */
package cn.clawchat.pocket;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends ChannelTestBase {
    @Test
    public void startedAppAnswersThroughItsChannels() {
        Answer answer = call("recordings", "getRecordingsDirectory");
        assertEquals(new File(activity.getFilesDir(), "recordings").getAbsolutePath(), answer.value);
        assertTrue(new File((String) answer.value).isDirectory());
        assertEquals("notImplemented", call("recordings", "unknown").code);
    }
}
