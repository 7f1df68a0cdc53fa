/*
 * Tests LiveApi.loadInfo on interface documents served by FakeHosts at Const.ifaceUrl(0): the
 * forms the list address may take, defaults for epg and logo, and failures. A last test reads
 * interface 1 from AppRun's stub and parses its list with Channel.parse.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LiveApiTest {
    private FakeHosts hosts;

    @Before public void setUp() throws IOException { hosts = new FakeHosts(); }
    @After public void tearDown() { hosts.stop(); }

    /**
     * The documents use unquoted keys and single quotes, and loadInfo has to accept them.
     */
    private LiveApi.Info load(String json) throws Exception {
        hosts.serve(Const.ifaceUrl(0), json);
        return LiveApi.loadInfo(0);
    }

    @Test
    public void listAddressFromStringArrayObjectOrApi() throws Exception {
        // A string url is trimmed.
        assertEquals("http://l/a", load("{lives:[{url:' http://l/a '}]}").liveUrl);
        // In an array, the blank string is skipped and the object's api is taken.
        assertEquals("http://l/b", load("{lives:[{url:['  ', {api:'http://l/b'}]}]}").liveUrl);
        assertEquals("http://l/c", load("{lives:[{url:{url:'http://l/c'}}]}").liveUrl);
        // A blank url falls back to the sibling api.
        assertEquals("http://l/d", load("{lives:[{url:'  ', api:'http://l/d'}]}").liveUrl);
    }

    @Test
    public void ownEpgAndLogoReplaceTheDefaults() throws Exception {
        // An epg given by the interface is kept with its {name} placeholder untouched, while an
        // empty logo falls back to DEFAULT_LOGO.
        LiveApi.Info info = load("{lives:[{url:'http://l/a', epg:'http://e/{name}', logo:''}]}");
        assertEquals("http://e/{name}", info.epg);
        assertEquals(LiveApi.DEFAULT_LOGO, info.logo);
        // With no epg key, DEFAULT_EPG is used even when a logo is given.
        assertEquals(LiveApi.DEFAULT_EPG, load("{lives:[{url:'u', logo:'http://g/{name}.png'}]}").epg);
        // 越界的接口下标读默认接口
        assertEquals(Const.ifaceUrl(0), LiveApi.loadInfo(Const.IFACES.length).ifaceUrl);
    }

    @Test
    public void noLivesOrNoListAddressIsAnIOException() throws Exception {
        // No lives key, an empty lives list, an entry without url, and a url object carrying only
        // api: each must throw an IOException whose message contains 接口.
        for (String doc : new String[]{ "{}", "{lives:[]}", "{lives:[{epg:'x'}]}", "{lives:[{url:{api:'x'}}]}" }) {
            try {
                load(doc);
                fail(doc);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("接口"));
            }
        }
    }

    @Test
    public void readsTheServedInterfaceAndItsListParses() throws Exception {
        // This test's FakeHosts is stopped before AppRun.startStub, and interface 1 is read from
        // what the stub serves.
        hosts.stop();
        AppRun.startStub();
        LiveApi.Info info = LiveApi.loadInfo(1);
        assertEquals("http://list.tv.example/channels.m3u", info.liveUrl);
        List<Channel> list = Channel.parse(HttpUtil.getText(info.liveUrl));
        assertEquals("CCTV-1", list.get(0).name);
        // The first channel, CCTV-1, carries two sources, and the last channel is in group 卫视.
        assertEquals(2, list.get(0).sources.size());
        assertEquals("卫视", list.get(list.size() - 1).group);
    }
}
