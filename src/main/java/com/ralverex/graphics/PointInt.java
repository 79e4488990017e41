/*
 * Mutable integer X and Y pair, used for positions and sizes.
 */
package com.ralverex.graphics;

public class PointInt {

    public int X;
    public int Y;

    public PointInt(int x, int y) {
        X = x;
        Y = y;
    }
}
