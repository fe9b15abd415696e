// Stand-in for the BASS audio library: reads HTTP PCM WAV streams (ICY metadata, state, syncs, levels) and plays no sound.
package com.un4seen.bass;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BASS {

    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLTYPE = 19;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_TIMEOUT = 40;
    public static final int BASS_ERROR_FILEFORM = 41;

    public static final int BASS_CONFIG_NET_BUFFER = 12;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_AGENT = 16;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;

    public static final int BASS_STREAM_BLOCK = 0x100000;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_STALL = 6;
    public static final int BASS_SYNC_DOWNLOAD = 7;
    public static final int BASS_SYNC_OGG_CHANGE = 12;

    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;

    public static final int BASS_LEVEL_STEREO = 2;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
    }

    private static final int NET_TIMEOUT = 5000;
    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_OK);
    private static final Map<Integer, Integer> config = new ConcurrentHashMap<>();
    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private static volatile boolean initialised;
    private static volatile String agent = "BASS/2.4";
    private static int nextHandle = 0x10000;
    private static Thread ticker;

    private static boolean ok() {
        error.set(BASS_OK);
        return true;
    }

    private static boolean fail(int code) {
        error.set(code);
        return false;
    }

    private static Channel channel(int handle) {
        Channel ch = channels.get(handle);
        if (ch == null) error.set(BASS_ERROR_HANDLE);
        return ch;
    }

    public static int BASS_ErrorGetCode() {
        return error.get();
    }

    /**
     * device, freq and flags are ignored and no output device opens; the only thing started is the
     * ticker thread, which moves play positions on.
     */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (initialised) return fail(BASS_ERROR_ALREADY);
        initialised = true;
        ticker = new Thread(BASS::tick, "BASS ticker");
        ticker.setDaemon(true);
        ticker.start();
        return ok();
    }

    public static synchronized boolean BASS_Free() {
        if (!initialised) return fail(BASS_ERROR_INIT);
        initialised = false;
        ticker.interrupt();
        for (Channel ch : channels.values()) ch.free();
        return ok();
    }

    /**
     * Accepts and stores any option, where BASS rejects an invalid one; of the options kept, only
     * the net buffer and prebuffer values are ever read back.
     */
    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok();
    }

    /**
     * Takes the value as the user agent whatever option is named, where BASS sets the option
     * given.
     */
    public static boolean BASS_SetConfigPtr(int option, Object value) {
        agent = String.valueOf(value);
        return ok();
    }

    /**
     * Loads nothing: the returned non-zero handle is made from the file name, where BASS would
     * load the plugin or fail.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        ok();
        return Math.abs(file.hashCode()) | 1;
    }

    /**
     * offset, proc and user are ignored, so a DOWNLOADPROC never gets data; only uncompressed
     * 16-bit PCM WAV opens, where BASS also decodes MP3 and OGG.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (!initialised) {
            fail(BASS_ERROR_INIT);
            return 0;
        }
        Channel ch = new Channel(url, flags);
        int code = ch.open();
        if (code != BASS_OK) {
            fail(code);
            return 0;
        }
        synchronized (BASS.class) {
            ch.handle = nextHandle++;
        }
        channels.put(ch.handle, ch);
        ch.startDownload();
        ch.awaitPrebuffer();
        ok();
        return ch.handle;
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        ch.free();
        return ok();
    }

    /** Answers mode BASS_FILEPOS_BUFFERING (9): the percentage of the prebuffer still to download. */
    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        // mode is never checked, so every mode, not just buffering, gets this answer.
        Channel ch = channel(handle);
        if (ch == null) return -1;
        ok();
        synchronized (ch) {
            if (ch.state != BASS_ACTIVE_STALLED && ch.state != BASS_ACTIVE_STOPPED || ch.downloadDone) return 0;
            return Math.max(0, 100 - (ch.downloaded - ch.position) * 100 / Math.max(1, ch.prebufBytes()));
        }
    }

    /**
     * restart is ignored, so play always resumes from the current position, where BASS would
     * restart from the beginning.
     */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        synchronized (ch) {
            ch.setState(ch.position < ch.downloaded || ch.downloadDone ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STALLED);
            if (ch.state == BASS_ACTIVE_STALLED) ch.queue(BASS_SYNC_STALL, 0);
        }
        return ok();
    }

    public static boolean BASS_ChannelPause(int handle) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        synchronized (ch) {
            if (ch.state == BASS_ACTIVE_STOPPED) return fail(BASS_ERROR_NOPLAY);
            ch.setState(BASS_ACTIVE_PAUSED);
        }
        return ok();
    }

    /** The app opens every stream with BASS_STREAM_AUTOFREE: stopping it, or its end, frees it. */
    public static boolean BASS_ChannelStop(int handle) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        ch.free();
        return ok();
    }

    public static int BASS_ChannelIsActive(int handle) {
        Channel ch = channel(handle);
        if (ch == null) return BASS_ACTIVE_STOPPED;
        ok();
        synchronized (ch) {
            ch.advance();
            return ch.state;
        }
    }

    /**
     * Leaves info unfilled, where BASS fills in the rate, channel count and type.
     */
    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        return channel(handle) != null && ok();
    }

    /**
     * Only BASS_TAG_META is answered; OGG, ICY, HTTP and other tag types give null with
     * BASS_ERROR_NOTAVAIL.
     */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel ch = channel(handle);
        if (ch == null) return null;
        if (tags == BASS_TAG_META && ch.meta != null) {
            ok();
            return ch.meta;
        }
        fail(BASS_ERROR_NOTAVAIL);
        return null;
    }

    /**
     * mode is ignored here and in the position calls, so lengths and positions are always in
     * bytes.
     */
    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel ch = channel(handle);
        if (ch == null) return -1;
        if (ch.dataLength < 0) {
            fail(BASS_ERROR_NOTAVAIL);
            return -1;
        }
        ok();
        return ch.dataLength;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel ch = channel(handle);
        if (ch == null) return -1;
        ok();
        synchronized (ch) {
            ch.advance();
            return ch.position;
        }
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        synchronized (ch) {
            return ch.seekTo(pos) ? ok() : fail(BASS_ERROR_POSITION);
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel ch = channel(handle);
        if (ch == null) return -1;
        if (pos < 0) {
            fail(BASS_ERROR_ILLTYPE);
            return -1;
        }
        ok();
        return (double) pos / ch.byteRate;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel ch = channel(handle);
        if (ch == null) return -1;
        ok();
        return (long) (pos * ch.rate) * ch.blockAlign;
    }

    /**
     * param is ignored, and a sync fires only when type equals an event exactly: only END, META,
     * STALL and DOWNLOAD are raised, so OGG_CHANGE never fires, nor does any type combined with
     * flags such as BASS_SYNC_ONETIME or BASS_SYNC_MIXTIME.
     */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel ch = channel(handle);
        if (ch == null) return 0;
        Sync sync = new Sync(type, proc, user);
        synchronized (BASS.class) {
            sync.handle = nextHandle++;
        }
        ch.syncs.add(sync);
        ok();
        return sync.handle;
    }

    /**
     * flags are ignored, so two peak values always come back, even with BASS_LEVEL_MONO or
     * BASS_LEVEL_RMS; they are read from the downloaded PCM at the clock-driven position, since no
     * audio is output.
     */
    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        Channel ch = channel(handle);
        if (ch == null) return false;
        synchronized (ch) {
            ch.advance();
            if (ch.state != BASS_ACTIVE_PLAYING) return fail(BASS_ERROR_NOPLAY);
            // peak levels, left and right (BASS_LEVEL_STEREO; a mono stream gives both the same)
            double[] acc = new double[ch.chans];
            long to = Math.min(ch.downloaded, ch.position + (long) (length * ch.rate) * ch.blockAlign);
            for (long p = ch.position; p + ch.blockAlign <= to; p += ch.blockAlign) {
                for (int c = 0; c < ch.chans; c++) {
                    acc[c] = Math.max(acc[c], Math.abs(ch.sample(p + c * 2)));
                }
            }
            for (int o = 0; o < 2; o++) {
                levels[o] = (float) acc[Math.min(o, ch.chans - 1)];
            }
        }
        return ok();
    }

    // ---- the stream reader

    private static final class Sync {
        final int type;
        final SYNCPROC proc;
        final Object user;
        int handle;

        Sync(int type, SYNCPROC proc, Object user) {
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    /**
     * Stands in for the output device: every 20 ms it moves each channel's position on by
     * wall-clock time and fires the syncs queued meanwhile.
     */
    private static void tick() {
        while (!Thread.currentThread().isInterrupted()) {
            for (Channel ch : channels.values()) {
                synchronized (ch) {
                    ch.advance();
                }
                ch.firePending();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static final class Channel {
        final String url;
        final int flags;
        final List<Sync> syncs = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<int[]> pending = new ArrayList<>();
        int handle;
        int rate;
        int chans;
        int bits;
        int blockAlign;
        int byteRate;
        long dataOffset;
        long dataLength = -1;
        byte[] ring;
        long downloaded;
        long position;
        boolean downloadDone;
        int state = BASS_ACTIVE_STOPPED;
        long clockNanos;
        volatile String meta;
        volatile boolean freed;
        HttpURLConnection conn;
        InputStream in;
        int metaInt;
        int untilMeta;
        int generation;

        Channel(String url, int flags) {
            this.url = url;
            this.flags = flags;
        }

        boolean seekable() {
            return (flags & BASS_STREAM_BLOCK) == 0 && dataLength >= 0;
        }

        long prebufBytes() {
            long buffer = (long) config.getOrDefault(BASS_CONFIG_NET_BUFFER, 5000) * byteRate / 1000;
            return buffer * config.getOrDefault(BASS_CONFIG_NET_PREBUF, 75) / 100;
        }

        /** Connects, asking for the PCM data from byte {@code from} on when it is not negative. */
        int connect(long from) {
            String[] lines = url.split("\r\n");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(lines[0]).openConnection();
                c.setConnectTimeout(NET_TIMEOUT);
                c.setReadTimeout(NET_TIMEOUT);
                c.setRequestProperty("User-Agent", agent);
                c.setRequestProperty("Icy-MetaData", "1");
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) c.setRequestProperty(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                }
                if (from >= 0) c.setRequestProperty("Range", "bytes=" + (dataOffset + from) + "-");
                int code = c.getResponseCode();
                if (code != 200 && code != 206 || from >= 0 && code != 206) {
                    c.disconnect();
                    return code == 416 ? BASS_ERROR_POSITION : BASS_ERROR_FILEOPEN;
                }
                String mi = c.getHeaderField("icy-metaint");
                metaInt = mi == null ? 0 : Integer.parseInt(mi.trim());
                untilMeta = metaInt;
                conn = c;
                in = c.getInputStream();
                return BASS_OK;
            } catch (SocketTimeoutException e) {
                return BASS_ERROR_TIMEOUT;
            } catch (IOException | RuntimeException e) {
                return BASS_ERROR_FILEOPEN;
            }
        }

        int open() {
            int code = connect(-1);
            if (code != BASS_OK) return code;
            try {
                byte[] riff = readFully(12);
                ByteBuffer b = ByteBuffer.wrap(riff).order(ByteOrder.LITTLE_ENDIAN);
                if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return closeWith(BASS_ERROR_FILEFORM);
                long offset = 12;
                while (true) {
                    ByteBuffer head = ByteBuffer.wrap(readFully(8)).order(ByteOrder.LITTLE_ENDIAN);
                    long size = head.getInt(4) & 0xffffffffL;
                    offset += 8;
                    if (head.getInt(0) == 0x61746164) {
                        dataLength = size == 0xffffffffL || size == 0 ? -1 : size;
                        break;
                    }
                    byte[] body = readFully((int) (size + (size & 1)));
                    offset += body.length;
                    if (head.getInt(0) == 0x20746d66) {
                        ByteBuffer f = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                        if (f.getShort(0) != 1) return closeWith(BASS_ERROR_FILEFORM);
                        chans = f.getShort(2);
                        rate = f.getInt(4);
                        blockAlign = f.getShort(12);
                        bits = f.getShort(14);
                    }
                }
                if (rate <= 0 || chans <= 0 || bits != 16) return closeWith(BASS_ERROR_FILEFORM);
                dataOffset = offset;
                byteRate = rate * blockAlign;
                long capacity = seekable() ? dataLength + 8192 : Math.max(prebufBytes(), byteRate) * 2 + byteRate;
                ring = new byte[(int) Math.min(capacity, 64L << 20)];
                return BASS_OK;
            } catch (IOException e) {
                return closeWith(e instanceof SocketTimeoutException ? BASS_ERROR_TIMEOUT : BASS_ERROR_FILEFORM);
            }
        }

        int closeWith(int code) {
            conn.disconnect();
            return code;
        }

        byte[] readFully(int n) throws IOException {
            byte[] buf = new byte[n];
            for (int got = 0; got < n; ) {
                int r = read(in, buf, got, n - got);
                if (r < 0) throw new IOException("end of stream");
                got += r;
            }
            return buf;
        }

        /** Reads stream data, taking ICY metadata blocks out of it. */
        int read(InputStream in, byte[] buf, int off, int len) throws IOException {
            if (metaInt > 0 && untilMeta == 0) {
                int size = in.read() * 16;
                if (size < 0) return -1;
                byte[] text = new byte[size];
                for (int got = 0; got < size; ) {
                    int r = in.read(text, got, size - got);
                    if (r < 0) return -1;
                    got += r;
                }
                untilMeta = metaInt;
                String tag = new String(text, StandardCharsets.UTF_8).replace("\0", "");
                if (!tag.isEmpty() && !tag.equals(meta)) {
                    meta = tag;
                    queue(BASS_SYNC_META, 0);
                }
            }
            int r = in.read(buf, off, metaInt > 0 ? Math.min(len, untilMeta) : len);
            if (r > 0 && metaInt > 0) untilMeta -= r;
            return r;
        }

        void startDownload() {
            int gen = ++generation;
            InputStream stream = in;
            Thread t = new Thread(() -> download(gen, stream), "BASS download");
            t.setDaemon(true);
            t.start();
        }

        private void download(int gen, InputStream stream) {
            byte[] buf = new byte[4096];
            try {
                while (!freed) {
                    synchronized (this) {
                        while (!freed && gen == generation && downloaded - position >= ring.length - buf.length) {
                            wait(50);
                            advance();
                        }
                        if (gen != generation || freed) return;
                    }
                    int want = buf.length;
                    synchronized (this) {
                        if (dataLength >= 0) want = (int) Math.min(want, dataLength - downloaded);
                    }
                    int r = want <= 0 ? -1 : read(stream, buf, 0, want);
                    if (r < 0) break;
                    synchronized (this) {
                        if (gen != generation) return;
                        for (int i = 0; i < r; i++) ring[(int) ((downloaded + i) % ring.length)] = buf[i];
                        downloaded += r;
                    }
                }
            } catch (IOException | InterruptedException e) {
                // connection lost
            }
            synchronized (this) {
                if (gen != generation || freed) return;
                downloadDone = true;
                conn.disconnect();
                queue(BASS_SYNC_DOWNLOAD, 0);
            }
            firePending();
        }

        void awaitPrebuffer() {
            long deadline = System.currentTimeMillis() + NET_TIMEOUT;
            synchronized (this) {
                while (!downloadDone && !freed && downloaded < Math.min(prebufBytes(), ring.length / 2)
                        && System.currentTimeMillis() < deadline) {
                    try {
                        wait(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        boolean seekTo(long pos) {
            if (!seekable() || pos < 0 || pos > dataLength) return false;
            pos -= pos % blockAlign;
            conn.disconnect();
            if (connect(pos) != BASS_OK) return false;
            downloaded = pos;
            downloadDone = false;
            startDownload();
            position = pos;
            clockNanos = System.nanoTime();
            return true;
        }

        void setState(int newState) {
            advance();
            state = newState;
            clockNanos = System.nanoTime();
        }

        /** Moves the play position on with the clock; notes stalls, resumes and the end. Call holding the lock. */
        void advance() {
            long now = System.nanoTime();
            if (state == BASS_ACTIVE_STALLED) {
                if (downloadDone || downloaded - position >= Math.min(prebufBytes(), ring.length / 2)) {
                    state = BASS_ACTIVE_PLAYING;
                    clockNanos = now;
                    queue(BASS_SYNC_STALL, 1);
                }
                return;
            }
            if (state != BASS_ACTIVE_PLAYING) return;
            long frames = (now - clockNanos) * rate / 1_000_000_000L;
            if (frames == 0) return;
            clockNanos += frames * 1_000_000_000L / rate;
            position = Math.min(downloaded, position + frames * blockAlign);
            if (position < downloaded) return;
            if (downloadDone) {
                state = BASS_ACTIVE_STOPPED;
                queue(BASS_SYNC_END, 0);
                freed = true;
            } else {
                state = BASS_ACTIVE_STALLED;
                queue(BASS_SYNC_STALL, 0);
            }
        }

        double sample(long p) {
            int i = (int) (p % ring.length);
            return (short) ((ring[i] & 0xff) | (ring[(i + 1) % ring.length] << 8)) / 32768.0;
        }

        void queue(int type, int data) {
            synchronized (pending) {
                pending.add(new int[]{type, data});
            }
        }

        /** Calls the syncs for what happened, outside the channel lock. */
        void firePending() {
            synchronized (syncs) {
                List<int[]> events;
                synchronized (pending) {
                    events = new ArrayList<>(pending);
                    pending.clear();
                }
                for (int[] e : events) {
                    for (Sync s : syncs) {
                        if (s.type == e[0]) s.proc.SYNCPROC(s.handle, handle, e[1], s.user);
                    }
                }
            }
            if (freed && channels.remove(handle) != null) free();
        }

        void free() {
            synchronized (this) {
                freed = true;
                state = BASS_ACTIVE_STOPPED;
                generation++;
                notifyAll();
            }
            channels.remove(handle);
            if (conn != null) conn.disconnect();
        }
    }
}
