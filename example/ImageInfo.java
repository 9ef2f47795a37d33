import java.io.FileInputStream;
import java.io.RandomAccessFile;

import oracle.ord.im.client.service.ImageHandler;
import oracle.ord.im.client.service.ImageHandlerFactory;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Prints the properties of an image file and, given an output file and a command, writes a
 * converted copy there: ImageInfo IMAGE [OUTPUT COMMAND]
 */
public class ImageInfo {
  public static void main(String[] args) throws Exception {
    ImageHandler handler = ImageHandlerFactory.getImageHandler(new FileInputStream(args[0]));
    System.out.println("format:      " + handler.getFormat());
    System.out.println("size:        " + handler.getWidth() + " x " + handler.getHeight());
    System.out.println("length:      " + handler.getContentLength());
    System.out.println("content:     " + handler.getContentFormat());
    System.out.println("compression: " + handler.getCompressionFormat());
    System.out.println("MIME type:   " + handler.getMimeType());
    if (args.length > 2) {
      try (SeekableOutputStream dest = new SeekableOutputStream(new RandomAccessFile(args[1], "rw"))) {
        handler.processCopy(dest, args[2]);
      }
      System.out.println("wrote " + args[1]);
    }
  }
}
