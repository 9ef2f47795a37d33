package oracle.ord.im.client.service;

import java.awt.image.RenderedImage;

/**
 * Passed to ImageHandler.customProcess, which calls back into it to transform the selected pages
 * or images.
 */
public interface CustomProcessor {
  // process an individual image
  public RenderedImage process(RenderedImage image, int srcPage);

  // if one input image stream, list the pages within the stream to process
  public int[] pagesToProcess();

  // if and array of images, list the images to process
  public int[] pagesToHandle();

  // true if should process all pages if multi-page
  public boolean processAllPages();

  // true if should process all pages in the array
  public boolean handleAllPages();
}
