package com.hpplay.sdk.source.browse.option;

/**
 * Names of setOption/getOption numbers for the log: 0x1000NN is "LEBO_OPTION_NN", 0x100NN is
 * "OPTION_NN" (hex digits).
 */
public class OptionNames {

    public static String nameOf(int option) {
        if (option >= 0x100000) {
            return "LEBO_OPTION_" + Integer.toHexString(option - 0x100000);
        }
        return "OPTION_" + Integer.toHexString(option - 0x10000);
    }
}
