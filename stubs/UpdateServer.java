/*
 * Stand-in for Gardevex's update download server (not rebuilt): a loopback HTTP server that serves
 * a folder built from the APK it is given: gardevex-update.json (version, sha256, size), the APK as
 * apk-<sha256>.apk and, when the older APK is given too, a delta patch-<sha256>.bin in the format
 * ClientUpdate.applyPatch reads, announced in the manifest's patch entry (from, sha256, size).
 * The version is the APK's versionName as Debian's aapt reads it.
 * Start: java stubs/UpdateServer.java <port> <new.apk> [installed.apk]
 */
package com.gardevex;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

public final class UpdateServer {
    private static final int BLOCK = 16;
    /** Each requested file name, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 2 ? new File(args[2]) : null);
        System.out.println("Update server at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves the files for apk (and a patch from older when not null) on loopback; port 0 picks one. */
    public static HttpServer start(int port, File apk, File older) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        byte[] target = Files.readAllBytes(apk.toPath());
        String hash = sha256(target);
        files.put("apk-" + hash + ".apk", target);
        String json = "{\"version\":\"" + versionName(apk) + "\",\"sha256\":\"" + hash + "\",\"size\":" + target.length;
        if (older != null) {
            byte[] source = Files.readAllBytes(older.toPath());
            byte[] patch = patch(source, target);
            String patchHash = sha256(patch);
            files.put("patch-" + patchHash + ".bin", patch);
            json += ",\"patch\":{\"from\":\"" + sha256(source) + "\",\"sha256\":\"" + patchHash
                + "\",\"size\":" + patch.length + "}";
        }
        files.put("gardevex-update.json", (json + "}").getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            requests.add(name);
            byte[] body = files.get(name);
            System.out.println("GET " + path + (body == null ? " 404" : " 200"));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String versionName(File apk) throws IOException, InterruptedException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        aapt.waitFor();
        Matcher name = Pattern.compile("versionName='([^']*)'").matcher(out);
        if (!name.find()) throw new IOException("No versionName in " + apk);
        return name.group(1);
    }

    /**
     * Delta from source to target: zlib-deflated base-128 source and target lengths, then copy
     * instructions for runs found in source (matched on 16-byte blocks) and inserts for the rest.
     */
    static byte[] patch(byte[] source, byte[] target) throws IOException {
        Map<String, Integer> blocks = new HashMap<>();
        for (int i = 0; i + BLOCK <= source.length; i += BLOCK) {
            blocks.putIfAbsent(new String(source, i, BLOCK, StandardCharsets.ISO_8859_1), i);
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        writeSize(plain, source.length);
        writeSize(plain, target.length);
        int literal = 0;
        int position = 0;
        while (position < target.length) {
            Integer offset = position + BLOCK <= target.length
                ? blocks.get(new String(target, position, BLOCK, StandardCharsets.ISO_8859_1)) : null;
            if (offset == null) {
                position++;
                continue;
            }
            insert(plain, target, literal, position);
            int length = BLOCK;
            while (offset + length < source.length && position + length < target.length
                && length < 0xffffff && source[offset + length] == target[position + length]) length++;
            int control = 0x80;
            ByteArrayOutputStream operands = new ByteArrayOutputStream();
            for (int i = 0; i < 4; i++) {
                if ((offset >>> (8 * i) & 0xff) != 0) { control |= 1 << i; operands.write(offset >>> (8 * i)); }
            }
            for (int i = 0; i < 3; i++) {
                if ((length >>> (8 * i) & 0xff) != 0) { control |= 16 << i; operands.write(length >>> (8 * i)); }
            }
            plain.write(control);
            operands.writeTo(plain);
            position += length;
            literal = position;
        }
        insert(plain, target, literal, position);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) { plain.writeTo(out); }
        return packed.toByteArray();
    }

    private static void insert(ByteArrayOutputStream out, byte[] data, int from, int to) {
        for (int start = from; start < to; start += 127) {
            int count = Math.min(127, to - start);
            out.write(count);
            out.write(data, start, count);
        }
    }

    private static void writeSize(ByteArrayOutputStream out, long value) {
        while (value >= 0x80) { out.write((int) (value & 0x7f) | 0x80); value >>>= 7; }
        out.write((int) value);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
