/*
 * Turns image files on disk into Bitmaps and reads their dimensions. readFileBytes and readBounds
 * each load the whole file into memory and overwrite its first two bytes with the start of a PNG
 * or JPEG signature before BitmapFactory sees it; decodeFile chains readFileBytes into
 * decodeBytes. The bytes pass between steps through the data field, and the RGB_565 options object
 * is shared as well: decodeBytes sets its sample size, and readBounds switches it to bounds-only
 * mode and back before returning that same object.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvavo.magclonerreader.util.TraceLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapDecoder {

	/**
	 * Files are copied in 4096-byte reads (1024 * 4).
	 */
	private static final int BUFFER_SIZE = 1024 * 4;
	
	private byte[] data;
	
	/**
	 * JPEGs decode to 16-bit RGB_565, half the memory of ARGB_8888 but with no alpha channel, so
	 * PNGs use argbOptions to keep transparency.
	 */
	private BitmapFactory.Options rgb565Options = new BitmapFactory.Options();
	private BitmapFactory.Options argbOptions;
	
	public BitmapDecoder() {
		super();
		
		rgb565Options.inPreferredConfig = Bitmap.Config.RGB_565;
		rgb565Options.inPurgeable = true;
		rgb565Options.inInputShareable=true;
		
		argbOptions = new BitmapFactory.Options();
		argbOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
	}

	private static final int END_OF_STREAM = -1;
	
	public Bitmap decodeFile(File photoToDecode, int sampleSize){
		
		Bitmap bitmap = null;
		// Missing or zero-length files return null before any read.
		if(photoToDecode.exists()==false||photoToDecode.length()==0){
			return null;
		}else{
			// Any error here, including OutOfMemoryError, leaves the result null.
			try{
				data = readFileBytes(photoToDecode);
				bitmap = decodeBytes(sampleSize, data);
				
				//free memory
				data=null;
			} catch(OutOfMemoryError e){
				
			}
			catch(NullPointerException e){
				
			}
			catch(Exception e){
				
			}
			return bitmap;
		}
	}
	
	public byte[] readFileBytes(File photoToDecode){

		FileInputStream in = null;
		BufferedOutputStream out = null;
		
		try {

			in = new FileInputStream(photoToDecode);
			
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream);

			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((END_OF_STREAM != (n = in.read(buffer)))) {
				out.write(buffer, 0, n);
			}

			out.flush();
			out.close();
			// A file shorter than 4 bytes makes the index check below throw; the exception is
			// caught and the array comes back unmodified.
			data = dataStream.toByteArray();
			
			
			// Bytes 2 and 3 equal to 0x4E 0x47 ('N', 'G') match the PNG signature, so bytes 0 and
			// 1 become 0x89 'P' (0x89 is -119 as a signed byte); any other file gets the JPEG
			// start marker 0xFF 0xD8, written as -1 and -40.
			if(data[2]==0x4E&&data[3]==0x47){
				//FOUND PNG
				//Set Header to PNG
				data[0] = -119; // hex string 89
				data[1] = 0x50;
				
			}else{
				//SET HEADER TO JPG
				data[0] = -1; // hex ffd8
				data[1] = -40;
			}
		}catch(IOException e){
			TraceLog.error("Decode Failed","Could not load Bitmap from: "+photoToDecode.getAbsolutePath());
		}catch(OutOfMemoryError e){
			
		}
		catch(NullPointerException e){
			
		}
		catch(Exception e){
			
		}
		finally{
			try{
				if(in!=null)
					in.close();
				
				if(out!=null)
				out.close();
			}catch(OutOfMemoryError e){
				
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
				
		return data;
	}
	
	public Bitmap decodeBytes(int sampleSize, byte[] data){
		
		Bitmap returnBitmap = null;
		
		if(data.length<1){
			return null;
		}
		// The sample size only affects JPEGs: 4 turns a 2000x1600 JPEG into 500x400, while PNGs
		// always decode at full size.
		rgb565Options.inSampleSize = sampleSize;
		
		if(data[2]==0x4E&&data[3]==0x47){
			//FOUND PNG
			//Set Header to PNG
			data[0] = -119; // hex string 89
			data[1] = 0x50;
			
			//decode PNG
			returnBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,argbOptions);
		}else{
			data[0] = -1; // hex ffd8
			data[1] = -40;
			
			//decode JPG
			returnBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,rgb565Options);
		}
				
		return returnBitmap;
		
	}
	
	
	/**
	 * Returns this decoder's own rgb565Options, not a copy, with outWidth and outHeight filled in,
	 * so a later decodeBytes call on the same decoder changes its inSampleSize.
	 */
	public BitmapFactory.Options readBounds(File photoToDecode, int inSampleSize){
		
		FileInputStream in=null;
		BufferedOutputStream out=null;
		if(photoToDecode.exists()==false||photoToDecode.length()==0){
			return null;
		}else{
			
			try {

				in = new FileInputStream(photoToDecode);
				
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream);

				byte[] buffer = new byte[BUFFER_SIZE];
				int n;
				while ((END_OF_STREAM != (n = in.read(buffer)))) {
					out.write(buffer, 0, n);
				}

				out.flush();
				out.close();
				data = dataStream.toByteArray();
				
				
				if(data.length<1){
					return null;
				}
				
				// No signature check is made here: the JPEG marker goes in first, and the PNG one
				// only if that attempt fails.
				data[0] = -1; // hex ffd8
				data[1] = -40;
				
				
				rgb565Options.inSampleSize=inSampleSize;
				
				// In bounds-only mode BitmapFactory fills outWidth and outHeight without
				// allocating pixels.
				rgb565Options.inJustDecodeBounds=true;
				BitmapFactory.decodeByteArray(data, 0, data.length,rgb565Options);
				
				// bounds not readable as JPG, retry with a PNG header
				if(rgb565Options.outHeight==-1){
					
					data[0] = -119; // hex string 89
					data[1] = 0x50;
					
					BitmapFactory.decodeByteArray(data, 0, data.length,rgb565Options);
					
				}
				// the shared options decode whole images again
				rgb565Options.inJustDecodeBounds=false;
				
				//free memory
				data=null;
				
			}catch(IOException e){
				TraceLog.error("Download Failed","Could not load Bitmap from: "+photoToDecode.getAbsolutePath());
			}catch(OutOfMemoryError e){
				
			}
			finally{
				
				try{
                    in.close();
                    out.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			return rgb565Options;
		}
	}
	
}
