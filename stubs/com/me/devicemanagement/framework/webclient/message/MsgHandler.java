// Stand-in for the app server's home-page message framework: the handler that rewrites a message for a user.
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public interface MsgHandler {

    Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request);

    /**
     * Returns the message's map of "title", "content" and "messageAttributes" for the user.
     */
    Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerID, MultivaluedMap<String, String> userDefinedAttributes);
}
