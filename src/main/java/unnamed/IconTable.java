/*
 * Holds two parallel static tables: the name at each index of iconNames pairs with the row at the
 * same index in iconSizes, whose two numbers repeat the size written in that name's suffix.
 */
package unnamed;

public final class IconTable
{
	public static String[] iconNames =
	{
		"m_fbicon4_160x160", "m_fbicon3_100x100",
		"m_tqpbut4_32x32", "m_fbicon2_70x70",
		"m_tqpbut3_24x24", "m_tqplogo4_121x38",
		"m_tqplogo3_90x29", "m_fbicon1_50x50",
		"m_tqpbut2_17x17", "m_tqpbut1_14x14",
		"m_tqplogo2_67x21", "m_tqpscroll4_20x20",
		"m_tqplogo1_49x16", "m_tqpscroll3_15x15",
		"m_tqpscroll2_10x10", "m_tqpscroll1_7x7",
		"m_tqpslider4_7x8", "m_tqpslider3_5x5",
		"m_tqpslider2_5x5", "m_tqpslider1_3x3"
	};
	
	/**
	 * Rows follow iconNames order, for example index 5 "m_tqplogo4_121x38" pairs with {121, 38},
	 * so adding or moving an entry in one array needs the same change in the other.
	 */
	public static int[][] iconSizes = 
	{
		{
			160, 160
		}
		, 
		{
			100, 100
		}
		, 
		{
			32, 32
		}
		, 
		{
			70, 70
		}
		, 
		{
			24, 24
		}
		, 
		{
			121, 38
		}
		, 
		{
			90, 29
		}
		, 
		{
			50, 50
		}
		, 
		{
			17, 17
		}
		, 
		{
			14, 14
		}
		, 
		{
			67, 21
		}
		, 
		{
			20, 20
		}
		, 
		{
			49, 16
		}
		, 
		{
			15, 15
		}
		, 
		{
			10, 10
		}
		, 
		{
			7, 7
		}
		, 
		{
			7, 8
		}
		, 
		{
			5, 5
		}
		, 
		{
			5, 5
		}
		, 
		{
			3, 3
		}
	};
}
