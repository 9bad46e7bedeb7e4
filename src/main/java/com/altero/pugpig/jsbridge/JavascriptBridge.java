package com.altero.pugpig.jsbridge;

import android.net.Uri;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * JavascriptBridge provides an interface to calling Java
 * from Javascript in your HTML documents. The host of a command URL
 * names a class in the com.altero.pugpig.jsbridge package; that class
 * is instantiated and its didExecuteCommand method is called with the URL.
 * Parameters can be read from the URL if needed.<br><br>
 * Command URLs must *only* ever appear in markup hosted locally in the
 * Bundle or Documents directory to avoid the potential for running
 * arbitrary code on customer devices.
 */
public class JavascriptBridge implements JavascriptBridgeInterface
{
    /// Single shared javascript bridge for the application
    public static JavascriptBridge sharedBridge = null;

    /**
     * The protected default constructor
     */
    protected JavascriptBridge() {
    }

    /**
     * Helper method for extracting query parameters from URL objects.
     * Creates a map where all keys have been converted to lowercase.
     * @param u URL to parse.
     * @return A map with parsed parameters.
     */
    static Map<String,String> parametersFromURL(URL u) {
        Map<String,String> parameters = new HashMap<String,String>();

        try {
            Uri uri = Uri.parse(u.toURI().toString());
            Set<String> parameterNames = uri.getQueryParameterNames();
            for (String name : parameterNames) {
                parameters.put(name.toLowerCase(Locale.ROOT), uri.getQueryParameter(name));
            }
        } catch (URISyntaxException ex) {
            PPLog.Log("Unable to parse bridge command parameters: %s", u.toString());
        }

        return parameters;
    }

    /**
     * Returns the shared instance of JavascriptBridge.
     * @return JavascriptBridge
     */
    public static JavascriptBridge sharedBridge() {
        if (sharedBridge == null) {
            sharedBridge = new JavascriptBridge();
        }
        return sharedBridge;
    }


    /**
     * Instantiates the class named by the URL host and forwards the command to it.
     *  Refer to the JavascriptBridgeInterface for details on how to add custom commands.
     *
     * @param u A URL with the bridge parameters
     */
    @Override
    public void didExecuteCommand(PagedDocControl docControl, URL u) {
        String command = u.getHost();
        JavascriptBridgeInterface commandClass = null;
        try {
            Class<?> klass = Class.forName("com.altero.pugpig.jsbridge." + command);
            commandClass = (JavascriptBridgeInterface) klass.newInstance();
            commandClass.didExecuteCommand(docControl, u);
        } catch (ClassNotFoundException e) {
            PPLog.Log("Attempted to run unsupported bridge function: %s", u.toString());
        } catch (InstantiationException e) {
            PPLog.Log("Attempted to run unsupported bridge function: %s", u.toString());
        } catch (IllegalAccessException e) {
            PPLog.Log("Attempted to run unsupported bridge function: %s", u.toString());
        }
    }
}
