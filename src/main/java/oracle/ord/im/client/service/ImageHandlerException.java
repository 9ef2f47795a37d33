/*
 * Checked exception thrown by the image handler services, with constructors for an optional
 * message and an optional cause.
 */
package oracle.ord.im.client.service;

public class ImageHandlerException extends Exception {
  public ImageHandlerException()
  {
     super();
  }

  public ImageHandlerException(String m)
  {
     super(m);
  }

  public ImageHandlerException(Throwable t)
  {
    super(t);
  }

  public ImageHandlerException(String m, Throwable t)
  {
    super(m,t);
  }
}
