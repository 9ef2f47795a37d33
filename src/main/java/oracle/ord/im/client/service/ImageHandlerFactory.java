/*
 * Creates ImageHandler instances by reflection, passing the caller's store object to the
 * implementation's one-argument Object constructor. The class is chosen on first use, in this
 * order: a system property named after the service interface, then the first line of the matching
 * META-INF/services resource, then a built-in fallback class name. The constructor found is cached
 * in a static field and reused by later calls.
 */
package oracle.ord.im.client.service;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;

public class ImageHandlerFactory
{
  private static final String s_fbImplClassName =
                                 "oracle.ord.im.client.service.ImageHandlerImpl";
  private static final String  s_serviceName =
                                 "oracle.ord.im.client.service.ImageHandler";
  private static                 Constructor s_implConstructor = null; 

  public static  ImageHandler getImageHandler(Object store)
                                                  throws ImageHandlerException
  {
    try {
      if (s_implConstructor == null)
        s_implConstructor = getImplConstructor();
      // Any failure here, including an exception thrown by the implementation's constructor, is
      // rethrown as an ImageHandlerException with the same message and the original as its cause.
      return ((ImageHandler)s_implConstructor.newInstance(store));
    }
    catch (Throwable t)
    {
      throw new ImageHandlerException(
                      Message.formatMessage("ERR_FIND_IMGIMPL"), t);
    }
  }

  private static  Constructor  getImplConstructor() throws ImageHandlerException    
  {
    ClassLoader             cl = ImageHandlerFactory.class.getClassLoader();
    
    String  implClassName=null;

    try {
        implClassName = System.getProperty(s_serviceName);
        if (implClassName != null)
          return (Class.forName(implClassName).getConstructor(
                                        new Class[] { Object.class } ));
    }
    catch (Exception e)
    {
      // A property naming a class that cannot be loaded is ignored, so the lookup moves on to the
      // services resource.
      ;
    }

    String serviceProviderName = "META-INF/services/" + s_serviceName;

    try {
      InputStream is=null;

      if (cl == null)
        is = ClassLoader.getSystemResourceAsStream(serviceProviderName);
      else
        is = cl.getResourceAsStream(serviceProviderName);

      if (is != null) {
        BufferedReader rd =
          new BufferedReader(new InputStreamReader(is, "UTF-8"));

       // Only the first line is used, and an empty or missing line falls through to the fallback
       // class.
       implClassName = rd.readLine();
       rd.close();
  
       if ((implClassName != null) && (!implClassName.equals("")))
          return (Class.forName(implClassName).getConstructor(
                                                new Class[] { Object.class } ));   
      }
    }
    catch (Exception e)
    {
      ;
    }
    
    try {
      return (Class.forName(s_fbImplClassName).getConstructor(
                                                new Class[] { Object.class } )); 
    }
    catch (Throwable t)
    {
      throw new ImageHandlerException(
                      Message.formatMessage("ERR_FIND_IMGIMPL"), t);
    } 
  }
}
