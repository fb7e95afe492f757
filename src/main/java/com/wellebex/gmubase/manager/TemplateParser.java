/*
 * Parses assets/template.xml once, at construction, into a map from template name to TemplateItem.
 * A pull-parser loop tracks the currently open template so that its param elements go into that
 * item's Bundle; getTemplate then looks names up in the map. A read or parse failure is only
 * logged, and the map keeps whatever templates were read before the error.
 */
package com.wellebex.gmubase.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.wellebex.gmubase.utils.LogUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 读取 assets/template.xml：模板名 -> 类名。
 * <pre>
 * &lt;templates&gt;
 *     &lt;template name="web" class="com.wellebex.webgmu.WebGMUFragment"&gt;
 *         &lt;param name="key" value="value"/&gt;   启动参数（字符串），可选
 *     &lt;/template&gt;
 * &lt;/templates&gt;
 * </pre>
 */
public class TemplateParser {
    private static final String TAG = "TemplateParser";
    private static final String TEMPLATE_FILE = "template.xml";

    private final HashMap<String, TemplateItem> mTemplates = new HashMap<>();

    public TemplateParser(Context appContext) {
        parse(appContext);
    }

    private void parse(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(TEMPLATE_FILE);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            TemplateItem current = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("template".equals(parser.getName())) {
                        String name = parser.getAttributeValue(null, "name");
                        String classname = parser.getAttributeValue(null, "class");
                        // Templates lacking a name or class are skipped, and current is reset so
                        // their params are not attached to the previous template. A repeated name
                        // replaces the earlier entry.
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(classname)) {
                            current = new TemplateItem(classname);
                            mTemplates.put(name, current);
                        } else {
                            current = null;
                        }
                    } else if ("param".equals(parser.getName()) && current != null) {
                        // A param with no value stores null under its name, and a repeated param
                        // name keeps the last value.
                        current.getBundle().putString(parser.getAttributeValue(null, "name"),
                                parser.getAttributeValue(null, "value"));
                    }
                } else if (eventType == XmlPullParser.END_TAG && "template".equals(parser.getName())) {
                    // Resetting on the closing tag stops later params outside any template from
                    // being added to this one.
                    current = null;
                }
                eventType = parser.next();
            }
            LogUtils.d(TAG, "template.xml 读取 " + mTemplates.size() + " 个模板");
        } catch (Exception e) {
            LogUtils.e(TAG, "template.xml 读取失败: " + e.getMessage());
        } finally {
            // Closing in finally releases the asset stream on both success and failure; errors
            // from close are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 模板名对应的模板，未定义时为 null
     */
    public TemplateItem getTemplate(String templateName) {
        if (templateName == null) {
            return null;
        }
        return mTemplates.get(templateName);
    }
}
