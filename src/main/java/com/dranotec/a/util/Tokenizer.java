package com.dranotec.a.util;

import java.util.LinkedList;

/**
 * Tokenizer class for parsing Strings. Usage is simple. Pass in the String to
 * tokenize into the constructor, and calling next() until the String is empty.
 * Unlike java.util.StringTokenizer, consecutive delimiters yield empty
 * tokens. Example:
 * 
 * <pre>
 *    Tokenizer tok = new Tokenizer(&quot;This is a String to tokenize&quot;);
 *    
 *    while (tok.hasMore()) {
 *    	String token = tok.next();
 *    }
 * </pre>
 */

public final class Tokenizer
{

    private String source = null;
    private LinkedList tokens = null;
    private String delimiter = null;
    private int tokenCount;
    private int consumedLength;

    /**
     * Constructor for the Tokenizer class. Defaults to delimiter to be used is
     * " ".
     * @param src The String to tokenize.
     */
    public Tokenizer(final String src)
    {
        source = src;
        delimiter = " ";
        tokenCount = 0;
        consumedLength = 0;

        tokens = new LinkedList();
        tokenize();
    }

    /**
     * Constructor for the Tokenizer class.
     * @param src The String to tokenize.
     * @param delim The delimiter to be used. Can be more than one character.
     */
    public Tokenizer(final String src, final String delim)
    {

        source = src;
        delimiter = delim;
        tokenCount = 0;
        consumedLength = 0;

        tokens = new LinkedList();
        tokenize();
    }

    /**
     * Private method for splitting the source String into its component tokens.
     */
    private void tokenize()
    {

        int delimPos = 0;
        int lastPos = 0;

        String token = null;
        tokens.clear();

        while (lastPos < source.length())
        {
            delimPos = source.indexOf(delimiter, lastPos);

            if (delimPos == -1)
            {
                delimPos = source.length();
            }

            token = source.substring(lastPos, delimPos);
            tokens.add(token);
            lastPos = delimPos + delimiter.length();
        }

        // we may have consumed some tokens before this call
        // don't start from scratch

        if (tokenCount != 0)
        {
            final int dist = consumedLength;
            tokenCount = 0;
            consumedLength = 0;

            while (consumedLength < dist && hasMore())
            {
                next();
            }
        }
    }

    /**
     * Method for checking if tokens are still available for parsing.
     * @return <code>true</code> if there are more tokens to be consumed,
     * <code>false</code> otherwise.
     */
    public final boolean hasMore()
    {
        if (tokens.size() == 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Pulls the next String out of the queue of the tokens parsed from the
     * input source.
     * @return The next String parsed from the source String. Returns an empty
     * String if there are no remaining Strings in the queue.
     */
    public final String next()
    {
        if (hasMore())
        {
            final String token = (String) tokens.poll();
            tokenCount++;
            consumedLength += token.length() + delimiter.length();
            return token;
        }

        return "";
    }

    /**
     * Pulls the next String out of the queue of the tokens parsed from the
     * input source, converting it to an integer value.
     * @return The next token from the source String, converted to an integer
     * value. Returns 0 if the next token is empty or there are no tokens
     * remaining.
     */
    public final int nextInt()
    {
        String token = null;
        token = next();

        if (token.equals(""))
        {
            return 0;
        }

        return Integer.parseInt(token);
    }

    /**
     * Pulls the next String out of the queue of the tokens parsed from the
     * input source, converting it to a double value.
     * @return The next token from the source String, converted to a double
     * value. Returns 0.0 if the next token is empty or there are no tokens
     * remaining.
     */
    private double nextDouble()
    {
        String token = null;
        token = next();

        if (token.equals(""))
        {
            return 0.0;
        }

        return Double.parseDouble(token);
    }

    /**
     * Pulls the next String out of the queue of the tokens parsed from the
     * input source, converting it to a float value.
     * @return The next token from the source String, converted to a float
     * value. Returns 0.0f if the next token is empty or there are no tokens
     * remaining.
     */
    public final float nextFloat()
    {
        String token = null;
        token = next();

        if (token.equals(""))
        {
            return 0.0f;
        }

        return Float.parseFloat(token);
    }

    /**
     * Pulls the next String out of the queue of the tokens parsed from the
     * input source, converting it to a boolean value.
     * @return The next token from the source String, converted to a boolean
     * value. Returns false if there are no tokens remaining, or if the next
     * token isn't "true".
     */
    public final boolean nextBoolean()
    {
        String token = null;
        token = next();

        if (token.equals(""))
        {
            return false;
        }

        return Boolean.parseBoolean(token);
    }

    /**
     * Pulls the next String out of the queue of the tokens parsed from the
     * input source, converting it to a byte value.
     * @return The next token from the source String, converted to a byte value.
     * Returns 0 if the next token is empty or there are no tokens remaining.
     */
    private byte nextByte()
    {
        String token = null;
        token = next();

        if (token.equals(""))
        {
            return 0;
        }

        return Byte.parseByte(token);
    }

    /**
     * Sets the String that will delimit the tokens.
     * @param delim The String to be used as a delimiter when parsing the input
     * String.
     */
    public final void setDelimiter(final String delim)
    {
        delimiter = delim;
        tokenize();
    }

    /**
     * Returns the String being used as a delimiter when parsing the input
     * String.
     * @return The String being used as a delimiter when parsing the input
     * String.
     */
    private String getDelimiter()
    {
        return delimiter;
    }

    /**
     * Gets the number of tokens consumed so far
     * @return the number of tokens consumed so far
     */
    private int getTokenCount()
    {
        return tokenCount;
    }

    /**
     * @return the consumedLength
     */
    private int getConsumedLength()
    {
        return consumedLength;
    }
}
