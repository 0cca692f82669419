/*
 * Implements the platform services for desktop Java. It opens links with AWT Desktop, does Base64
 * through Apache Commons Codec, and returns plain Java collections.
 */
package com.dranotec.a.util;

import com.dranotec.engine.ErrorReport;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public final class DesktopPlatform extends Platform
{

    @Override
    public final void openBrowser(final String url)
    {
        try
        {
            // URI.create throws on a malformed URL, and browse fails where the desktop has no
            // browser support.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (final Exception e)
        {
            // The failure is wrapped in an error report and posted as an ERROR event, so
            // openBrowser never throws to its caller.
            final ErrorReport err = ErrorReport.create("generic_warning");
            err.attach(ErrorReport.fromException(e));
            Event.post(new Event(null, EventType.ERROR,
                    "generic_warning", err));
        }
    }

    @Override
    public final void initialize()
    {
    }

    @Override
    public final String encodeBase64(final byte[] input)
    {
        return Base64.encodeBase64String(input);
    }

    @Override
    public final byte[] decodeBase64(final String input)
    {
        return Base64.decodeBase64(input);
    }

    @Override
    public final ArrayList newList()
    {
        return new ArrayList();
    }

    @Override
    public final String[] emptyArray()
    {
        return new String[0];
    }

}
