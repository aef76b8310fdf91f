// Stand-in for the Cocos engine's JsbBridge (compile class path only; not shipped).
package com.cocos.lib;

/**
 * Stand-in for the Cocos engine's JsbBridge (the engine is the host and is not on these machines).
 * It is on the compile class path of the SDK but not in the SDK's jar. Each message the SDK sends
 * to script goes to the receiver that the example or a test registers; with none, it is dropped.
 */
public final class JsbBridge {
    public interface Receiver {
        void onMessage(String name, String json);
    }

    private static volatile Receiver receiver;

    private JsbBridge() {
    }

    public static void setReceiver(Receiver newReceiver) {
        receiver = newReceiver;
    }

    public static void sendToScript(String name, String json) {
        Receiver current = receiver;
        if (current != null) {
            current.onMessage(name, json);
        }
    }
}
