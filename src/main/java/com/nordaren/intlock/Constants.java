/*
 * Holds shared string constants: a preferences name, a set of key fragments that begin with an
 * underscore, and asset paths for the bundled fonts.
 */
package com.nordaren.intlock;

public class Constants {

    /**
     * The private constructor stops the class from being instantiated, so its members are reached
     * only statically.
     */
    private Constants(){}

    public static final String PREFERENCES_NAME = "intlock" ;
    public static final String PREFERENCE_BATTERY = "_BATTERY" ;
    public static final String PREFERENCE_LOCKED = "_LOCKED" ;
    public static final String PREFERENCE_ADMIN = "_ADMIN" ;
    public static final String PREFERENCE_ALARM = "_ALARM" ;
    public static final String PREFERENCE_BEEP_LOCK = "_BEEP_LOCK" ;
    public static final String PREFERENCE_BOND = "_BOND_" ;
    public static final String PREFERENCE_USERS = "_USERS" ;
    public static final String PREFERENCE_USER_DELETED = "_BOND_DELETED" ;
    public static final String PREFERENCE_USER_NAME = "_USER_NAME_" ;
    public static final String PREFERENCE_USER_PICTURE = "_USER_PIC_" ;
    public static final String PREFERENCE_BOND_IDX = "_BOND_IDX" ;
    public static final String PREFERENCE_AUTO_LOCK = "_AUTO_LOCK" ;

    /**
     * The font values are relative asset paths under a fonts folder, one for each typeface file.
     */
    public static final String FONT_AVENIR_HEAVY = "fonts/Avenir-Heavy.ttf";
    public static final String FONT_AVENIR_MEDIUM = "fonts/Avenir-Medium.ttf";
    public static final String FONT_RALEWAY_EXTRABOLD_0 = "fonts/Raleway-ExtraBold_0.ttf";

}
