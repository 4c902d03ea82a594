/* Stand-in for the game runtime that hosts the extension: the object that holds it in a frame. */
package Extensions;

import Banks.CImageBank;

import java.util.ArrayList;
import java.util.List;

public class CHostObject {
    public int hoFlags;
    /** The number of the event loop pass; the host advances it once per frame. */
    public int eventCount;
    /** Condition codes pushed by the extension, which the host evaluates in this frame. */
    public final List<Integer> pushedEvents = new ArrayList<>();

    private final CImageBank imageBank = new CImageBank();

    public int getEventCount() {
        return eventCount;
    }

    public void pushEvent(int code, int param) {
        pushedEvents.add(code);
    }

    public CImageBank getImageBank() {
        return imageBank;
    }
}
