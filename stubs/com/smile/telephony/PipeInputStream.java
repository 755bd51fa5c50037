// Stand-in for the maker's com.smile.telephony.PipeInputStream: bytes one side writes and the other reads.
package com.smile.telephony;

import java.io.InputStream;

public class PipeInputStream extends InputStream {
    private byte[] buf = new byte[16000];
    private int head;
    private int tail;
    private boolean closed;
    private final int minBufferSize;

    public PipeInputStream() {
        this(1600);
    }

    public PipeInputStream(int minBufferSize) {
        this.minBufferSize = minBufferSize;
    }

    public int getMinBufferSize() {
        return minBufferSize;
    }

    public synchronized void write(byte[] b, int off, int len) {
        if (closed) {
            return;
        }
        if (tail + len > buf.length) {
            byte[] nb = tail - head + len > buf.length ? new byte[(tail - head + len) * 2] : buf;
            System.arraycopy(buf, head, nb, 0, tail - head);
            tail -= head;
            head = 0;
            buf = nb;
        }
        System.arraycopy(b, off, buf, tail, len);
        tail += len;
        notifyAll();
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public synchronized int read() {
        while (head == tail && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                return -1;
            }
        }
        return head == tail ? -1 : buf[head++] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (head == tail) {
            return closed ? -1 : 0;
        }
        int n = Math.min(len, tail - head);
        System.arraycopy(buf, head, b, off, n);
        head += n;
        return n;
    }

    @Override
    public synchronized int available() {
        return tail - head;
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
