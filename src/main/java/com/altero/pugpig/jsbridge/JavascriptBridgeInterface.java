package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;

/**
 * A JavascriptBridge command. To add one, write a class in this package named as the host of the
 * command URL (pugpig://&lt;name&gt;?...), with a no-argument constructor, that implements this
 * interface; didExecuteCommand is then called with the URL.
 */
public interface JavascriptBridgeInterface {
    void didExecuteCommand(PagedDocControl docControl, URL url);
}
