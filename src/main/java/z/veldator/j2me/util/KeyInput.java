/*
 * Passes key events from the LCDUI thread to the game thread through a 32-slot ring buffer that
 * add and nextKey guard with the object's lock. Each event keeps its char, whether it was a press
 * or a release, and the time it was queued. When text input is on, nextKey hands each press to
 * type, which edits text in multi-tap fashion using the 12 key groups the constructor splits out
 * of its table.
 */
package z.veldator.j2me.util;

import z.veldator.lils.Mid;

/**
 * Key events from the LCDUI thread, queued for the game thread, and multi-tap
 * text entry for the input dialog.
 */
public final class KeyInput {
    /**
     * A full queue drops new events; nothing queued is overwritten.
     */
    private static final int QUEUE_SIZE = 32;
    private static final long TAP_MILLIS = 1000L;

    public volatile boolean pending = false;
    /**
     * Type of the event nextKey last took: 0 press, 1 release.
     */
    public int eventType = -100;
    public boolean accepting = true;
    public StringBuffer text = new StringBuffer();

    private final char[] queueChars = new char[QUEUE_SIZE];
    private final byte[] queueTypes = new byte[QUEUE_SIZE];
    private final long[] queueTimes = new long[QUEUE_SIZE];
    /**
     * Slot of the oldest event; the next free slot is (head + count) % QUEUE_SIZE, so head 30 with
     * count 3 writes slot 1.
     */
    private int head = 0;
    private int count = 0;

    // Multi-tap groups for '0'..'9', '*', '#'
    private final String[] groups = new String[12];
    private boolean textInput = false;
    private int maxLength = 0;
    private int tapGroup = -1;
    private int tapIndex = 0;
    private long tapTime = 0L;

    /**
     * Groups for the keys 0 to 9, then * and #, in that order, separated by '^'; the last group
     * runs to the end of the string.
     */
    public KeyInput(String table) {
        int start = 0;
        for (int i = 0; i < groups.length; i++) {
            int end = table.indexOf('^', start);
            if (end < 0) {
                end = table.length();
            }
            groups[i] = table.substring(start, end);
            start = end + 1;
        }
    }

    public void onPress(int keyCode) {
        add(keyCode, (byte) 0);
    }

    public void onRelease(int keyCode) {
        add(keyCode, (byte) 1);
    }

    private synchronized void add(int keyCode, byte type) {
        if (!accepting || count == QUEUE_SIZE) {
            return;
        }
        int i = (head + count) % QUEUE_SIZE;
        // Negative codes are the device's special keys, which Mid.keyToChar maps; other codes are
        // taken as the char itself.
        queueChars[i] = keyCode >= 0 ? (char) keyCode : Mid.keyToChar(keyCode);
        queueTypes[i] = type;
        queueTimes[i] = System.currentTimeMillis();
        count++;
        pending = true;
    }

    public char nextKey() {
        char key;
        long time;
        synchronized (this) {
            if (count == 0) {
                pending = false;
                // '\b' stands for no key here, and eventType keeps its last value.
                return '\b';
            }
            key = queueChars[head];
            eventType = queueTypes[head];
            time = queueTimes[head];
            head = (head + 1) % QUEUE_SIZE;
            count--;
            pending = count > 0;
        }
        // Text is typed here, on the thread that also deletes from it, so edits keep their order
        if (textInput && eventType == 0) {
            type(key, time);
        }
        return key;
    }

    public synchronized void reset() {
        head = 0;
        count = 0;
        pending = false;
        tapGroup = -1;
    }

    public void setTextInput(boolean on, int maxLength) {
        textInput = on;
        this.maxLength = maxLength;
        tapGroup = -1;
    }

    private void type(char key, long time) {
        int group;
        if (key >= '0' && key <= '9') {
            group = key - '0';
        } else if (key == '*') {
            group = 10;
        } else if (key == '#') {
            group = 11;
        } else {
            tapGroup = -1;
            return;
        }
        String chars = groups[group];
        // A repeat of the same key within a second replaces the last char with the group's next
        // one, wrapping, so with a group ABC four quick taps give A, B, C, then A. A different key
        // appends a new char, or once text reaches maxLength the tap is dropped and the cycle
        // ends.
        if (group == tapGroup && time - tapTime < TAP_MILLIS && text.length() > 0) {
            tapIndex = (tapIndex + 1) % chars.length();
            text.setCharAt(text.length() - 1, chars.charAt(tapIndex));
            tapTime = time;
        } else if (text.length() < maxLength) {
            tapGroup = group;
            tapIndex = 0;
            tapTime = time;
            text.append(chars.charAt(0));
        } else {
            tapGroup = -1;
        }
    }
}
