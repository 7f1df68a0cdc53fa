/*
 * Tests UpdateChecker against FakeHosts, which is given a body for each URL. The tests cover
 * picking the newest matching package from a repository listing, failing when none matches,
 * comparing versions, and refusing a download that is too short. A new FakeHosts is made before
 * each test and stopped after it, and downloads go to a per-test temporary folder.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateCheckerTest {
    private static final String CONTENTS = "http://repo.example/api/v1/repos/owner/XZTV/contents";
    private FakeHosts hosts;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void setUp() throws IOException { hosts = new FakeHosts(); }
    @After public void tearDown() { hosts.stop(); }

    @Test
    public void highestMatchingPackageWinsWithTheSizeAfterItsName() throws Exception {
        // Versions compare by number, not as text: V1.10.0 beats V1.9.9 and V1.2.10. V2.0 (no
        // patch part) and V9.0.0 (no -debug) are higher but must still lose. The size reported is
        // the one in the winner's own entry, 300.
        hosts.serve(CONTENTS, "[{\"name\":\"XZTV-V1.2.10-debug.apk\",\"size\":100},"
                + "{\"name\":\"XZTV-V1.10.0-debug.apk\",\"path\":\"x\",\"size\":300,\"type\":\"file\"},"
                + "{\"name\":\"XZTV-V2.0-debug.apk\",\"size\":5},{\"name\":\"XZTV-V9.0.0.apk\",\"size\":6},"
                + "{\"name\":\"XZTV-V1.9.9-debug.apk\",\"size\":200}]");
        UpdateChecker.Info info = UpdateChecker.check();
        assertEquals("V1.10.0 300 XZTV-V1.10.0-debug.apk", info.version + " " + info.size + " " + info.fileName);
        // The URL is the raw branch path plus the file name; the entry's path field, 'x' here, is
        // not used.
        assertEquals("http://repo.example/owner/XZTV/raw/branch/main/XZTV-V1.10.0-debug.apk", info.url);
    }

    @Test(expected = IOException.class)
    public void noPackageIsAnIOException() throws Exception {
        // A listing with no package entry must throw IOException rather than return an empty
        // result.
        hosts.serve(CONTENTS, "[{\"name\":\"README.md\",\"size\":1}]");
        UpdateChecker.check();
    }

    @Test
    public void newerComparesMajorMinorPatch() {
        UpdateChecker.Info info = new UpdateChecker.Info();
        info.major = 1;
        info.minor = 3;
        info.patch = 1;
        // isNewer compares info (1.3.1) with the current version. A leading V or v is accepted, a
        // missing patch counts as lower ('v1.3' gives true), an equal or higher version gives
        // false, and a bare 'V1' also gives false.
        assertTrue(UpdateChecker.isNewer(info, "V1.2.9"));
        assertTrue(UpdateChecker.isNewer(info, "v1.3"));
        assertTrue(UpdateChecker.isNewer(info, "0.9.9"));
        assertFalse(UpdateChecker.isNewer(info, "V1.3.1"));
        assertFalse(UpdateChecker.isNewer(info, "V2.0.0"));
        assertFalse(UpdateChecker.isNewer(info, "V1"));
    }

    @Test
    public void downloadRefusesAShortBody() throws Exception {
        UpdateChecker.Info info = new UpdateChecker.Info();
        info.url = "http://repo.example/a.apk";
        info.fileName = "a.apk";
        // 1023 bytes is refused with the byte count in the message, while 1024 below is accepted,
        // so 1024 bytes is the smallest body allowed.
        hosts.serve(info.url, 200, new byte[1023]);
        try {
            UpdateChecker.download(info, tmp.getRoot());
            fail();
        } catch (IOException expected) {
            assertEquals("下载内容异常（1023 字节）", expected.getMessage());
        }
        byte[] body = new byte[1024];
        body[7] = 42;
        hosts.serve(info.url, 200, body);
        // The target directory 'sub' does not exist yet; the file must still be written, byte for
        // byte, including the 42 at index 7.
        File out = UpdateChecker.download(info, new File(tmp.getRoot(), "sub"));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
    }
}
