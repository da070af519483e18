/*
 * Fetches an action for an ad slot from the server. requestAction posts a form-encoded query to
 * the action URL on a new thread, readActionResponse reads the 200 response body, and
 * parseActionXml turns the XML into an IMAppEngageActionPrivate. The caller hears the outcome only
 * through HttpRequestCallback.notifyResult: code 0 with the action, or code 1 with an IMErrorCode.
 * buildActionQuery gathers app, device and slot details, using the held Activity for the screen
 * orientation and joinNetworkKeys for the callback map's keys. A response with no action tag
 * becomes NO_FILL, and every other failure becomes NETWORK_ERROR.
 */
package com.inmobi.ltvp.net;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.inmobi.commons.internal.IMLog;
import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.ltvp.actions.IMLTVPAction;
import com.inmobi.ltvp.actions.IMLTVPCallback;
import com.inmobi.ltvp.container.IMAppEngageActionPrivate;
import com.inmobi.ltvp.util.IMAppUtils;
import com.inmobi.ltvp.util.IMPingQueue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IMAppEngageNetwork {

  /**
   * Application context for the device and app lookups in buildActionQuery; the Activity itself is
   * kept because getOrientationCode needs its window manager and display metrics.
   */
  private Context context;
  private Activity activity;

  /**
   * Supplies a fresh u-id-key value for each request query.
   */
  private Random random = new Random();

  public IMAppEngageNetwork(Activity activity) {
    this.activity = activity;
    context = activity.getApplicationContext();
  }

  /**
   * Returns at once and runs the network work on a new thread for each call, so notifyResult is
   * called on that background thread, not on the caller's thread.
   */
  public void requestAction(final IMNetworkCommon.HttpRequestCallback httpCallback,
      final String appId, final String slotId,
      final Map<String, IMLTVPCallback> callbackMap) {

    new Thread() {

      @Override
      public void run() {
        try {
          IMLog.debug("InMobiLTVPSDK_1.0.1", "Action URL: "
              + IMPingQueue.getInstance().getActionUrl());
          String userData = buildActionQuery(context, appId, slotId, callbackMap);
          IMLog.debug("InMobiLTVPSDK_1.0.1", userData);
          IMNetworkCommon imNetworkCommon = new IMNetworkCommon();
          HttpURLConnection connection = imNetworkCommon
              .setupConnection(IMPingQueue.getInstance().getActionUrl());
          imNetworkCommon.postData(connection, userData);
          IMAppEngageActionPrivate action = readActionResponse(imNetworkCommon,
              connection);
          // Code 0 means success, and the action carries whatever recognised tags the XML held.
          httpCallback.notifyResult(0, action);
        } catch (Exception e) {
          Log.d("InMobiLTVPSDK_1.0.1", "Exception Retriving Action");

          // parseActionXml signals an empty response with the message NO_FILL, which passes
          // through readActionResponse's finally block; a non-200 status, an I/O error or a parse
          // error arrives here with another message and is reported as NETWORK_ERROR.
          if (e != null && "NO_FILL".equals(e.getMessage())) {
            httpCallback.notifyResult(1,
                IMLTVPAction.IMErrorCode.NO_FILL);
          } else {
            httpCallback.notifyResult(1,
                IMLTVPAction.IMErrorCode.NETWORK_ERROR);
          }
        }
      }
    }.start();
  }

  private IMAppEngageActionPrivate readActionResponse(
      IMNetworkCommon imNetworkCommon, HttpURLConnection connection)
      throws Exception {
    BufferedReader bufferedReader = null;
    IMLog.debug("InMobiLTVPSDK_1.0.1",
        "Http Status Code: " + connection.getResponseCode());
    // Any status other than 200 disconnects and throws, which requestAction reports as
    // NETWORK_ERROR.
    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
      try {
        bufferedReader = new BufferedReader(new InputStreamReader(
            connection.getInputStream(), "UTF-8"));
        StringBuilder str = new StringBuilder();
        String line = null;

        // The whole body is buffered, with a newline after each line, so it can be logged and then
        // parsed from memory.
        while ((line = bufferedReader.readLine()) != null) {
          str.append(line + "\n");
        }

        String response = str.toString();
        IMLog.debug("InMobiLTVPSDK_1.0.1", "Action Response: " + response);

        BufferedReader xmlBufferedReader = new BufferedReader(
            new InputStreamReader(new ByteArrayInputStream(response.getBytes()),
                "UTF-8"));
        return parseActionXml(xmlBufferedReader);

      } finally {
        // This runs after parsing too, so the connection is released and the reader closed whether
        // parsing returns or throws NO_FILL.
        connection.disconnect();
        imNetworkCommon.closeResource(bufferedReader);
      }
    } else {
      Log.v("InMobiLTVPSDK_1.0.1", "Invalid Request. ");
      connection.disconnect();
      throw new Exception("Server did not return 200");
    }
  }

  // Reads the action XML; throws "NO_FILL" when no action tag is present.
  private IMAppEngageActionPrivate parseActionXml(BufferedReader reader)
      throws Exception {
    IMLog.debug("InMobiLTVPSDK_1.0.1", "Doing XML parsing");
    IMAppEngageActionPrivate action = new IMAppEngageActionPrivate();
    boolean actionFound = false;
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    factory.setNamespaceAware(true);
    XmlPullParser parser = factory.newPullParser();
    parser.setInput(reader);
    int eventType = parser.getEventType();
    String tagName = null;
    String paramKey = null;
    // The text of the open tag so far: nextToken splits text at each entity reference, such as
    // &amp; in a URL, and the pieces are joined here.
    String tagText = "";
    // nextToken, unlike next, reports CDATA sections and entity references as their own tokens,
    // and the branches below rely on that.
    for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser
        .nextToken()) {
      if (eventType == XmlPullParser.START_TAG) {
        tagName = parser.getName();
        // Reset at each opening tag so text from an earlier element never leaks into this
        // element's value.
        tagText = "";
        if (tagName != null && tagName.equalsIgnoreCase("action")) {
          actionFound = true;
          action.setActionType(parser.getAttributeValue(null, "type"));
        }
        if (tagName != null && tagName.equalsIgnoreCase("param")) {
          paramKey = parser.getAttributeValue(null, "key");
        }
        if (tagName != null && tagName.equalsIgnoreCase("slot")) {
          action.setBannerWidth(parser.getAttributeValue(null, "w"));
          action.setBannerHeight(parser.getAttributeValue(null, "h"));
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        // Clearing the tag name means whitespace between elements, which still arrives as TEXT, is
        // not written into any field.
        tagName = null;
      } else if (eventType == XmlPullParser.CDSECT) {
        // Any CDATA section becomes the action's CDATA block, whatever tag encloses it.
        action.setCdataBlock(parser.getText());
      } else if (eventType == XmlPullParser.TEXT
          || eventType == XmlPullParser.ENTITY_REF) {
        // Each piece re-sets the field with the text joined so far, so the field ends up with the
        // full text: for <gs>a&amp;b</gs> the setter receives "a", then "a&", then "a&b".
        tagText += parser.getText();
        if (tagName != null && tagName.equalsIgnoreCase("gs")) {
          action.setGsUrl(tagText);
        } else if (tagName != null && tagName.equalsIgnoreCase("gf")) {
          action.setGfUrl(tagText);
        } else if (tagName != null && tagName.equalsIgnoreCase("i")) {
          action.setIUrl(tagText);
        } else if (tagName != null && tagName.equalsIgnoreCase("c")) {
          action.setCUrl(tagText);
        } else if (tagName != null && tagName.equalsIgnoreCase("param")
            && paramKey.equalsIgnoreCase("nwid")) {
          action.setNetworkId(tagText);
        }
      }
    }
    // actionFound is set by any action start tag, even one with no type attribute and no body.
    if (!actionFound) {
      throw new Exception("NO_FILL");
    }
    return action;
  }

  private String buildActionQuery(Context context, String appId, String slotId,
      Map<String, IMLTVPCallback> callbackMap) {
    StringBuilder userData = new StringBuilder();
    userData.append("app_id=");
    userData.append(appId);

    // uid is sent only when a UDID is available; getUDID is called again for the value and for the
    // UID map.
    if (IMAppUtils.getUDID(context) != null) {
      userData.append("&uid=");
      userData.append(IMAppUtils.getUDID(context));
    }
    // The same random key goes into u-id-key and into getUIDMap, so the server receives the key
    // together with the map built from it; each request draws a new key.
    String key = Integer.toString(random.nextInt());
    userData.append("&u-id-key=");
    userData.append(key);
    // The UID map is appended URL-encoded, and only when getUIDMap returns non-null; it is
    // computed a second time for the value.
    if (InternalSDKUtil.getUIDMap(null, null, IMAppUtils.getUDID(context),
        null, 2, key) != null) {

      userData.append("&u-id-map=");
      userData.append(IMNetworkCommon.getURLEncoded(InternalSDKUtil
          .getUIDMap(null, null, IMAppUtils.getUDID(context), null,
              2, key)));
    }
    userData.append("&u-key-ver=");
    userData.append("1");
    userData.append("&slot_id=");
    userData.append(slotId);
    userData.append("&do=");
    // do carries 1 or 0 from getOrientationCode.
    userData.append(getOrientationCode());

    if (IMAppUtils.getAppVersion(context) != null) {
      userData.append("&av=");
      userData.append(IMAppUtils.getAppVersion(context));
    }

    userData.append("&sv=");
    userData.append("1.0.0");

    userData.append("&sw=");
    userData.append(IMAppUtils.getScreenWidth(context));

    userData.append("&sh=");
    userData.append(IMAppUtils.getScreenHeight(context));

    userData.append("&sd=");
    userData.append(IMAppUtils.getDeviceDensity(context));

    userData.append("&sa=");
    // sa holds the callback map's keys separated by commas, or nothing.
    userData.append(joinNetworkKeys(callbackMap));
    userData.append("&locale=");
    // The default locale in Locale.toString form, for example en_US.
    userData.append(Locale.getDefault().toString());
    return userData.toString();
  }

  /**
   * Maps the display rotation to 1 for rotations 0 and 180 and to 0 for 90 and 270, after tablets
   * are shifted by one step.
   */
  private String getOrientationCode() {
    WindowManager windowManager = (WindowManager) activity
        .getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    int rotationFromNaturalOrientation = InternalSDKUtil
        .getDisplayRotation(display);

    /*
     * For tablets the rotation is shifted by one step (90 degrees), wrapping
     * back to 0 after 3.
     */
    DisplayMetrics dMetrics = activity.getResources().getDisplayMetrics();
    if (InternalSDKUtil.getWhetherTablet(rotationFromNaturalOrientation,
        dMetrics.widthPixels, dMetrics.heightPixels)) {
      // Example: a tablet reporting rotation 3 becomes 4, wraps to 0 and yields code 1, while a
      // tablet reporting 0 becomes 1 and yields code 0.
      rotationFromNaturalOrientation++;
      if (rotationFromNaturalOrientation > 3)
        rotationFromNaturalOrientation = 0;
    }

    // 0 is also the result when the rotation matches none of the four Surface constants.
    int orientationCode = 0;
    if (rotationFromNaturalOrientation == Surface.ROTATION_0
        || rotationFromNaturalOrientation == Surface.ROTATION_180) {
      orientationCode = 1;
    } else if (rotationFromNaturalOrientation == Surface.ROTATION_90
        || rotationFromNaturalOrientation == Surface.ROTATION_270) {
      orientationCode = 0;
    }
    return "" + orientationCode;

  }

  /**
   * Example: keys a and b give "a,b" in the map's iteration order; a null or empty map gives an
   * empty string, so the query ends with "sa=" followed by the locale part.
   */
  private String joinNetworkKeys(Map<String, IMLTVPCallback> callbackMap) {
    StringBuilder networkKeys = new StringBuilder();
    int count = 0;

    if (callbackMap != null) {
      for (String key : callbackMap.keySet()) {
        if (count != 0) {
          networkKeys.append(",");
        }
        networkKeys.append(key);
        count++;
      }
    }
    if (count > 0) {
      return networkKeys.toString();
    } else {
      return "";
    }
  }
}
