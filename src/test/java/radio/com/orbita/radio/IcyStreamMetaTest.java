/*
 * Checks IcyStreamMeta against LoopbackRadio: with a title set, the streamed title is read back,
 * and with no title the refreshed title comes back empty.
 */
package radio.com.orbita.radio;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class IcyStreamMetaTest {

    @Test
    public void readsTheTitleThatTheStreamSends() throws Exception {
        try (LoopbackRadio radio = new LoopbackRadio("Artist - Title")) {
            IcyStreamMeta meta = new IcyStreamMeta();
            meta.setStreamUrl(new URL(radio.url()));
            meta.refreshMeta();
            assertEquals("Artist - Title", meta.getStreamTitle());

            // With no title the station leaves out icy-metaint, so refreshMeta takes its
            // no-metadata path.
            radio.title = null;
            meta.refreshMeta();
            assertEquals("", meta.getStreamTitle());
        }
    }
}
