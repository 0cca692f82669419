package com.dranotec.engine;

import java.net.Authenticator;

/**
 * Answers HTTP 401 (Unauthorized) challenges for NetUtils.setAuthenticator; a subclass supplies
 * the credentials through Authenticator.getPasswordAuthentication.
 */
public abstract class HttpAuthenticator extends Authenticator
{
}
