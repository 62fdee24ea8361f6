/*
 * Stand-in for the computer program that the app pairs with; that program is not part of this
 * project. It prints a pairing string sytato://KEY@HOST:PORT with a random key, accepts a phone
 * whose first line is that key (any other is closed), keeps the last screen frame as
 * last-frame.jpg, counts frames and sound bytes, and sends each line typed on standard input
 * (tap X Y, swipe X1 Y1 X2 Y2 MS, back, home) to the phone.
 *
 * Run: java stubs/Computer.java [host to advertise, default this machine's loopback name] [port]
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

public class Computer {

    private static volatile OutputStream phone;

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : InetAddress.getLoopbackAddress().getHostName();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        String key = HexFormat.of().formatHex(secret);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("sytato://" + key + "@" + (host.contains(":") ? "[" + host + "]" : host)
                    + ":" + server.getLocalPort());
            Thread typing = new Thread(Computer::forwardTyping);
            typing.setDaemon(true);
            typing.start();
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket, key);
                } catch (IOException e) {
                    System.out.println("连接结束：" + e);
                }
                phone = null;
            }
        }
    }

    private static void serve(Socket socket, String key) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        byte[] proof = readLine(in).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8), proof)) {
            System.out.println("密钥不对，已断开 " + socket.getRemoteSocketAddress());
            return;
        }
        System.out.println("手机已连接 " + socket.getRemoteSocketAddress());
        phone = socket.getOutputStream();
        long frames = 0;
        long sound = 0;
        long shown = 0;
        for (int type; (type = in.read()) >= 0; ) {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            if (type == 'V') {
                frames++;
                Files.write(Path.of("last-frame.jpg"), data);
            } else if (type == 'A') {
                sound += data.length;
            }
            if (System.currentTimeMillis() - shown >= 1000) {
                shown = System.currentTimeMillis();
                System.out.println("画面 " + frames + " 帧（last-frame.jpg），声音 " + sound + " 字节");
            }
        }
        System.out.println("手机已断开：画面 " + frames + " 帧，声音 " + sound + " 字节");
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException("没有收到密钥");
            if (line.length() < 256) line.append((char) c);
        }
        return line.toString();
    }

    private static void forwardTyping() {
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = typed.readLine()) != null; ) {
                OutputStream out = phone;
                if (out == null) {
                    System.out.println("还没有手机连接");
                    continue;
                }
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("发送失败：" + e);
        }
    }
}
