/*
 * Scales an image by nearest neighbour. It can shrink one target dimension to keep the source
 * aspect ratio, and it returns the source image unchanged when the sizes already match.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageScaler {

	// Nearest neighbour scaling
	public static Image scale(Image srcImg, int dw, int dh, boolean keepProportions) {
		if (keepProportions) {
			// This compares the height the image would have at width dw with dh. For 640x480 into
			// 176x208, the height is 480*176/640 = 132, which is at most 208, so dh becomes 132
			// and the result is 176x132.
			if (((srcImg.getHeight() * dw) / srcImg.getWidth()) > dh) {
				dw = (dh * srcImg.getWidth()) / srcImg.getHeight();
			} else {
				dh = (dw * srcImg.getHeight()) / srcImg.getWidth();
			}
		}
		// Don't scale if it is not needed
		if (srcImg.getWidth() == dw && srcImg.getHeight() == dh) {
			System.out.println("scal: no work done");
			return srcImg;
		}
		Image dImg;
		int[] dRgb = new int[dw * dh];
		int sw = srcImg.getWidth();
		int sh = srcImg.getHeight();
		int[] sRgb = new int[sw * sh];

		srcImg.getRGB(sRgb, 0, sw, 0, 0, sw, sh);
		int y_s, y_p, x_s, x_p, d_p;
		for (int y_d = 0; y_d < dh; y_d++) {
			y_p = y_d * dw;
			// The source row comes from integer division. With sh 480 and dh 132, destination row
			// 1 maps to source row 1*480/132 = 3.
			y_s = (y_d * sh / dh) * sw;
			for (int x_d = 0; x_d < dw; x_d++) {
				x_s = x_d * sw / dw;
				d_p = y_p + x_d;
				dRgb[d_p] = sRgb[y_s + x_s];
			}
		}
		sRgb = null;
		dImg = Image.createRGBImage(dRgb, dw, dh, true);
		dRgb = null;
		return dImg;
	}

}
