package com.valsalor.dvsdk.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the tracking URLs of a VAST response: for each video event the SDK reports (start,
 * quartiles, complete, mute, pause) the text of the first <Tracking event="..."> element.
 */
public class VastFileReader
{

    private static final List<String> EVENTS = Arrays.asList(Constants.AD_VIDEO_START,
            Constants.AD_VIDEO_FIRST_QUARTILE, Constants.AD_VIDEO_MIDPOINT, Constants.AD_VIDEO_THIRD_QUARTILE,
            Constants.AD_VIDEO_COMPLETE, Constants.AD_VIDEO_MUTE, Constants.AD_VIDEO_PAUSE);

    /**
     * @return event name to tracking URL. A stream that cannot be parsed gives the events read
     * up to that point.
     */
    public static Map<String, String> GetVastUrlParams(InputStream vastStream)
    {
        Map<String, String> urls = new HashMap<>();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(vastStream, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG && "Tracking".equals(parser.getName()))
                {
                    String event = parser.getAttributeValue(null, "event");
                    String url = parser.nextText().trim();
                    if (EVENTS.contains(event) && !urls.containsKey(event))
                    {
                        urls.put(event, url);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return urls;
    }
}
