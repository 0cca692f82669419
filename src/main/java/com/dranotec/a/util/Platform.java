/*
 * Declares the services that each runtime platform must supply, such as browser opening, Base64
 * and list creation.
 */
package com.dranotec.a.util;

import java.util.ArrayList;

public abstract class Platform
{

    public abstract void openBrowser(final String url);

    public abstract String encodeBase64(final byte[] input);

    public abstract byte[] decodeBase64(final String input);

    public abstract void initialize();

    public abstract ArrayList newList();

    public abstract String[] emptyArray();
}
