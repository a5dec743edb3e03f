/*
 * Java side of the native videolib encoder, holding encoder parameters in private fields and
 * starting encoding through the native start method. setEncodeSize chooses the encode size and the
 * screen sizes that PacketBuilder puts in config packets. setPixelFormatForDevice fixes the pixel
 * format for three listed devices and otherwise takes the given value.
 */
package com.welvovik.android.screencapservicefree2;

import java.math.BigInteger;

public class VideoLib {

	private int isContinue = 0;
	private int para_bit_rate = 400000;
	private int para_me_cmp = 1;
	private int para_me_subpel_quality = 6;
	private int para_me_range = 16;
	private int para_gop_size = 5;
	private int para_keyint_min = 25;
	private int para_scenechange_threshold = 40;
	private float para_i_quant_factor = 0.71f;
	private int para_b_frame_strategy = 0;
	private float para_qcompress = 0.6f;
	private int para_qmin = 10;
	private int para_qmax = 51;
	private int para_max_qdiff = 4;
	private int para_max_b_frames = 0;
	private int para_refs = 1;
	private int para_directpred = 1;
	private int para_trellis = 1;
	private int para_weighted_p_pred = 2;
	
	private static boolean isOdd(int num){ return (num % 2 != 0); }

	/**
	 * Implemented in the native library; startEncoding returns its result unchanged.
	 */
	private native long start(String fileName, long time, int fps);


	/**
	 * A list entry's index is the pixel format value, 0..3.
	 */
	public static final String[] pixelFormatNames = new String[] {"1. RGBA", "2. BGRA", "3. ARGB", "4. ABGR"};
	
	private int PixelFormat = 0; 
	private int frameRate = 25;

	private int swsAlgorithm = 0x00000004;
	private int encWidth = 300;
	private int encHeight = 500;
	
	private int loopUsleep = 2000;
	private int swsUsleep = 2000;
	private int encUsleep = 2000;

	public final long startEncoding(String filePath) {
		isContinue = 1;


		// Passes the path, 0 as the time and frameRate, which is 25 by default.
		return start(filePath, 0, frameRate);
	}

	public final void stopEncoding() {
		isContinue = 0;
	}

	// scales large sizes down keeping the aspect ratio; all sizes are rounded up to even values
	public final void setEncodeSize(int width, int height) {
		encHeight = height;
		encWidth = width;
		// Without scaling, the rotated pair is just the size with width and height swapped.
		int rotatedWidth = height;
		int rotatedHeight = width;

		// Above 130000 pixels, the size is reduced to its simplest ratio. The encode size is
		// scaled to about 130000 pixels, while width/height and the rotated pair are scaled to fit
		// 1000x800. For example, 480x800 has gcd 160 and ratio 3:5; multi = floor(sqrt(130000 /
		// 15)) = 93, giving an encode size of 279x465.
		if (width * height > 130000) {
			try {

				int hcf = BigInteger.valueOf(width).gcd(BigInteger.valueOf(height)).intValue();
				int aspectWidth = width / hcf;
				int aspectHeight = height / hcf;

				int multi = (int) Math.sqrt(130000 / (aspectWidth * aspectHeight));
				encWidth = aspectWidth * multi;
				encHeight = aspectHeight * multi;

				final int maxWidth = 1000, maxHeight = 800;

				// Integer division already floors. Continuing the example, min(800/5, 1000/3) =
				// 160 gives 480x800, and min(1000/5, 800/3) = 200 gives a rotated 1000x600.
				multi = (int) Math.min(Math.floor(maxHeight / aspectHeight), Math.floor(maxWidth / aspectWidth));
				width = aspectWidth * multi;
				height = aspectHeight * multi;
				multi = (int) Math.min(Math.floor(maxWidth / aspectHeight), Math.floor(maxHeight / aspectWidth));
				rotatedWidth = aspectHeight * multi;
				rotatedHeight = aspectWidth * multi;

			} catch (Exception ex) {
			}
		}

		// For example, 279x465 becomes 280x466.
		if (isOdd(encWidth)) encWidth++;
		if (isOdd(encHeight)) encHeight++;		

		if (isOdd(width)) width++;
		if (isOdd(height)) height++;
		if (isOdd(rotatedWidth)) rotatedWidth++;
		if (isOdd(rotatedHeight)) rotatedHeight++;

		// Every later config packet carries these four sizes.
		PacketBuilder.setSizes(width, height, rotatedWidth, rotatedHeight);
	}

	
	/**
	 * Two listed devices get format index 1 and one gets 0; any other device uses the value passed
	 * in.
	 */
	public final void setPixelFormatForDevice(DeviceType device, int pixelFormat) {
		if(device.equals(DeviceType.SamsungGalaxy_I9000))
			PixelFormat = 1;
		else if(device.equals(DeviceType.SamsungGalaxy_I9100))
			PixelFormat = 1;
		else if (device.equals(DeviceType.HTCDesire_A8181))
			PixelFormat = 0;
		else
			PixelFormat = pixelFormat;
	}
	
	static {
		// Loads the native library when the class is initialized so that the native start can be
		// called; if the library is missing, this throws UnsatisfiedLinkError.
		System.loadLibrary("videolib");
	}
}
