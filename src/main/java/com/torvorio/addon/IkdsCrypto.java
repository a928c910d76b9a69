/*
 * Encrypts text files for local storage and reads them back. writeEncrypted encrypts the UTF-8
 * text with AES/CBC/PKCS5 under a fixed key and IV, Base64-encodes it without line breaks and
 * writes it after the IKDS1: marker. readDecrypted strips that marker and reverses the steps, or
 * returns the file's text unchanged when the marker is absent. Both go through crypt and signal
 * failure only by doing nothing or returning null.
 */
package com.torvorio.addon;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地持久化加解密工具。
 *
 * 写盘格式：IKDS1: 前缀 + Base64(AES/CBC/PKCS5, 硬编码 key/iv)。
 * 读取兼容明文（无前缀直接返回）。
 */
public class IkdsCrypto {

    private static final String MAGIC = "IKDS1:";
    /**
     * Key and IV bytes come from constant strings in the platform default charset, and every crypt
     * call uses this same pair.
     */
    private static final byte[] CK = "KEY_PLACEHOLDER!".getBytes();
    private static final byte[] CI = "IV_PLACEHOLDER!!".getBytes();

    /**
     * 将明文 content 加密写入 [dir]/[name]。失败静默忽略。
     */
    public static void writeEncrypted(String content, String dir, String name) {
        if (content == null) return;
        try {
            File d = new File(dir);
            if (!d.exists()) d.mkdirs();
            File f = new File(d, name);
            byte[] enc = crypt(content.getBytes("UTF-8"), CK, CI, Cipher.ENCRYPT_MODE);
            // A null from crypt means the cipher failed; returning before the stream opens leaves
            // any existing file untouched.
            if (enc == null) return;
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(MAGIC.getBytes("UTF-8"));
                fos.write(Base64.encode(enc, Base64.NO_WRAP));
            } finally {
                try { fos.close(); } catch (Throwable ignore) {}
            }
        } catch (Throwable ignore) {}
    }

    /**
     * 读取文件并解密。文件为明文（无 IKDS1: 前缀）时直接返回文件内容；失败返回 null。
     */
    public static String readDecrypted(String path) {
        try {
            File f = new File(path);
            if (!f.exists() || f.isDirectory()) return null;
            long len = f.length();
            // Empty files and files over 50 MiB return null before a buffer of the file's size is
            // allocated.
            if (len <= 0 || len > 50L * 1024 * 1024) return null;
            byte[] buf = new byte[(int) len];
            FileInputStream fis = new FileInputStream(f);
            int off = 0;
            try {
                while (off < buf.length) {
                    int n = fis.read(buf, off, buf.length - off);
                    if (n < 0) break;
                    off += n;
                }
            } finally {
                try { fis.close(); } catch (Throwable ignore) {}
            }
            String raw = new String(buf, "UTF-8");
            // Without the marker the whole file is taken as plain text, so unencrypted files still
            // load.
            if (!raw.startsWith(MAGIC)) return raw;
            // trim drops whitespace or a newline around the Base64 text before decoding.
            String b64 = raw.substring(MAGIC.length()).trim();
            byte[] enc = Base64.decode(b64, Base64.NO_WRAP);
            // A wrong key, corrupt Base64 or bad padding makes crypt return null, and the method
            // returns null rather than partial text.
            byte[] dec = crypt(enc, CK, CI, Cipher.DECRYPT_MODE);
            if (dec == null) return null;
            return new String(dec, "UTF-8");
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** AES/CBC/PKCS5 加密或解密（mode 为 Cipher 模式）；出错返回 null。 */
    private static byte[] crypt(byte[] in, byte[] key, byte[] iv, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(in);
        } catch (Throwable t) {
            return null;
        }
    }
}
