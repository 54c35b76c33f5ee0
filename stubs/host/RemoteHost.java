// Stand-in for the program on the computer that the app connects to, which no registry serves.
// Written from the app's wire format: it listens on 127.0.0.1:PORT, sends the 20-byte greeting, prints
// each packet it decodes, and streams an audio file (raw 16-bit stereo 44100 Hz PCM) while playing.
// Run as: java stubs/host/RemoteHost.java PORT [audio file]
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RemoteHost {
    static final int PACKET_SIZE = 12, HEADER_SIZE = 20, MAX_AUDIO_BYTES = 1500;
    static final int AUDIO_DATA = 2, AUDIO_DESC = 3, DESC_START = 2, DESC_STOP = 0x0a;
    static final int RATE = 44100, CHANNELS = 2, BITS = 16, BYTES_PER_SECOND = RATE * CHANNELS * BITS / 8;

    final Socket socket;
    final OutputStream out;
    final byte[] audio;
    volatile boolean playing;
    Thread streamer;

    RemoteHost(Socket socket, byte[] audio) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.audio = audio;
    }

    public static void main(String[] args) throws IOException {
        byte[] audio = args.length > 1 ? Files.readAllBytes(Path.of(args[1])) : new byte[0];
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connected " + socket.getRemoteSocketAddress());
                    new RemoteHost(socket, audio).serve();
                } catch (IOException e) {
                    System.out.println("connection lost: " + e.getMessage());
                }
            }
        }
    }

    void serve() throws IOException {
        send(String.format("%-20s", "remote host ready").getBytes(StandardCharsets.US_ASCII));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] bytes = new byte[PACKET_SIZE];
        try {
            while (true) {
                in.readFully(bytes);
                ByteBuffer packet = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                int type = bytes[2];
                if ((bytes[0] & 0xff) != 0xFE || (bytes[1] & 0xff) != 0xFF) {
                    System.out.println("unknown packet " + hex(bytes));
                } else if (type == 1) {
                    System.out.println("mouse dx=" + packet.getShort(4) + " dy=" + packet.getShort(6)
                            + " wheel=" + packet.getShort(8) + " buttons=" + packet.getShort(10));
                } else if (type == 2) {
                    System.out.printf("key 0x%04X 0x%04X %d%n", packet.getShort(4) & 0xffff,
                            packet.getShort(6) & 0xffff, packet.getShort(8) & 0xffff);
                } else if (type == 3) {
                    byte[] text = new byte[packet.getShort(4) & 0xffff];
                    in.readFully(text);
                    System.out.println("text \"" + new String(text, 0, Math.max(0, text.length - 2),
                            StandardCharsets.UTF_16LE) + "\"");
                } else if (type == 4) {
                    command(packet.getShort(4) & 0xffff);
                } else {
                    System.out.println("unknown packet " + hex(bytes));
                }
            }
        } catch (EOFException e) {
            System.out.println("disconnected");
        } finally {
            stopStream();
        }
    }

    void command(int code) throws IOException {
        if (code == 0x100) {
            System.out.println("command play");
            if (!playing) {
                playing = true;
                streamer = new Thread(this::stream);
                streamer.start();
            }
        } else if (code == 0x101) {
            System.out.println("command stop");
            stopStream();
            send(header(AUDIO_DESC, DESC_STOP, BITS));
        } else {
            System.out.printf("command 0x%04X%n", code);
        }
    }

    /** Sends the start header, then the file as AUDIO_DATA packets, paced at the audio's own rate. */
    void stream() {
        try {
            send(header(AUDIO_DESC, DESC_START, BITS));
            long start = System.nanoTime();
            for (int sent = 0; playing && sent < audio.length; ) {
                int count = Math.min(MAX_AUDIO_BYTES, audio.length - sent);
                ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + count).put(header(AUDIO_DATA, count, count));
                send(packet.put(audio, sent, count).array());
                sent += count;
                long ahead = start + sent * 1_000_000_000L / BYTES_PER_SECOND - System.nanoTime();
                if (ahead > 0) {
                    Thread.sleep(ahead / 1_000_000, (int) (ahead % 1_000_000));
                }
            }
            System.out.println(playing ? "audio sent to its end" : "audio stopped");
        } catch (IOException | InterruptedException e) {
            System.out.println("audio stream ended: " + e.getMessage());
        }
    }

    void stopStream() {
        playing = false;
        if (streamer != null) {
            try {
                streamer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A 20-byte header: type at bytes 2-3, then length, rate, channels and the last field, little-endian. */
    static byte[] header(int type, int length, int last) {
        return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xFE).put((byte) 0xFF)
                .putShort((short) type).putInt(length).putInt(RATE).putInt(CHANNELS).putInt(last).array();
    }

    synchronized void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
