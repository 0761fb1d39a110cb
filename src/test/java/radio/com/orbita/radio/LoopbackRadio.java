/*
 * Serves a fake station over HTTP on the loopback address. Each connection gets its own daemon
 * thread that reads the request headers, answers with an audio header and then streams silent
 * frames in chunks of METAINT bytes. When the client asked for metadata and a title is set, a
 * title block follows each chunk. Streaming stops after a minute or when the client leaves, and
 * close() stops accepting new listeners.
 */
package radio.com.orbita.radio;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A radio station on loopback for the tests: it streams MPEG audio frames that it makes itself
 * (silence), for at most a minute a listener, with ICY metadata when the listener asks for it and
 * a title is set.
 */
class LoopbackRadio implements Closeable {
    /**
     * Audio bytes between two metadata blocks, announced in the icy-metaint header.
     */
    static final int METAINT = 1000;
    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 417 bytes, 26 ms a frame. */
    private static final int FRAME_LENGTH = 417;

    private final ServerSocket server;
    /**
     * Read once when each listener connects, so a change applies to later connections only.
     */
    volatile String title;

    LoopbackRadio(String title) throws IOException {
        this.title = title;
        // Port 0 lets the system pick a free port, and url() reports it. Binding to loopback keeps
        // the server local.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Once close() closes the server socket, accept throws and the loop ends.
                        final Socket socket = server.accept();
                        Thread listener = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        // Daemon threads do not keep the test JVM alive after the tests finish.
                        listener.setDaemon(true);
                        listener.start();
                    }
                } catch (IOException closed) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/stream";
    }

    /** count frames of silence. */
    static byte[] frames(int count) {
        // Each frame gets the same four header bytes, and everything else stays zero.
        byte[] audio = new byte[count * FRAME_LENGTH];
        for (int i = 0; i < audio.length; i += FRAME_LENGTH) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = (byte) 0x90;
            audio[i + 3] = (byte) 0xC0;
        }
        return audio;
    }

    private void serve(Socket socket) {
        try {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean wantsMeta = false;
            // Headers end at the first blank line.
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                // Case and spaces are ignored, so "Icy-MetaData: 1" matches.
                wantsMeta |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            String sentTitle = title;
            // Metadata goes out only when asked for and when a title exists. Otherwise no
            // icy-metaint header is sent, and the stream is audio only.
            boolean meta = wantsMeta && sentTitle != null;
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                    + (meta ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] audio = frames(40);
            long end = System.currentTimeMillis() + 60000;
            // sent counts the audio bytes written so far, so the modulo below keeps walking
            // through the 40 frames (16680 bytes) and wraps around.
            for (int sent = 0; System.currentTimeMillis() < end; sent += METAINT) {
                for (int i = 0; i < METAINT; i++) {
                    out.write(audio[(sent + i) % audio.length]);
                }
                if (meta) {
                    byte[] text = ("StreamTitle='" + sentTitle + "';").getBytes(StandardCharsets.UTF_8);
                    // The text is padded up to a multiple of 16, after one length byte.
                    // "StreamTitle='Artist - Title';" is 29 bytes, which pads to 32, so the block
                    // is 33 bytes with length byte 2.
                    byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                    block[0] = (byte) ((block.length - 1) / 16);
                    System.arraycopy(text, 0, block, 1, text.length);
                    out.write(block);
                }
                // Flushing each chunk lets the client read it without waiting for the buffer to
                // fill.
                out.flush();
            }
        } catch (IOException listenerLeft) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Stops only new connections. Listeners already connected keep streaming until their
        // minute ends or they disconnect.
        server.close();
    }
}
