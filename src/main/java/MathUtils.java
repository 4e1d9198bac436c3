/*
 * Static helpers: bounded random numbers, integer trigonometry from a 91-entry table, array resize
 * and splice, tests on rectangles held as four-int arrays, resource and image loading, and
 * record-store saves. Resources are loaded through M.instance, so constructorMainApp must run
 * first. decodeImage and copyChunk rebuild a complete PNG in memory before Image.createImage sees
 * it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MathUtils
{
	private static final Random random = new Random();
	
	public static final short [] sineTable = {
		10000, 9998, 9994, 9986, 9976, 9962, 9945, 9925, 9903, 9877,
		9848, 9816, 9781, 9744, 9703, 9659, 9613, 9563, 9511, 9455,
		9397, 9336, 9272, 9205, 9135, 9063, 8988, 8910, 8829, 8746,
		8660, 8572, 8480, 8387, 8290, 8192, 8090, 7986, 7880, 7771, 
		7660, 7547, 7431, 7314, 7193, 7071, 6947, 6820, 6691, 6561, 
		6428, 6293, 6157, 6018, 5878, 5736, 5592, 5446, 5299, 5150, 
		5000, 4848, 4695, 4540, 4384, 4226, 4067, 3907, 3746, 3584, 
		3420, 3256, 3090, 2924, 2756, 2588, 2419, 2250, 2079, 1908,
		1736, 1564, 1392, 1219, 1045, 872, 698, 523, 349, 175, 0
	};
	
	public static int randomUpTo(int max)
	{
		if(max <= 0)
			return 0;
		// Masking the sign bit keeps the remainder non-negative, so the result is 0..max
		// inclusive; for max 5 it is taken modulo 6.
		return (random.nextInt() & 0x7fffffff) % (max + 1);
	}
	
	public static DataInputStream openResource(String name)
	{
		return new DataInputStream(M.instance.getClass().getResourceAsStream("/" + name));
	}
	
	public static byte [] readBytes(DataInputStream is, int n) throws Exception
	{
		byte [] array = new byte[n];
		is.readFully(array);
		return array;
	}
	
	public static short [] readUnsignedBytes(DataInputStream is, int n) throws Exception
	{
		short [] array = new short[n];
		for(int i = 0; i < array.length; i++)
			array[i] = (short)is.readUnsignedByte();
		return array;
	}
		
	public static short [] readShorts(DataInputStream is, int n) throws Exception
	{
		short [] array;
		// A zero count yields null rather than an empty array, so callers must null-check.
		if(n == 0)
			return null;
		array = new short[n];
		for(int i = 0; i < n; i++)
			array[i] = is.readShort();		
		return array;
	}
	
	public  static int min(int a, int b)
	{
		if(a < b)
			return a;
		else
			return b;
	}

	public static int max(int a, int b)
	{
		if(a > b)
			return a;
		else
			return b;
	}
	
	public static int abs(int a)
	{
		if(a > 0)
			return a;
		else
			return -a;
	}
	
	public static short toUnsignedByte(int a)
	{
		// Maps a signed byte back to 0..255, so -1 becomes 255 and -128 becomes 128.
		if(a >= 0)
			return (short)a;
		else
			return (short)(256 + a);
	}
	
	public static int toUnsignedShort(int a)
	{
		if(a >= 0)
			return a;
		else
			return 65536 + a;
	}
	
	public static final short normalizeDegrees(int a)
	{
		// Only one 360 correction is applied and 360 itself is kept, so -30 gives 330 and 400
		// gives 40; input outside -360..720 stays out of range.
		if(a < 0)
			return (short)(a + 360);
		else if(a > 360)
			return (short)(a - 360);
		else
			return (short)a;
	}
	
	public static int sin(int a)
	    {
	      // Angles must be 0..360 or the index leaves the table; each branch folds its quadrant
	      // into index 0..90 and sets the sign, so 120 reads index 60 negated and 300 reads index
	      // 60 positive.
	      if ((a >= 90) && (a <= 180)) {
	        return -sineTable[(90 - (a - 90))];
	      }
	      if ((a >= 180) && (a <= 270)) {
	        return -sineTable[(a - 180)];
	      }
	      if ((a >= 270) && (a <= 360)) {
	        return sineTable[(90 - (a - 270))];
	      }
	      return sineTable[a];
	    }

	    public static int cos(int a)
	    {
	      // Same folding as sin with the index reflected: 120 reads index 30, and 200 reads index
	      // 70 negated.
	      if ((a >= 90) && (a <= 180)) {
	        return sineTable[(90 - (90 - (a - 90)))];
	      }
	      if ((a >= 180) && (a <= 270)) {
	        return -sineTable[(90 - (a - 180))];
	      }
	      if ((a >= 270) && (a <= 360)) {
	        return -sineTable[(90 - (90 - (a - 270)))];
	      }
	      return sineTable[(90 - a)];
	    }
	
	public static byte [] resizeArray(byte [] oldArray, int newSize)
	{
		// A negative size returns the same array; otherwise the copy is truncated to newSize or
		// padded with zeros.
		if (newSize < 0) return oldArray;
		byte[] newArray = new byte[newSize];
		System.arraycopy(oldArray, 0, newArray, 0, oldArray.length > newSize ? newSize : oldArray.length);
		return newArray;
	}			
	
	public static short [] resizeArray(short [] oldArray, int newSize)
	{
		if (newSize < 0) return oldArray;
		short[] newArray = new short[newSize];
		System.arraycopy(oldArray, 0, newArray, 0, oldArray.length > newSize ? newSize : oldArray.length);
		return newArray;
	}
	
	private static int [] resizeArray(int [] oldArray, int newSize)
	{
		if (newSize < 0) return oldArray;
		int[] newArray = new int[newSize];
		System.arraycopy(oldArray, 0, newArray, 0, oldArray.length > newSize ? newSize : oldArray.length);
		return newArray;
	}
	
	public static byte [] replaceRange(byte [] oldArray, byte [] replacement, int offset, int length)
	{
		int newLength = replacement.length;
		// Resizing first keeps the prefix before offset in place, then the two copies write the
		// replacement and shift the tail: a 10-element array with offset 2, length 3 and a
		// 5-element replacement becomes 12 elements, with old indexes 5..9 landing at 7..11.
		byte [] newArray = MathUtils.resizeArray(oldArray, oldArray.length - length + newLength);
		System.arraycopy(replacement, 0, newArray, offset, newLength);
		System.arraycopy(oldArray, offset + length, newArray, offset + newLength, oldArray.length - (offset + length));
		return newArray;
	}
	
	public static short [] replaceRange(short [] oldArray, short [] replacement, int offset, int length)
	{
		int newLength = replacement.length;
		short [] newArray = MathUtils.resizeArray(oldArray, oldArray.length - length + newLength);
		System.arraycopy(replacement, 0, newArray, offset, newLength);
		System.arraycopy(oldArray, offset + length, newArray, offset + newLength, oldArray.length - (offset + length));
		return newArray;
	}
	
	public static int [] replaceRange(int [] oldArray, int [] replacement, int offset, int length)
	{
		int newLength = replacement.length;
		int [] newArray = MathUtils.resizeArray(oldArray, oldArray.length - length + newLength);
		System.arraycopy(replacement, 0, newArray, offset, newLength);
		System.arraycopy(oldArray, offset + length, newArray, offset + newLength, oldArray.length - (offset + length));
		return newArray;
	}
	
	public static byte [] copyRange(byte [] source, int index, int length)
	{
		byte [] tmp = new byte[length];
		System.arraycopy(source, index, tmp, 0, tmp.length);
		return tmp;
	}
	
	public static Image loadImage(String name)
	{
		Image img = null;
		DataInputStream png = null;
		// Any failure leaves img null; png stays null if openResource threw, and the close below
		// swallows that.
		try {
			img = decodeImage(png = MathUtils.openResource(name));
		} catch (Exception ex) {}
		try {
			png.close();
		} catch (Exception ex) {}
		return img;
	}

	// Writes one PNG chunk: length, type, then the stored payload and CRC
	private static void copyChunk(DataInputStream pngStream, DataOutputStream bytesStream, int chunkType) throws Exception
	{
		short length;
		
		// A stored length of -1 marks the chunk as absent, and nothing is written for it.
		if((length = pngStream.readShort()) == -1)
			return;
		// Four bytes beyond the payload are read so the CRC is passed through unchanged, while the
		// 16-bit stored length is widened to the 4-byte length field.
		byte [] data = new byte[length + 4];
		pngStream.readFully(data);
		bytesStream.writeInt(length);
		bytesStream.writeInt(chunkType);
		bytesStream.write(data);
	}

	// Rebuilds a full PNG file (signature, IHDR, PLTE, tRNS, IDAT, IEND) from the stripped resource
	private static Image decodeImage(DataInputStream png) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x89504E47);
		out.writeInt(0x0D0A1A0A);
		copyChunk(png, out, 0x49484452);
		copyChunk(png, out, 0x504C5445);
		copyChunk(png, out, 0x74524E53);
		copyChunk(png, out, 0x49444154);
		// IEND has no payload, so it is written as a zero length, its type and a fixed CRC.
		out.writeInt(0);
		out.writeInt(0x49454E44);
		out.writeInt(0xAE426082);
		byte [] data = bytes.toByteArray();
		System.gc();
		return Image.createImage(data, 0, data.length);
	}
					
	public static boolean intersects(int [] a, int [] b)
	{
		// Rectangles are {left, top, right, bottom}. Comparisons are strict, so {0,0,10,10} and
		// {10,0,20,10}, which share an edge, give minX 10 and maxX 10 and do not intersect.
		int minX = MathUtils.min(a[2], b[2]);
		int maxX = MathUtils.max(a[0], b[0]);
		int minY = MathUtils.min(a[3], b[3]);
		int maxY = MathUtils.max(a[1], b[1]);
		return (minX > maxX && minY > maxY);
	}
	
	public static boolean containsPoint(int [] a, int x, int y)
	{
		if(x >= a[0] && x <= a[2] && y >= a[1] && y <= a[3])
			return true;
		else
			return false;
	}
					
	public static int [] intersection(int [] a, int [] b)
	{
		// Returns null when the rectangles only touch or lie apart.
		if(intersects(a, b))
		{
			return new int[]
			{
				max(a[0], b[0]), 
				max(a[1], b[1]), 
				min(a[2], b[2]), 
				min(a[3], b[3]) 
			};
		}
		else
			return null;
	}
	
	public static void openUrlAndExit() {
		try
        {     
        	// The sleep runs before destroyApp, which in M runs destroyMainApp; any exception,
        	// such as platformRequest rejecting the URL, ends the call silently.
        	M.instance.platformRequest(M.siteUrl);
            Thread.sleep(500); 
            M.instance.destroyApp(true);
        }
        catch (Exception e)
        {
        }		
	}
	
	public static boolean recordStoreExists(String rsName)
	{
		try
		{
			// Opening with create set to false throws when the store is absent, and the catch
			// turns that into false.
			RecordStore rs = RecordStore.openRecordStore(rsName, false);
			rs.closeRecordStore();
			return true;
		}
		catch(Exception e)
		{}
		return false;
	}
	
	public static boolean saveToRecordStore(ByteArrayOutputStream bytes, String rsName)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(rsName, true);
			try
			{
				byte [] data = bytes.toByteArray();
				// Record 1 is overwritten when it exists; in a new or empty store setRecord
				// throws, and addRecord creates the record instead.
				rs.setRecord(1, data, 0, data.length);
			}
			catch(Exception e)
			{
				rs.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
			rs.closeRecordStore();
			return true;
		}
		catch(Exception e)
		{
			try
			{
				// rs is null when openRecordStore failed; the resulting exception is swallowed and
				// false is returned.
				rs.closeRecordStore();
			}
			catch(Exception e2)
			{}
		}
		return false;
	}	
}
