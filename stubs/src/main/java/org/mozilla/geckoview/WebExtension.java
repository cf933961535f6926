// Stand-in for org.mozilla.geckoview.WebExtension (GeckoView, Mozilla; not served by Maven Central):
// a web extension, its message delegates and the port a page's content script connects through.
package org.mozilla.geckoview;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class WebExtension {
    public final String location;
    public final String id;

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }

        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    public static class MessageSender {
        public final WebExtension webExtension;

        MessageSender(WebExtension webExtension) {
            this.webExtension = webExtension;
        }
    }

    /** The connection between the app and a loaded page's content script. */
    public static class Port {
        public final String name;
        public final MessageSender sender;
        private PortDelegate mDelegate;
        private boolean mConnected = true;

        Port(String name, MessageSender sender) {
            this.name = name;
            this.sender = sender;
        }

        /** With no script engine here, the page receives nothing. */
        public void postMessage(JSONObject message) {
        }

        public void setDelegate(PortDelegate delegate) {
            mDelegate = delegate;
        }

        void disconnect() {
            if (mConnected) {
                mConnected = false;
                if (mDelegate != null) {
                    mDelegate.onDisconnect(this);
                }
            }
        }
    }

    /** The message delegates a session has for each extension. */
    public static class SessionController {
        private final Map<WebExtension, MessageDelegate> mDelegates = new LinkedHashMap<>();
        private final Map<WebExtension, String> mNativeApps = new LinkedHashMap<>();
        private final Map<WebExtension, Port> mPorts = new LinkedHashMap<>();

        SessionController() {
        }

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            mDelegates.put(extension, delegate);
            mNativeApps.put(extension, nativeApp);
        }

        /** A page has loaded: the old ports close and each extension's content script connects anew. */
        void onPageLoaded() {
            for (Port port : mPorts.values()) {
                port.disconnect();
            }
            mPorts.clear();
            for (Map.Entry<WebExtension, MessageDelegate> e : mDelegates.entrySet()) {
                if (e.getValue() != null) {
                    Port port = new Port(mNativeApps.get(e.getKey()), new MessageSender(e.getKey()));
                    mPorts.put(e.getKey(), port);
                    e.getValue().onConnect(port);
                }
            }
        }

        void close() {
            for (Port port : mPorts.values()) {
                port.disconnect();
            }
            mPorts.clear();
        }
    }
}
