// Stand-in for Brigadier's ArgumentType: reads an argument from the command line.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** The index where this argument, starting at start, ends in input. */
    int end(String input, int start);

    T parse(String text);
}
