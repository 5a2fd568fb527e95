package generic;

/**
 * Helpers in 16.16 fixed point, where 65536 is 1.0 and 98304 is 1.5.
 */
public abstract class MathExt
{
	// 16.16 fixed-point constants
	private static final int FONE_F = 65536;
	/**
	 * Each angle constant is its value times 65536, e.g. PI is about 3.14159 * 65536 = 205887.
	 */
	private static final int PI_F = 205887;
	private static final int TWO_PI_F = 411775;
	private static final int PI_OVER_TWO_FPOINT = 102944;

	private MathExt() {}		// no instantiation
	
	public static final int sign(int i)
	{
		return i > 0 ? 1 : i < 0 ? -1 : 0;
	}

	public static final int clip(int val, int min, int max)
	{
		return Math.max(min, Math.min(max, val));
	}

	/** This function multiplies two 16.16 fixed-point numbers and returns the result
		If some or both of the arguments given are not 16.16 fixed point numbers (eg. int) the result will be undefined. */
	public static final int Fmul(int a, int b)
	{
		// The raw product carries 32 fraction bits. 1.5 * 2.0 = 98304 * 131072 = 12884901888, and
		// >> 16 gives 196608, which is 3.0.
		return (int)(((long)a * ((long)b)) >> 16L);	// be careful to keep the result as a long here!  it's important!
	}

	/**
	 * This function divides one 16.16 fixed-point number by another and returns the result.
	 * If some or both of the arguments given are not 16.16 fixed point numbers (eg. int) the result will be undefined.
	 */
	public static final int Fdiv(int numerator, int denominator)
	{
		// Shifting in a long keeps 16 fraction bits in the quotient: 1.0 / 2.0 = (65536 << 16) /
		// 131072 = 32768, which is 0.5. A zero denominator throws ArithmeticException.
		return (int)(((long)numerator << 16L) / denominator);
	}

	/**
	 * This function provides the magnitude of a 2D vector.
	 * Takes two 16.16 fixed-point numbers and returns one.
	 * If some or both of the arguments given are not 16.16 fixed point numbers (eg. int) the result will be undefined.
	 */
	public static final int Fmag2(int x, int y)
	{
		// x² + y² is summed in a long and scaled back to 16.16 before Fsqrt. The int cast keeps
		// only squared lengths below 32768.0.
		return Fsqrt((int)((((long)x) * ((long)x) + ((long)y) * ((long)y)) >> 16L));
	}

	/** returns a 16.16 F point number that has been normalised to sit between Float values PI and -PI (inclusive)
	 * assumes non-normalised angle was between -3PI and 3PI */
	public static final int normaliseAngleRadiansF(int fAngleRads)
	{
		// Math.max forces at least one full turn off. 4.0 rad (262144) / 411775 is 0, so one turn
		// is taken, giving -149631 (about -2.28).
		if(fAngleRads > PI_F)
			fAngleRads -= Math.max(1, fAngleRads/TWO_PI_F) * TWO_PI_F;
		else if(fAngleRads < -PI_F)
			fAngleRads += Math.max(1, (-fAngleRads)/TWO_PI_F) * TWO_PI_F;
		
		return fAngleRads;
	}

	/** calculate a Cos represented in 16.16 F point format! (slow but accurate) */
	public static final int Fcos( int fAngle )
	{
		// scale |fAngle| into quarter turns (20861 = 2/PI) and keep it within one full turn
	    int temp = Fmul( ( fAngle * (( fAngle >= 0 ) ? 1 : (-1)) ) << 1, 20861 ) & 0x3FFFF;

	    // quadrant of the angle, and the position within that quadrant
		int quadrant = ( ( temp  >> 16 ) & 3 );
	    temp = temp & 0xFFFF ;

		int multiplier = 1 ;

	    // Odd quadrants measure back from the next quarter turn. Quadrants 1 and 2 give a negative
	    // result, and quadrant 3 negates twice and stays positive.
	    if( (quadrant & 1) != 0 )
		{
			multiplier = -multiplier;
			temp = (0xFFFF+1) - temp ;
		}

		if( (quadrant & 2) != 0 )
		{
	    	multiplier = -multiplier;
		}
	    // Turns the fraction of a quarter turn into radians, 0 to PI/2.
	    temp = Fmul( temp, PI_F ) >> 1 ;

    // At this point temp should be between 0 and PI/2.

		// taylor series terms, all scaled by 4 to keep precision
		final int t2 = Fmul( temp , temp );
		final int term2 = t2 << 1;							/*  4 * t^2/2 */
		final int term4 = Fmul( Fmul( t2 , term2 ) , 5461 );	/*  4 * t^4/(4*3*2) */
		final int term6 = Fmul( Fmul( t2 , term4 ) , 2185 );	/*  4 * t^6/(6*5*4*3*2) */
		final int term8 = Fmul( Fmul( t2 , term6 ) , 1170 );	/*  4 * t^8/(8*7*6*5*4*3*2) */

		temp =
			(0x40000 /*4.f_16_16*/)
			- term2
			+ term4
			- term6
			+ term8;

		return ( temp * multiplier ) >> 2;	// remove the scale of 4
	}

	// returns the lowest angle (0 - PI) where cos(fAngleRads) >= fCosine
	// Fcos(Facos(fCosine)) = fCosine, as long as -1 <= fCosine <= 1
	/** return angle in rads */
	public static final int Facos(int softCosine)
	{
		// special cases allow early-outs
		if(softCosine <= -FONE_F)
		{
			return PI_F;	// cos = -1
		}
		else if(FONE_F - 1 + softCosine < Facos_neg_percalc.length)
		{
			// Covers the five cosines -65535 to -65531. Index 0 is the one nearest -1, and the
			// positive table mirrors this for 65535 down to 65531.
			return Facos_neg_percalc[FONE_F - 1 + softCosine];
		}
		else
			if(softCosine >= FONE_F)	// cos = 1
		{
			return 0;
		}
		else if(FONE_F - 1 - softCosine < Facos_pos_percalc.length)
		{
			return Facos_pos_percalc[FONE_F - 1 - softCosine];
		}

		// fc2 is x² with 32 fraction bits. At that scale 1l << 32 is 1.0, and adding 1 << 15
		// rounds when shifting back to 16.16.
		final long fc2 = (((long)softCosine) * ((long)softCosine));

		// for large |x|, use acos(x) = PI/2 -/+ acos(sqrt(1 - x^2)), where the series below stays accurate
		if(softCosine > 46661)
			return PI_OVER_TWO_FPOINT - Facos(Fsqrt((int)(((1l << 32l) - fc2 + (1l << 15l)) >> 16l)));
		else if(softCosine < -46661)
			return PI_OVER_TWO_FPOINT + Facos(Fsqrt((int)(((1l << 32l) - fc2 + (1l << 15l)) >> 16l)));

		// now we know |x| is below about 0.71, so fc2 can be rounded into 16.16
		final int fc2hi = (int)((fc2 + (1l << 15L)) >> 16L);
		// 10923, 4915 and 2926 below are 1/6, 3/40 and 15/336 in 16.16.
		final int fc3 = Fmul(softCosine, fc2hi);
		final int fc5 = Fmul(fc3, fc2hi);
		// acos(x) = PI/2 - asin(x), with asin(x) = x + x^3/6 + 3x^5/40 + 15x^7/336
		return PI_OVER_TWO_FPOINT + (-softCosine - Fmul(10923, fc3) - Fmul(4915, fc5) - Fmul(2926, Fmul(fc5, fc2hi)));
	}

	public static final int Fsin( int fAngle )
	{
		// sin(a) = cos(a - PI/2).
		return Fcos( fAngle - PI_OVER_TWO_FPOINT );
	}

	// returns the angle of the vector (x, y) in rads, between -PI and PI
	public static final int Fatan2(int y, int x)
	{
		// Axis cases return directly and never divide by the magnitude. (0, 0) gives 0.
		if(y == 0)
		{
			if(x < 0)
				return PI_F;
			return 0;
		}
		if(x == 0)
		{
			if(y < 0)
				return -PI_OVER_TWO_FPOINT;
			return PI_OVER_TWO_FPOINT;
		}

		final int mag = Fmag2(y, x);
		final int absX = x < 0 ? -x : x;
		// Facos of |x| / length gives the first-quadrant angle, between 0 and PI/2.
		int angle = Facos(mag > 0 ? Fdiv(absX, mag) : absX);

		// move the first-quadrant angle into the right quadrant
		if(y < 0 && x < 0)
			angle -= PI_F;
		else if(y < 0 && x > 0)
			angle = -angle;
		else if(y > 0 && x < 0)
			angle = PI_F - angle;

		return angle;
	}

	/*
	 * lookup table of the square roots of the smallest 16.16 fixed point values (0 to 47), i.e. 256 * sqrt(x)
	 */
	private static final int Fsqrt_smallest_precalced[] = {0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755};
	/* number of items in it */
	private static final int FSQRT_NUM_PRECALCED = Fsqrt_smallest_precalced.length;
	/* if passed in val is < this value, we scale up by 4 */
	private static final int FSQRT_LOWER_SCALE_LIMIT = Fsqrt_smallest_precalced[FSQRT_NUM_PRECALCED - 1];

	// assumes fx is 16.16 F point
	// returns the +ve square root
	public static final int Fsqrt(int fx)
	{
		if(fx < 0)
			return 0;
		// Inputs 0 to 47 are read straight from the table.
		if(fx < FSQRT_NUM_PRECALCED)
		{
			return Fsqrt_smallest_precalced[fx];
		}
		else
		{
			int propfx = fx;							// number to make the estimate from.  small and large values are scaled by 4 first
			// Scaling the input by 4 scales its root by exactly 2, which is undone after the
			// search.
			if(fx < FSQRT_LOWER_SCALE_LIMIT)
				propfx <<= 2;	// multiply propfx by 4
			else if(fx > 64<<16)
				propfx >>= 2;	// divide propfx by 4

			int b;
			// Inputs within about 0.5% of 1.0 use (1 + x) / 2 and skip the search.
			if(propfx > 65200 && propfx < 65800)
			{
				// close to 1, so sqrt(x) is about (1 + x) / 2
				b = (propfx + FONE_F) >> 1;	// >> 1 = /2
			}
			else
			{
				// do binary search between prop1 and prop2
				int prop2 = (propfx>>3) + (2<<16);	// >> 3 = /8

				// cap the upper bound
				if(prop2 > 128<<16)
				{
					prop2 = 128<<16;
				}

				int prop1 = FSQRT_LOWER_SCALE_LIMIT;
				b = (prop2 + prop1) >> 1;
				// Thirteen halvings of the bracket. For 4.0 (262144) the range 1755 to 163840
				// narrows to about 20 units, ending near 131072 (2.0).
				for(int i = 0; i < 13; i++)
				{
					if(Fmul(b, b) > propfx)
						prop2 = b;
					else
						prop1 = b;
					b = (prop2 + prop1) >> 1;
				}
			}

			// undo the initial scaling
			if(fx < FSQRT_LOWER_SCALE_LIMIT)
				b >>= 1;
			else if(fx > 64<<16)
				b <<= 1;

			return b;
		}
	}


	// smooth (cubic) interpolating function
	// used for interpolating between inA, where smoothFn(inA)=0, and inB, where smoothFn(inB)=1
	// inA and inB are assumed to be 16.16 fixed point
	public static final int smoothstepF(int inA, int inB, int intValue)
	{
		// If inA == inB, every value takes one of these returns, so Fdiv never sees a zero range.
		if(intValue < inA)
			return 0;
		else if(intValue >= inB)
			return FONE_F;

		final int x = Fdiv(intValue - inA, inB - inA);
		final int x2 = Fmul(x, x);
		final int x3 = Fmul(x2, x);
		// 3x² - 2x³. At x = 0.5 this gives 0.75 - 0.25 = 0.5 (32768).
		return (3*x2) - (2*x3);
	}

	private static int[] s_temp2DVec1 = new int[2];

	// precalculated Facos results for cosines just above -1 and just below 1
	private static final int[] Facos_neg_percalc = {205525, 205375, 205260, 205163, 205077};
	private static final int[] Facos_pos_percalc = {362, 512, 627, 724, 809};
}
