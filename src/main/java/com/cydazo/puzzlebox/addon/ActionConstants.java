/*
 * Holds the intent extra keys, action codes and library version numbers shared between an addon
 * and the PuzzleBox engine app, along with engine-specific names. Every engine getter switches on
 * the fixed value 0, so each returns the normal-engine string. The PLAY and HELLO action strings
 * are built from the engine package name once, when the class is initialised, so they follow
 * whatever that getter returns.
 */
package com.cydazo.puzzlebox.addon;

final class ActionConstants {
	
//---- Intent extra keys ---------------------------------------------------------------------
	
	public static final String ADDON_ID = "ADDON_ID";

	public static final String ACTION_ID_KEY = "ACTION_ID_KEY";    
	public static final String ENGINE_ID_KEY = "ENGINE_ID_KEY";
	public static final String DEBUG_KEY = "DEBUG_KEY";
	public static final String LIB_VERSION_KEY = "LIB_VERSION_KEY";
	private static final String PARAM_KEY = "PARAM_KEY";  // Hidden from outside 
	
    /**
     * Appends the index to the private base key, so param(2) gives "PARAM_KEY2". Callers can only
     * get indexed keys, never the bare base key.
     */
    public static String param(final int paramIdx)
    	{ return PARAM_KEY  + paramIdx; } 
	
//---- Values for intent keys ----------------------------------------------------------------
		
	public static final String INTENT_KEY_INTENT_ID = "INTENT_KEY_INTEND_ID";
	    	
//---- Supported library version -------------------------------------------------------------
	
	public static final int LIB_VERSION_VALUE = 1;
	/**
	 * -1 sits outside the supported value 1, so it can mark a version that is missing or
	 * unreadable.
	 */
	public static final int LIB_VERSION_VALUE_INVALID = -1;
	
//---- Action ids ----------------------------------------------------------------------------
	
	public static final int ACTION_ID_VALUE_INVALID = -1;
	/**
	 * The codes 0 to 10 are distinct, so one int under ACTION_ID_KEY picks exactly one action. The
	 * invalid value -1 cannot collide with any of them.
	 */
	public static final int ACTION_ID_VALUE_GET_IMAGE_DATA_OLD = 0;
	public static final int ACTION_ID_VALUE_GET_THUMBNAIL_OLD = 1;
	public static final int ACTION_ID_VALUE_GET_IMAGE_OLD = 2;
	public static final int ACTION_ID_VALUE_PUZZLE_SOLVED = 3;
	public static final int ACTION_ID_VALUE_GET_IMAGE_DESCRIPTION_OLD = 4;
	public static final int ACTION_ID_VALUE_FORCE_CLOSE = 5;
	public static final int ACTION_ID_VALUE_SAVE_IMAGE_OLD= 6;
	public static final int ACTION_ID_VALUE_SYSTEM_EXIT_REQUEST= 7;
	public static final int ACTION_ID_VALUE_SET_LAUNCHER_STATE = 8;
	public static final int ACTION_ID_VALUE_UPDATE_AD_WHIRL_KEY = 9;
	public static final int ACTION_ID_VALUE_GET_LAUNCHER_STATE = 10;
	
//---- Support for two engines --------------------------------------------------------------
	
	private static final String ENGINE_DISPLAY_NAME_NORMAL = "PuzzleBox";
	private static final String ENGINE_FOLDER_NAME_NORMAL = "PuzzleBox";
	private static final String ENGINE_PACKAGE_NAME_NORMAL = "com.cydazo.puzzlebox";

	private static final String ENGINE_DISPLAY_NAME_MATURE = "PuzzleBox (Mature)";   
	private static final String ENGINE_FOLDER_NAME_MATURE = "PuzzleBoxMature";
	private static final String ENGINE_PACKAGE_NAME_MATURE = "com.cydazo.puzzlebox.adult";
	
	// Engine type is fixed at build time: 0 = normal, 1 = mature
	public static final String getEngineDisplayName() {
		String displayName = null;
		// Each of the three getters hardcodes the same selector. To switch engines, change all
		// three together, or the display, folder and package names will mix engines. Any value
		// other than 0 or 1 throws.
		switch (0) {
		case 0:
			displayName = ENGINE_DISPLAY_NAME_NORMAL;
			break;
		case 1:
			displayName = ENGINE_DISPLAY_NAME_MATURE;
			break;
		default:
			throw new RuntimeException("Invalid engine type");
		} 
		return displayName;
	}
	
	public static final String getEngineFolderName() {
		String folderName = null;
		switch (0) {
		case 0:
			folderName = ENGINE_FOLDER_NAME_NORMAL;
			break;
		case 1:
			folderName = ENGINE_FOLDER_NAME_MATURE;
			break;
		default:
			throw new RuntimeException("Invalid engine type");
		} 
		return folderName;
	}
	
	public static final String getEnginePackageName() {
		String packageName = null;
		switch (0) {
		case 0:
			packageName = ENGINE_PACKAGE_NAME_NORMAL;
			break;
		case 1:
			packageName = ENGINE_PACKAGE_NAME_MATURE;
			break;
		default:
			throw new RuntimeException("Invalid engine type");
		} 
		return packageName;
	}
	
	/**
	 * These are three distinct result codes, 0 to 2, for comparing the engine and addon library
	 * versions.
	 */
	public static final int ENGINE_LIB_SAME_AS_ADDON_LIB = 0;
	public static final int ENGINE_LIB_GREATER_ADDON_LIB = 1;
	public static final int ENGINE_LIB_SMALLER_ADDON_LIB = 2;
	
	/**
	 * Built once at class load from the engine package, e.g.
	 * "com.cydazo.puzzlebox.intent.action.PLAY" for the normal engine.
	 */
	public static final String ENGINE_ACTION_PLAY = getEnginePackageName() + ".intent.action.PLAY";
	/**
	 * The getter reads only string literal constants, so it is safe to call during static
	 * initialisation. For the normal engine this gives
	 * "com.cydazo.puzzlebox.intent.action.HELLO_REQUEST".
	 */
	public static final String HELLO_REQUEST  = getEnginePackageName() + ".intent.action.HELLO_REQUEST";
	public static final String HELLO_RESPONSE_OLD = getEnginePackageName() + ".intent.action.HELLO_RESPONSE";

}
