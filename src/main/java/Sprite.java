import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
* An interface for simple automated objects displayed on the screen.
*
*/

public class Sprite {

	public int flags = 0;
	public int x = 0, y = 0;
			
	public static Random random = new Random();
	public static int colorMask = 0xffffff, shade = 0, tint = 0;
	public static WhackAMoleGame owner = null;

	/**
	* Called by the game engine to update the Sprite's status.
	*/
	
	public void update() {}	

	/**
	* Called by the frame buffer to paint the sprite to the screen.
	*
	* @param g the Graphics to paint with
	*/
	
	public void paint( Graphics g ) {
		paintAt( g, Screen.toScreenX( x ), Screen.toScreenY( y ) );
	}
	
	public void paintAt( Graphics g, int screenX, int screenY ) {
	}
	
	public void paintOverlay( Graphics g ) {
	}
	
	public static int getColorMask() { return colorMask; }
	public static int getShade() { return shade; }
	public static int getTint() { return tint; }
		
	/**
	 * True only if every bit in all is set; all == 0 always yields true.
	 */
	public final boolean hasAllFlags( int all ) {
		if ( ( flags & all ) == all )
			return true;
		return false;
	}
	
	/**
	 * Needs every bit of all set and none of except.
	 */
	public final boolean hasFlagsExcept( int all, int except ) {
		if ( ( flags & all ) == all && ( flags & except ) == 0 )
			return true;
		return false;
	}
	
	public final boolean hasAnyFlag( int anyOne ) {
		if ( ( flags & anyOne ) != 0 )
			return true;
		return false;
	}
	
	public final void setFlag( int flag, boolean set ) {
		if ( set )
			flags |= flag;
		else
			flags &= ~flag;
	}
	
	public final void clearFlags() {
		flags = 0;
	}
	
	/**
	* Notifies the sprite of an event. The default implementation advances the progress bar by the
	* given share.
	*
	* @param event the type of event happening
	* @param value a numeric parameter related to the event
	* @param progress the progress share the event may spend
	*/
	
	public void onEvent( int event, int value, int progress ) {
		Screen.advanceProgress( progress );
	}
	
	/**
	 * Width is in fixed point, so halving it keeps the centre in the same units as x.
	 */
	public final int getCenterX() { return x + ( getWidth() >> 1 ); }
	public final int getCenterY() { return y + ( getHeight() >> 1 ); }
		
	public int getBaseWidth() { return 0; }
	public int getBaseHeight() { return 0; }
	
	public int getHeight() { return toFixed( getBaseHeight() ); }
	public int getWidth() { return toFixed( getBaseWidth() ); }
		
	/**
	 * Values are 24.8 fixed point. toFixed(3) gives 768 and fromFixed(768) gives 3. The shift
	 * floors negative values toward minus infinity.
	 */
	public static final int fromFixed( int fixed ) { return fixed >> 8; }
	public static final int toFixed( int fixed ) { return fixed << 8; }
	
	/**
	* Generates a random integer within the specified interval.
	*
	* @param a the lower bound
	* @param b the higher bound
	* @return a random integer N so that a <= N <= b
	*/
	
	public static final int randomBetween( int a, int b ) {
		return a == b ? a : randomInRange( random.nextInt(), a, b );
	}
	
	/**
	* Converts a random integer (provided by the caller) to an integer within the specified interval.
	*
	* Use this method to convert the return value of <code>random.nextInt()</code> to an integer that is 
	* within a certain interval.
	*
	* @param value the random integer
	* @param a the lower bound
	* @param b the higher bound
	* @return a random integer N so that a <= N <= b
	*/
	
	public static final int randomInRange( int value, int a, int b ) {
		int t;
		// The bounds may come in either order.
		if ( b < a ) { t = b; b = a; a = t; }
		t = value;
		// The sign is dropped before the modulo so the result stays in range. For value -7, a 2
		// and b 4, this gives 7 % 3 + 2 = 3.
		return ( t < 0 ? -t : t ) % ( ( b + 1 ) - a ) + a;
	}	
	
	/**
	* Blends two values (colors) using the alpha channel for alpha blending.
	*
	* @param color1 the first color
	* @param color2 the second color
	* @param alpha the mix value for the two colors
	* @return a color resulting from the blending of the two receiving colors
	*/
	
	public static int blendColor( int color1, int color2, int alpha ) {
		// An alpha of 0x100 gives color1 and 0 gives color2. With 0x80, each channel is the
		// average of the two colors. The top byte of both colors is discarded.
		int value, inv = 0x100 - alpha;		
		value = ( ( ( color1 >>> 16 ) & 0xff ) * alpha ) + ( ( ( color2 >>> 16 ) & 0xff ) * inv );
		value = value >>> 8;
		value = value << 16;
		
		value = value | ( ( ( ( ( color1 >>> 8 ) & 0xff ) * alpha ) + ( ( ( color2 >>> 8 ) & 0xff ) * inv ) ) >>> 8 ) << 8;
		value = value | ( ( ( ( ( color1 ) & 0xff ) * alpha ) + ( ( ( color2 ) & 0xff ) * inv ) ) >>> 8 );
		return value;
		
	}
	
	private static int scale = 256;

	// the divisor is the curve's own result for 256 (computed with a divisor of 256)
	static {
		// scale is still 256 during this call. The curve gives 16384 - 10752 = 5632 for 256, and
		// 5632 / 256 = 22. Afterwards computeScale(256) is 5632 / 22 = 256.
		scale = computeScale( 256 );
	}
	
	/**
	* Applies the ease curve 64*v*v/256 - 42*v*v*v/65536 to a value and divides the result by the scale divisor.
	*
	* @param value the integer value to be converted
	* @return the eased value
	*/
	
	public static int computeScale( int value ) {
		// value * value is computed in int before widening, so results are exact only while the
		// square fits in an int.
		long x = value * value;
		long y = ( ( 64 * x ) >> 8 ) + ( ( ( -42 * value * x ) >> 16 ) );
		x = y / scale;
		return ( int ) x;
	}

	/**
	* Applies the ease curve of computeScale twice in succession, using long arithmetic.
	*
	* @param value the value to be converted
	* @return the twice eased value
	*/
	
	public static int cubicScale( long value ) {
		long x = value;
		int i = 1;
		// The body runs twice, because i is tested before the decrement: 1 then 0.
		do {	
			long y = ( ( 64 * x * x ) >> 8 ) + ( ( ( -42 * x * x * x ) >> 16 ) );
			x = y / scale;
		} while ( i-- > 0 );
		
		return ( int ) x;
	}

	public static byte[] packBits( int[] arr ) {
		// One bit per entry, with the lowest bit first. There is always one extra byte, so 8
		// entries take 2 bytes.
		byte[] r = new byte[arr.length / 8 + 1];
		for ( int c = 0; c < arr.length; ++c )
			if ( arr[c] != 0 )
				r[c / 8] |= 1 << ( c % 8 );
		return r;
	}
	
	/**
	 * An entry counts only when all three color channels exceed 0xf0. The alpha byte is ignored.
	 */
	public static byte[] packWhiteBits( int[] arr ) {
		byte[] r = new byte[arr.length / 8 + 1];
		for ( int c = 0; c < arr.length; ++c )
			if ( ( ( arr[c] >> 16 ) & 0xff  ) > 0xf0 && ( ( arr[c] >> 8 ) & 0xff  ) > 0xf0 &&
				( ( arr[c] ) & 0xff  ) > 0xf0 )
				r[c / 8] |= 1 << ( c % 8 );
		return r;
	}

	/**
	 * Holds 128 steps per full turn, scaled so that 1.0 equals 256.
	 */
	public static final int[] sineTable = {
		0, 12, 25,  37,  50,  62,  74,  86,  98, 109, 121, 132,
			142, 153, 163, 172, 181, 190, 198, 206, 213, 220, 226, 232,
			237, 241, 245, 249, 252, 254, 255, 256, 256, 256, 255, 254,
			252, 249, 245, 241, 237, 232, 226, 220, 213, 206, 198, 190,
			181, 172, 163, 153, 142, 132, 121, 109,  98,  86,  74,  62,
			50,  37,  25,  12, 0, -12, -25, -37, -50, -62, -74, -86,
			-98,-109,-121,-132, -142,-153,-163,-172, -181,-190,-198,-206,
			-213,-220,-226,-232, -237,-241,-245,-249, -252,-254,-255,-256,
			-256,-256,-255,-254, -252,-249,-245,-241, -237,-232,-226,-220,
			-213,-206,-198,-190, -181,-172,-163,-153, -142,-132,-121,-109,
			-98, -86, -74, -62, -50, -37, -25, -12
	};

	public static int sinFixed( int degrees ) { 
		// Degrees map to 128 steps, so 90 becomes index 32, which holds 256. A negative angle
		// counts back from the end of the table: -90 reads index 96, which holds -256.
		return sineTable[( ( degrees * 128 / 360 ) % 128 + 128 ) % 128]; 
	}

	public static int cosFixed( int degrees ) { 
		// Adding 32 steps shifts the lookup a quarter turn, so cosFixed(0) reads index 32, which
		// holds 256.
		return sineTable[( ( degrees * 128 / 360 + 32 ) % 128 + 128 ) % 128]; 
	}


}
