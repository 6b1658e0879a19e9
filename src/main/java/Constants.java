/**
 * Holds the shared constant values: record store name and size, splash delay, softkey codes,
 * screen state codes, colours, layout sizes, image slot indices and text resource ids.
 */
public interface Constants {

	/** RecordStore */
	public static final String RECORD_STORE_NAME = "Pixar_Selection_V1";
	public static final int RECORD_STORE_SIZE = 1024;

	public static final int SPLASH_DELAY = 3 * 1000;
	
	/** softkeys */
	public static final int SOFTKEY_LEFT  = -6;
	/**
	 * Both softkey codes are negative, so they cannot match the positive codes that Canvas uses
	 * for its standard keypad keys.
	 */
	public static final int SOFTKEY_RIGHT = -7;
	
	
	/** status list */
	public static final int ST_LOAD					= 0;
	public static final int ST_SPLASH				= 1;
	public static final int ST_LANGUAGE_SELECT		= 2;
	public static final int ST_MENU					= 3;
	public static final int ST_MORE_GAMES			= 4;
	public static final int ST_ABOUT				= 5;
	public static final int ST_EXITQ				= 6;
	/**
	 * The exit, launch and empty states use 100, 200 and 300, well apart from the contiguous
	 * screen states 0 to 6.
	 */
	public static final int ST_EXIT					= 100;
	public static final int ST_LAUNCH_GAME			= 200;
	public static final int ST_EMPTY				= 300;


	
	/** color list */
	public static final int COL_WHITE				= 0xFFFFFF;
	/**
	 * Colours are packed as 0xRRGGBB with no alpha byte.
	 */
	public static final int COL_BLACK				= 0x000000;
	
	
	/** size */
	public static final int SOFTKEY_BOX_W			= 30;
	public static final int SOFTKEY_BOX_H			= 12;
	
	
	/** offset */
	public static final int TEXT_OFFSET_X			= 8;
	public static final int TEXT_OFFSET_Y			= 8;
	
	
	/** Image Index List */
	public static final int IMAGE_LOGO				= 0;
	public static final int IMAGE_PIXAR_LOGO		= 1;
	public static final int IMAGE_BOX_LT			= 2;
	public static final int IMAGE_BOX_RT			= 3;
	public static final int IMAGE_BOX_LB			= 4;
	public static final int IMAGE_BOX_RB			= 5;
	public static final int IMAGE_UP_ARROW_ACTIVATE	= 6;
	public static final int IMAGE_UP_ARROW_DEACTIVATE= 7;
	public static final int IMAGE_DOWN_ARROW_ACTIVATE= 8;
	public static final int IMAGE_DOWN_ARROW_DEACTIVATE	= 9;
	public static final int IMAGE_LEFT_ARROW		= 10;
	public static final int IMAGE_RIGHT_ARROW		= 11;
	public static final int IMAGE_SOFTKEY_OK		= 12;
	public static final int IMAGE_SOFTKEY_EXIT		= 13;
	public static final int IMAGE_SOFTKEY_BACK		= 14;
	/**
	 * One past the highest image index, 14, so an array of this length has a slot for every image
	 * constant above.
	 */
	public static final int	MAX_IMAGE				= 15;
	
	
	
	/** Resource ids */
	public static final int TEXT_MENU_ABOUT			= 0;
	public static final int TEXT_MENU_MORE_GAMES	= 1;
	/**
	 * Unlike the menu ids 0 and 1, these ids come in runs of adjacent values: 0xFFFF and 0x10000,
	 * then 0x1FFFE to 0x20000, then 0x2FFFD and 0x2FFFE.
	 */
	public static final int TEXT_NAME_CARS			= 0xFFFF;
	public static final int TEXT_NAME_NEMO			= 0x10000;
	public static final int SOFTKEY_OK				= 0x1FFFE;
	public static final int SOFTKEY_BACK			= 0x1FFFF;
	public static final int SOFTKEY_EXIT			= 0x20000;
	public static final int TEXT_MSG_ABOUT			= 0x2FFFD;
	public static final int TEXT_MSG_EXIT			= 0x2FFFE;

}
