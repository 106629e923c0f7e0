/*
 * Reads the chat socket address from string resources through the application context on each
 * call.
 */
package com.galbeto.core.utils.websockets;

import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;

public class WebSocketMsg {

    /**
     * The chat web socket address (R.string.ws_chat_url), handed to the page as cookie wsChatUrl.
     */
    public static String getWsUrl() {
        return CoreApp.getAppContext().getString(R.string.ws_chat_url);
    }
}
