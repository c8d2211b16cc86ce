/*
 * Immutable value that the fill queues and polls; a run whose start equals its end covers one
 * pixel.
 */
package com.miritor.animemangacoloringpages;

/**
 * One horizontal run painted by FloodFiller: columns start to end, both inclusive, on one row.
 */
public class FillSegment
{
    public final int start;
    public final int end;
    public final int row;

    public FillSegment(int start, int end, int row)
    {
        this.start = start;
        this.end = end;
        this.row = row;
    }
}
