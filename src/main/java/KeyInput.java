/**
 * Keeps the game's key state as bit masks in static fields. Key events are queued through offer.
 * Each update takes the next queued mask, or keyBuffer when the queue is empty, and works out
 * which bits are held, newly pressed, or tapped twice in quick succession. keyToMask turns a key
 * code into the bit used in those masks, and reset clears everything, including the queue.
 */
public final class KeyInput {
    public static int held = 0;
    public static int pressed = 0;
    public static int doubleTap = 0;
    public static int lastKey = 0;
    public static int repeatCount = 0;
    public static int keyBuffer = 0;

    public static final void reset() {
        held = 0;
        pressed = 0;
        doubleTap = 0;
        lastKey = 0;
        repeatCount = 0;
        keyBuffer = 0;
        GameCanvas.lastKey = 0;
        for (int i = 0; i < 6; i++) {
            queue[i] = 0;
        }
        queueTail = 0;
        queueHead = 0;
    }

    public static final boolean offer(int key) {
        // One slot is always left empty so a full ring can be told apart from an empty one, so six
        // slots hold at most five masks and a sixth offer returns false.
        if ((queueHead + 1) % 6 == queueTail) {
            return false;
        }
        queue[queueHead] = key;
        queueHead = (queueHead + 1) % 6;
        return true;
    }

    public static final int poll() {
        if (queueHead == queueTail) {
            // With nothing queued, the current keyBuffer value is taken as the held state.
            return keyBuffer;
        }
        int key = queue[queueTail];
        queueTail = (queueTail + 1) % 6;
        return key;
    }

    public static final void update() {
        int polled = poll();
        // Bits set now but not at the previous update; held 0b0101 and polled 0b0111 give pressed
        // 0b0010.
        pressed = ~held & polled;
        held = polled;
        repeatCount = repeatCount + 1;
        if (pressed != 0) {
            // A press is a double tap only when it repeats the previous press exactly and
            // repeatCount is still below 4, that is, within three updates. repeatCount is reset at
            // that press and bumped every update. Clearing lastKey makes a third press start a new
            // pair.
            if (lastKey == 0 || repeatCount >= 4 || lastKey != pressed) {
                repeatCount = 0;
                doubleTap = 0;
                lastKey = pressed;
            } else {
                doubleTap = pressed;
                lastKey = 0;
            }
        } else if (doubleTap != 0) {
            // doubleTap lasts until the first update without a new press.
            doubleTap = 0;
        }
    }

    public static final boolean isHeld(int key) {
        if ((held & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean anyPressed() {
        if (pressed != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPressed(int key) {
        if ((pressed & key) != 0) {
            return true;
        }
        return false;
    }

    public static final int keyToMask(int key) {
        int result = 0;
        // Several codes share one bit, and any code not listed maps to 0.
        switch (key) {
            case -7:
            case 22:
                result = 8192;
                return result;
            case -6:
            case 21:
                result = 4096;
                return result;
            case -5:
            case 20:
            case 53:
                result = 16384;
                return result;
            case -4:
            case 5:
            case 54:
                result = 8;
                return result;
            case -3:
            case 2:
            case 52:
                result = 4;
                return result;
            case -2:
            case 6:
            case 56:
                result = 2;
                return result;
            case -1:
            case 1:
            case 50:
                result = 1;
                return result;
            case 35:
                result = 2048;
                return result;
            case 42:
                result = 1024;
                return result;
            case 48:
                result = 16;
                return result;
            case 49:
                result = 32;
                return result;
            case 51:
                result = 64;
                return result;
            case 55:
                result = 256;
                return result;
            case 57:
                result = 512;
                return result;
            default:
                return result;
        }
    }

    private static int[] queue = new int[6];

    private static int queueHead = 0;

    private static int queueTail = 0;
}
