/*
 * Picks the template class for an article's template kind and returns a new instance on each call.
 * Per-instance state, such as SectionStart's saved image, therefore starts fresh every time.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.net.Uri;

import com.priraro.articles.parser.Article;

import uk.co.priraro.util.Log;

public class TemplateFactory
{
    public static Template getTemplate(Context context, Article.Template template, Uri base, int containerSize)
    {
        // The message is built only when verbose logging is on.
        if (Log.verboseLoggingEnabled())
        {
            Log.v("Opening: " + base + " AS " + template.name());
        }


        Template result;
        switch (template)
        {
            case Leaders:
                result = new Leaders(context, base, containerSize);
                break;
            case Columnist:
                result = new Columnist(context, base, containerSize);
                break;
            case SectionStart:
                result = new SectionStart(context, base, containerSize);
                break;
            case FrontPages:
                result = new FrontPage(context, base, containerSize);
                break;
            case KAL:
                result = new KAL(context, base);
                break;
            // FullScreen and Indicators_Scroll share one template, as do Letters and
            // WorldThisWeek. KAL and FullScreenTemplate are built without the container size.
            case FullScreen:
            case Indicators_Scroll:
                result = new FullScreenTemplate(context, base);
                break;
            case Letters:
            case WorldThisWeek:
                result = new WTW(context, base, containerSize);
                break;
            case Briefing:
                result = new Briefing(context, base, containerSize);
                break;
            // Any other template kind falls back to Default.
            default:
                result = new Default(context, base, containerSize);
        }
        return result;
    }

}
