/*
 * Looks up message patterns by key in the MessageResource bundle, which is loaded once when the
 * class initializes, and fills their placeholders with MessageFormat; a key not in the bundle
 * makes getString throw MissingResourceException.
 */
package oracle.ord.im.client.service;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class Message
{
    private final static String       MSG_FILE  =
                "oracle.ord.im.client.service.MessageResource";
    private static final ResourceBundle msgs    =
                ResourceBundle.getBundle(MSG_FILE);

    protected static String formatMessage(String key)
    {
      return MessageFormat.format(msgs.getString(key), null);
    }

    protected static String formatMessage(String key, Object values)
    {
      return MessageFormat.format(msgs.getString(key), values);
    }

    protected static String formatMessage(String key, Object[] values)
    {
      return MessageFormat.format(msgs.getString(key), values);
    }
}
