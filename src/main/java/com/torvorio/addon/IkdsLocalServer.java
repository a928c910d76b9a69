/*
 * Stores short text entries, such as play URLs, under random 24-character tokens and serves them
 * back over an HTTP server bound to the loopback address. put encrypts the text with AES-CBC under
 * a fresh IV and keeps the IV plus the ciphertext in a shared map guarded by its own monitor. When
 * setStoreDir has set a directory, put also writes the same bytes to a token.dat file there. start
 * runs the accept loop once, on a daemon thread. handle turns the request path back into a token,
 * falls back to the file when the map misses, decrypts, and replies with the text; clear empties
 * both the map and the directory.
 */
package com.torvorio.addon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** APP内置HTTP服务：id->AES加密文本存入内存(可落盘持久)，播放器请求本机URL时解密输出。 */
public class IkdsLocalServer {
    public static final int PORT = 9979;
    private static final byte[] K = "REPLACE_ME_KEY16".getBytes();
    /**
     * The flag is set before the thread starts and is never reset, so if the bind in serveLoop
     * fails silently, later start calls still return without serving.
     */
    private static volatile boolean started = false;
    /**
     * Each blob holds 16 IV bytes followed by the body; readStore, decrypt and handle all rely on
     * that offset of 16.
     */
    private static final Map<String, byte[]> MEM = new HashMap<String, byte[]>(); // id -> iv16+密文
    private static final Random RND = new SecureRandom();
    private static volatile File storeDir = null;

    /** 落盘目录(内存丢失/跨进程持久)。每个id存成 storeDir/id.dat (iv16+密文) */
    public static void setStoreDir(File d){try{if(d!=null&&!d.exists())d.mkdirs();storeDir=d;}catch(Throwable e){}}

    public static synchronized void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(new Runnable() { public void run() { serveLoop(); }});
        t.setDaemon(true); // 随进程常驻
        t.start();
    }

    private static void serveLoop() {
        ServerSocket ss;
        try { ss = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1")); }
        catch (Throwable e) { return; } // 端口占用等异常静默，不影响主流程
        while (true) {
            // Requests are handled one at a time on this thread, so a slow client delays the
            // others for up to the 5-second read timeout.
            try { handle(ss.accept()); } catch (Throwable e) { /*静默*/ }
        }
    }

    /** 存入待播地址：AES-CBC加密加随机iv，返回本机可播URL(.m3u) */
    public static String put(String id, String url) {
        // The token uses only 0-9 and a-z, so it never contains '/' or '.', and it passes the
        // check in readStore.
        String key = randomToken();
        byte[] blob = null;
        try {
            byte[] plain = url.getBytes("UTF-8");
            // A new random IV on each call means that two puts of the same URL produce different
            // blobs.
            byte[] iv = new byte[16]; RND.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(K, "AES"), new IvParameterSpec(iv));
            byte[] enc = c.doFinal(plain);
            blob = new byte[16 + enc.length];
            System.arraycopy(iv, 0, blob, 0, 16);
            System.arraycopy(enc, 0, blob, 16, enc.length);
        } catch (Throwable e) {
            // 加密失败降级：明文存(仍可用)
            try { byte[] plain = url.getBytes("UTF-8"); blob = new byte[16 + plain.length]; System.arraycopy(plain, 0, blob, 16, plain.length); } catch (Throwable e2) {}
        }
        // The file write fails silently, so an entry may exist only in memory.
        if (blob != null) { synchronized (MEM) { MEM.put(key, blob); } writeStore(key, blob); } // 内存+落盘二级(服务重启内存空仍可解)
        return "http://127.0.0.1:" + PORT + "/" + key + ".m3u";
    }

    /** 清空播列时调用：清内存+删落盘 */
    public static void clear() {
        synchronized(MEM){MEM.clear();}
        // Every file in the directory is deleted, not only the .dat files.
        try{File d=storeDir;if(d!=null&&d.isDirectory()){File[] fs=d.listFiles();if(fs!=null)for(File f:fs){try{f.delete();}catch(Throwable e){}}}}catch(Throwable e){}
    }

    /** 该id是否还存在(内存有 或 落盘有) */
    public static boolean has(String id){
        if(id==null||id.length()==0)return false;
        try{
            synchronized(MEM){ if(MEM.containsKey(id)) return true; }
            // The whole file is read; a file of 16 bytes or less, or over 64 MiB, counts as
            // absent.
            if(readStore(id)!=null) return true; // 落盘完整可读才算有
        }catch(Throwable e){}
        return false;
    }

    /** 落盘: storeDir/id.dat = iv16+密文 */
    private static void writeStore(String key, byte[] blob){
        try{ File d=storeDir; if(d==null) return; File f=new File(d, key+".dat"); FileOutputStream os=new FileOutputStream(f); os.write(blob); os.close(); }catch(Throwable e){}
    }
    /** 从落盘读, 无返回null */
    private static byte[] readStore(String key){
        try{
            File d=storeDir; if(d==null) return null;
            // id是纯随机token, 拒'/'和'.'防路径穿越(防恶意id逃逸d外)
            if(key.indexOf('/')>=0||key.indexOf('.')>=0) return null;
            // A usable file is 17 bytes up to 64*1024*1024 bytes, that is, at least one body byte
            // after the IV.
            File f=new File(d, key+".dat"); if(!f.exists()||f.length()<=16||f.length()>64*1024*1024) return null; // 上限64M防异常吃内存
            int n=(int)f.length(); byte[] b=new byte[n]; FileInputStream is=new FileInputStream(f);
            // read may return fewer bytes than asked, so the code loops; an early end of stream
            // leaves off<n and yields null.
            int off=0; while(off<n){int r=is.read(b,off,n-off); if(r<=0)break; off+=r;} is.close();
            return off==n? b : null;
        }catch(Throwable e){ return null; }
    }

    private static String randomToken() {
        StringBuilder sb = new StringBuilder();
        // Values 0-9 map to digits and 10-35 map to 'a'-'z'; for example, r=12 gives 'c'.
        for (int i = 0; i < 24; i++) { int r = RND.nextInt(36); sb.append(r < 10 ? (char)('0' + r) : (char)('a' + r - 10)); }
        return sb.toString();
    }

    /** 解密存储体(iv16+密文)→utf8文本。无法解密返回明文降级 */
    private static String decrypt(byte[] blob) {
        try {
            // A blob holding only the IV decodes to "", which handle serves as a 200 with an empty
            // body.
            if (blob.length <= 16) return "";
            byte[] iv = new byte[16]; System.arraycopy(blob, 0, iv, 0, 16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(K, "AES"), new IvParameterSpec(iv));
            byte[] plain = c.doFinal(blob, 16, blob.length - 16);
            return new String(plain, "UTF-8");
        } catch (Throwable e) {
            // On failure, the bytes after offset 16 are decoded as UTF-8, which matches the layout
            // put writes when encryption fails.
            try { return new String(blob, 16, blob.length - 16, "UTF-8"); } catch (Throwable e2) { return null; }
        }
    }

    private static void handle(Socket s) {
        try {
            s.setSoTimeout(5000); // 防卡死: 读请求5s超时
            byte[] req = new byte[4096];
            // There is a single read of at most 4096 bytes; only what arrives in this read is
            // parsed.
            int n = s.getInputStream().read(req);
            String line = n > 0 ? new String(req, 0, n, "UTF-8") : "";
            String path = "/";
            String first = line.split("\r\n")[0];
            String[] sp = first.split(" ");
            if (sp.length >= 2) path = sp[1]; // GET /xxxx?... 或 /xxxx.m3u
            if (path.startsWith("/")) path = path.substring(1);
            int q = path.indexOf('?'); if (q >= 0) path = path.substring(0, q);
            // For example, "GET /ab12.m3u?x=1 HTTP/1.1" becomes "ab12.m3u?x=1", then "ab12.m3u",
            // then "ab12"; dot>0 leaves a path that starts with '.' unchanged, and readStore
            // rejects such a path.
            int dot = path.lastIndexOf('.'); if (dot > 0) path = path.substring(0, dot);
            byte[] blob = null;
            synchronized (MEM) { blob = MEM.get(path); }
            // A file hit is cached in the map, so later requests for the same token skip the disk.
            if (blob == null) { blob = readStore(path); if (blob != null) synchronized(MEM){ MEM.put(path, blob); } } // 内存没有→读落盘(跨进程/重启仍可解)
            OutputStream os = s.getOutputStream();
            String body = blob == null ? null : decrypt(blob);
            // A null body covers an unknown token and a failed decode; both get a 404 with no
            // body.
            if (body == null) {
                os.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8"));
            } else {
                byte[] bb = body.getBytes("UTF-8");
                // Content-Length counts the UTF-8 bytes of the body, not its characters.
                os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bb.length + "\r\n\r\n").getBytes("UTF-8"));
                os.write(bb);
            }
            os.flush();
            s.close();
        } catch (Throwable e) { try { s.close(); } catch (Throwable e2) {} }
    }
}
