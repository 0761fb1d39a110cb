package radio.com.orbita.radio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the song title that a SHOUTcast/Icecast stream sends in its ICY metadata: the server
 * sends icy-metaint audio bytes, then a length byte (times 16) and a block such as
 * StreamTitle='Artist - Title';
 */
public class IcyStreamMeta {
    private static final String TITLE_START = "StreamTitle='";

    private URL streamUrl;
    private volatile String streamTitle = "";

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * The title of the last refresh; empty when the stream sends none.
     */
    public String getStreamTitle() throws IOException {
        return streamTitle;
    }

    /**
     * Opens the stream once, asking for metadata, and reads the first metadata block.
     */
    public void refreshMeta() throws IOException {
        URLConnection connection = streamUrl.openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        InputStream in = connection.getInputStream();
        try {
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null) {
                streamTitle = "";
                return;
            }
            DataInputStream data = new DataInputStream(in);
            data.readFully(new byte[Integer.parseInt(metaInt.trim())]);
            byte[] block = new byte[data.readUnsignedByte() * 16];
            data.readFully(block);
            String text = new String(block, "UTF-8");
            int start = text.indexOf(TITLE_START);
            if (start < 0) {
                streamTitle = "";
                return;
            }
            start += TITLE_START.length();
            int end = text.indexOf("';", start);
            streamTitle = end < 0 ? "" : text.substring(start, end);
        } finally {
            in.close();
        }
    }
}
